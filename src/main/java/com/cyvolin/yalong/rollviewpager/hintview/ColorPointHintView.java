package com.cyvolin.yalong.rollviewpager.hintview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Row of page dots for RollPagerView: one dot per page, centred, the current page's dot in the
 * focus colour and the others in the normal colour.
 */
public class ColorPointHintView extends View {

    private int focusColor;
    private int normalColor;
    private int count;
    private int current;
    private Paint mPaint = new Paint();
    private float radius;

    public ColorPointHintView(Context context, int focusColor, int normalColor) {
        super(context);
        this.focusColor = focusColor;
        this.normalColor = normalColor;
        radius = 3 * context.getResources().getDisplayMetrics().density;
        mPaint.setAntiAlias(true);
    }

    public void setCount(int count) {
        this.count = count;
        invalidate();
    }

    public void setCurrent(int current) {
        this.current = current;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Room for the dots with a dot-and-a-half of space above and below.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (radius * 8), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Dots are spaced by two diameters, centre to centre.
        float step = radius * 4;
        float x = getWidth() / 2f - step * (count - 1) / 2f;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(i == current ? focusColor : normalColor);
            canvas.drawCircle(x + step * i, getHeight() / 2f, radius, mPaint);
        }
    }
}
