package com.velralor.android.pipboy.ui.transformations;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation: crops the image's centre square and masks it to a circle.
 */
public class CircleCenterTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        final int size = Math.min(source.getWidth(), source.getHeight());
        final Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawCircle(new Canvas(circle), source, size / 2f, size / 2f);
        source.recycle();
        return circle;
    }

    /**
     * Draws a circle of the given radius around (centre, centre), filled with the source scaled
     * to cover it and centred on it.
     */
    static void drawCircle(Canvas canvas, Bitmap source, float centre, float radius) {
        final float scale = 2 * radius / Math.min(source.getWidth(), source.getHeight());
        final Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(centre - source.getWidth() * scale / 2, centre - source.getHeight() * scale / 2);
        final BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        canvas.drawCircle(centre, centre, radius, paint);
    }

    @Override
    public String key() {
        return "circleCenter";
    }
}
