/*
 * ImageView that clips whatever it draws to the largest circle centred in the view, so rectangular
 * pictures appear round.
 */
package com.cyvolin.yalong.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its picture clipped to the largest circle centred in the view. Used for
 * user avatars.
 */
public class CircleImageView extends ImageView {

    /**
     * Reused on every draw instead of allocating a new Path each frame.
     */
    private Path mClipPath = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the shorter side: a 200 by 100 view gets radius 50 centred at (100, 50).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        mClipPath.reset();
        mClipPath.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
        // save and restore confine the clip to this view's own drawing.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
