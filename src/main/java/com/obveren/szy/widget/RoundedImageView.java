/*
 * Clips the canvas to a rounded rectangle covering the whole view before the image draws, so the
 * picture's corners are cut off.
 */
package com.obveren.szy.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView drawn with rounded corners.
 */
public class RoundedImageView extends ImageView {
    private final Path clipPath = new Path();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 6 dp in pixels: at density 2.0 the radius is 12 px.
        float radius = 6 * getResources().getDisplayMetrics().density;
        // The path is reused between frames, so it is reset before the rectangle for the current
        // size is added.
        clipPath.reset();
        clipPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
        // The clip must come before super.onDraw. The background, drawn outside onDraw, is not
        // clipped.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
