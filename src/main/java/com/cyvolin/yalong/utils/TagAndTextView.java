package com.cyvolin.yalong.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that can show a small tag (for example "限購2件" or "活動") in front of its text. The tag
 * is drawn in white, slightly smaller than the text, on the background set with
 * setTagsBackgroundStyle; without one a red rounded background is used.
 */
public class TagAndTextView extends TextView {

    /**
     * Drawable resource of the tag background, 0 for the default.
     */
    private int tagsBackgroundRes = 0;

    public TagAndTextView(Context context) {
        super(context);
    }

    public TagAndTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagAndTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTagsBackgroundStyle(int drawableRes) {
        this.tagsBackgroundRes = drawableRes;
    }

    /**
     * An empty tag shows only the content. The content is put right after the tag, so callers
     * start it with a space to keep a gap.
     */
    public void setSingleTagAndContent(String tag, String content) {
        if (tag == null || tag.length() == 0) {
            setText(content);
            return;
        }
        Drawable background;
        if (tagsBackgroundRes != 0) {
            background = getResources().getDrawable(tagsBackgroundRes);
        } else {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(0xffe31436);
            shape.setCornerRadius(getTextSize() / 5);
            background = shape;
        }
        SpannableString text = new SpannableString(tag + content);
        text.setSpan(new TagSpan(background), 0, tag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(text);
    }

    /**
     * Draws the spanned text as a tag: smaller white text on the background drawable.
     */
    private static class TagSpan extends ReplacementSpan {
        private Drawable mBackground;

        TagSpan(Drawable background) {
            mBackground = background;
        }

        private Paint tagPaint(Paint paint) {
            Paint tagPaint = new Paint(paint);
            tagPaint.setTextSize(paint.getTextSize() * 0.8f);
            tagPaint.setColor(0xffffffff);
            return tagPaint;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            Paint tagPaint = tagPaint(paint);
            int padding = (int) (tagPaint.getTextSize() / 3);
            if (fm != null) {
                paint.getFontMetricsInt(fm);
            }
            return (int) tagPaint.measureText(text, start, end) + padding * 2;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top,
                         int y, int bottom, Paint paint) {
            Paint tagPaint = tagPaint(paint);
            int padding = (int) (tagPaint.getTextSize() / 3);
            int width = (int) tagPaint.measureText(text, start, end) + padding * 2;
            // The box reaches from the tag text's ascent to its descent around the line's
            // baseline y.
            int tagTop = y + (int) tagPaint.ascent() - padding / 2;
            int tagBottom = y + (int) tagPaint.descent() + padding / 2;
            mBackground.setBounds((int) x, tagTop, (int) x + width, tagBottom);
            mBackground.draw(canvas);
            canvas.drawText(text, start, end, x + padding, y, tagPaint);
        }
    }
}
