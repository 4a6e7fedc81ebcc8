package com.velralor.android.pipboy.ui.ourecycler;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import rx.functions.Func3;

/**
 * Draws the theme's list divider below the rows of an OURecyclerViewAdapter that the helper asks
 * for. The helper gets the row's position, its cell and an int[2] of insets to fill (left, right)
 * and returns true for a divider below that row.
 */
public class OUItemDecorator extends RecyclerView.ItemDecoration {
    private final Func3<Integer, Cell, int[], Boolean> helper;
    /**
     * False keeps the last row free of a divider, whatever the helper says.
     */
    private final boolean dividerAfterLast;
    private final Drawable divider;
    private final int dividerHeight;
    private final int[] insets = new int[2];

    public OUItemDecorator(Context context, Func3<Integer, Cell, int[], Boolean> helper) {
        this(context, helper, true);
    }

    public OUItemDecorator(Context context, Func3<Integer, Cell, int[], Boolean> helper, boolean dividerAfterLast) {
        this.helper = helper;
        this.dividerAfterLast = dividerAfterLast;
        final TypedArray attrs = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        this.divider = attrs.getDrawable(0);
        attrs.recycle();
        this.dividerHeight = divider == null ? 0 : Math.max(1, divider.getIntrinsicHeight());
    }

    /**
     * Fills insets for the row and tells whether it gets a divider.
     */
    private boolean hasDivider(View child, RecyclerView parent) {
        final int position = parent.getChildAdapterPosition(child);
        final RecyclerView.Adapter adapter = parent.getAdapter();
        if (divider == null || position == RecyclerView.NO_POSITION || !(adapter instanceof OURecyclerViewAdapter)
                || (!dividerAfterLast && position == adapter.getItemCount() - 1)) {
            return false;
        }
        insets[0] = 0;
        insets[1] = 0;
        final Boolean draw = helper.call(position, ((OURecyclerViewAdapter) adapter).getCell(position), insets);
        return draw != null && draw;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, hasDivider(view, parent) ? dividerHeight : 0);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            if (hasDivider(child, parent)) {
                final int top = child.getBottom() + Math.round(child.getTranslationY());
                divider.setBounds(parent.getPaddingLeft() + insets[0], top,
                        parent.getWidth() - parent.getPaddingRight() - insets[1], top + dividerHeight);
                divider.draw(canvas);
            }
        }
    }
}
