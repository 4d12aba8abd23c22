package com.cyvolin.yalong.rollviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.cyvolin.yalong.rollviewpager.adapter.StaticPagerAdapter;
import com.cyvolin.yalong.rollviewpager.hintview.ColorPointHintView;

/**
 * Image pager with optional page dots along its bottom edge. With a play delay above 0 it turns
 * to the next page every delay milliseconds, back to the first after the last.
 */
public class RollPagerView extends RelativeLayout {

    private ViewPager mViewPager;
    private ColorPointHintView mHintView;
    /**
     * Milliseconds between automatic page turns, 0 for none.
     */
    private int playDelay = 0;
    /**
     * Page turn animation of the automatic turns. The support ViewPager has no public setting for
     * the scroll time, so any value above 0 turns with its usual smooth scroll and 0 turns
     * without animation.
     */
    private int animationDurtion = 0;

    private Runnable mPlayRunnable = new Runnable() {
        @Override
        public void run() {
            int count = mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
            if (count > 1) {
                mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % count, animationDurtion > 0);
                postDelayed(this, playDelay);
            }
        }
    };

    public RollPagerView(Context context) {
        this(context, null);
    }

    public RollPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewPager = new ViewPager(context);
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (mHintView != null) {
                    mHintView.setCurrent(position);
                }
            }
        });
    }

    public void setPlayDelay(int playDelay) {
        this.playDelay = playDelay;
        startPlay();
    }

    public void setAnimationDurtion(int animationDurtion) {
        this.animationDurtion = animationDurtion;
    }

    public void setAdapter(StaticPagerAdapter adapter) {
        mViewPager.setAdapter(adapter);
        updateHint();
        startPlay();
    }

    /**
     * Shows the given dots over the bottom of the pager, replacing earlier ones; null shows none.
     */
    public void setHintView(ColorPointHintView hintView) {
        if (mHintView != null) {
            removeView(mHintView);
        }
        mHintView = hintView;
        if (mHintView != null) {
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.addRule(ALIGN_PARENT_BOTTOM);
            addView(mHintView, params);
            updateHint();
        }
    }

    private void updateHint() {
        if (mHintView != null) {
            mHintView.setCount(mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount());
            mHintView.setCurrent(mViewPager.getCurrentItem());
        }
    }

    private void startPlay() {
        removeCallbacks(mPlayRunnable);
        if (playDelay > 0) {
            postDelayed(mPlayRunnable, playDelay);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mPlayRunnable);
        super.onDetachedFromWindow();
    }
}
