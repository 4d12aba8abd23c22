package com.cyvolin.yalong.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Vertical letter index beside the brand grid. Touching or dragging over it reports the letter
 * under the finger once each time it changes, and shows that letter in the given TextView until
 * the finger is lifted. "熱" (hot brands) is first, then A to Z, then "#" for other initials.
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private static final String[] LETTERS = {"熱", "A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    /**
     * 默认字母颜色 灰色*
     */
    private int colorTextNormal = 0xFF898989;
    /**
     * 触摸中的字母颜色 红色*
     */
    private int colorTextSelected = 0xFFE31436;

    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    private TextView mTextDialog;
    private Paint mPaint = new Paint();
    /**
     * Index of the letter under the finger, or -1 when the bar is not touched.
     */
    private int choose = -1;

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTextView(TextView textDialog) {
        this.mTextDialog = textDialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.onTouchingLetterChangedListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float singleHeight = getHeight() * 1f / LETTERS.length;
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
                getResources().getDisplayMetrics()));
        for (int i = 0; i < LETTERS.length; i++) {
            mPaint.setColor(i == choose ? colorTextSelected : colorTextNormal);
            float x = getWidth() / 2f - mPaint.measureText(LETTERS[i]) / 2f;
            // Baseline placed so the letter is centred vertically in its slot.
            float y = singleHeight * i + singleHeight / 2f - (mPaint.ascent() + mPaint.descent()) / 2f;
            canvas.drawText(LETTERS[i], x, y, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            choose = -1;
            if (mTextDialog != null) {
                mTextDialog.setVisibility(View.INVISIBLE);
            }
            invalidate();
        } else if (index != choose && index >= 0 && index < LETTERS.length) {
            choose = index;
            if (onTouchingLetterChangedListener != null) {
                onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
            }
            if (mTextDialog != null) {
                mTextDialog.setText(LETTERS[index]);
                mTextDialog.setVisibility(View.VISIBLE);
            }
            invalidate();
        }
        return true;
    }
}
