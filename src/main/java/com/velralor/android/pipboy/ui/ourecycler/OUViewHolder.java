/*
 * Base holder that records the cell being shown before it calls the subclass's bind. Listeners
 * created once in subclass constructors can therefore read currentCell when they fire.
 */
package com.velralor.android.pipboy.ui.ourecycler;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * Our version of the view holder. The main goal is simplify view binding.
 *
 */
public abstract class OUViewHolder extends RecyclerView.ViewHolder {
    protected View rootView;
    protected Cell currentCell;

    public OUViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
    }

    public void bindView(Cell cell) {
        this.currentCell = cell;
        bind(cell);
    }

    public abstract void bind(Cell cell);

    protected void bindText(String text, TextView textView) {
        textView.setText(text);
        // Checks the text the view holds after setText, so null or "" hides the view with GONE and
        // frees its space, while any other text shows it.
        textView.setVisibility(TextUtils.isEmpty(textView.getText()) ? View.GONE : View.VISIBLE);
    }
}
