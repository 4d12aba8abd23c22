/*
 * On every draw it builds a rounded-rectangle path over the view's full current size and clips the
 * canvas to it before ImageView paints. The image and anything else ImageView draws are then cut
 * off at the corners.
 */
package com.cyvolin.yalong.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * ImageView that shows its picture with rounded corners (5dp radius).
 */
public class RoundImageView extends ImageView {

    /**
     * Reused on each draw and reset before use, so a frame allocates no new path or rect.
     */
    private Path mClipPath = new Path();
    private RectF mRect = new RectF();

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 5dp is converted to pixels for the screen density, so the radius is 10px at density 2.
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                getResources().getDisplayMetrics());
        mRect.set(0, 0, getWidth(), getHeight());
        mClipPath.reset();
        mClipPath.addRoundRect(mRect, radius, radius, Path.Direction.CW);
        // The save and restore limit the clip to ImageView's own drawing, so nothing drawn
        // afterwards is clipped.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
