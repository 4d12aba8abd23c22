/*
 * Stand-in for the WaterDrop refresh header the app imports as
 * com.scwang.smartrefresh.layout.header.WaterDropHeader (SmartRefreshLayout 1.x is not served by
 * any package registry). It is a small view that draws a drop in its primary colour; the stand-in
 * SmartRefreshLayout shows its pull-down indicator in the same colours.
 */
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.scwang.smartrefresh.layout.api.RefreshHeader;

public class WaterDropHeader extends View implements RefreshHeader {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] colors = new int[0];

    public WaterDropHeader(Context context) {
        super(context);
    }

    @Override
    public void setPrimaryColors(int... colors) {
        this.colors = colors.clone();
        if (colors.length > 0) {
            paint.setColor(colors[0]);
        }
        invalidate();
    }

    @Override
    public int[] getPrimaryColors() {
        return colors.clone();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (colors.length > 0) {
            float radius = Math.min(getWidth(), getHeight()) / 4f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        }
    }
}
