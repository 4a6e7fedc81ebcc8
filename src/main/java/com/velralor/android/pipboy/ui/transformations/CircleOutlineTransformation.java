package com.velralor.android.pipboy.ui.transformations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation: a size x size circle in the outline colour, with the image, cropped to
 * a circle, inside its rim.
 */
public class CircleOutlineTransformation implements Transformation {
    private final int size;
    private final int color;

    public CircleOutlineTransformation(int size, int color) {
        this.size = size;
        this.color = color;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // A view sized by its content has no height yet: the source's own size is used then.
        final int side = size > 0 ? size : Math.min(source.getWidth(), source.getHeight());
        final float centre = side / 2f;
        final Bitmap circle = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(circle);
        final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
        outline.setColor(color);
        canvas.drawCircle(centre, centre, centre, outline);
        CircleCenterTransformation.drawCircle(canvas, source, centre, centre - Math.max(1, side / 25f));
        source.recycle();
        return circle;
    }

    @Override
    public String key() {
        return "circleOutline(" + size + "," + color + ")";
    }
}
