/*
 * Draws a fading circle over the children that starts at each touch-down point and grows over 400
 * ms. A touch records the centre and the start time. Each dispatchDraw paints the children first,
 * then the circle at the elapsed fraction of the duration, then posts another frame. When the
 * fraction reaches 1, mStart returns to -1 and drawing stops.
 */
package com.fenmera.appmarket.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Row container that draws a circle spreading out from the touch point over its children.
 */
public class RippleView extends RelativeLayout {

    private static final long DURATION = 400;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mAlpha;
    private float mX;
    private float mY;
    /**
     * -1 means no ripple is running, and dispatchDraw then draws only the children.
     */
    private long mStart = -1;

    public RippleView(Context context) {
        this(context, null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRippleColor(0xff888888, 0.2f);
    }

    /** Ripple colour, drawn at the given opacity (0..1). */
    public void setRippleColor(int argb, float alpha) {
        mPaint.setColor(argb);
        // Kept as the full opacity so that each frame can scale it down; for example, 0.2 gives
        // 51.
        mAlpha = (int) (alpha * 255);
        mPaint.setAlpha(mAlpha);
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mX = ev.getX();
            mY = ev.getY();
            mStart = SystemClock.uptimeMillis();
            invalidate();
        }
        // The touch is only observed here and still reaches the children as usual.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mStart < 0) {
            return;
        }
        float fraction = (SystemClock.uptimeMillis() - mStart) / (float) DURATION;
        if (fraction >= 1f) {
            mStart = -1;
            return;
        }
        // Distance to the farthest corner, so the circle covers the whole view as the fraction
        // nears 1. For example, a touch at (10, 10) in a 100x50 view gives hypot(90, 40) ≈ 98.5.
        float maxRadius = (float) Math.hypot(Math.max(mX, getWidth() - mX),
                Math.max(mY, getHeight() - mY));
        mPaint.setAlpha((int) (mAlpha * (1f - fraction)));
        canvas.drawCircle(mX, mY, maxRadius * fraction, mPaint);
        postInvalidate();
    }
}
