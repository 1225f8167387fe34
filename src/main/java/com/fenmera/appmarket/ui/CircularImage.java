/*
 * Clips the ImageView's normal drawing to a circle centred in the padded content area, with a
 * diameter equal to that area's shorter side. A non-square image therefore shows as a circle, and
 * whatever falls outside the circle is not drawn.
 */
package com.fenmera.appmarket.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its image cut to the largest circle fitting inside its padding.
 */
public class CircularImage extends ImageView {

    /**
     * Reused across frames but rebuilt on every draw, so a change of size or padding always takes
     * effect on the next frame.
     */
    private final Path mClip = new Path();

    public CircularImage(Context context) {
        super(context);
    }

    public CircularImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        mClip.reset();
        mClip.addCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f,
                Math.min(w, h) / 2f, Path.Direction.CW);
        // The save and restore pair keeps the circular clip from applying to anything drawn on
        // this canvas after the image.
        canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
