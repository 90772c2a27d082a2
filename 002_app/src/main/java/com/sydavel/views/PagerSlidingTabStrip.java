/*
 * Draws a scrollable row of text tabs for a ViewPager, with a sliding indicator under the current
 * page and dividers between tabs. setViewPager registers a page-change listener that stores the
 * current page and its scroll fraction in currentPosition and currentOffset and then redraws.
 * onDraw reads those two fields to place the indicator between the current tab and the next one.
 * Tabs are rebuilt from the adapter only in notifyDataSetChanged, which setShouldExpand also calls
 * once a pager is set; the color and height setters only repaint.
 */
package com.sydavel.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Row of tabs, one per page title of a ViewPager, with a line under the current page that follows
 * the scrolling and thin dividers between tabs. A tap on a tab selects its page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    public final LinearLayout tabsContainer;
    public final Paint indicatorPaint = new Paint();
    public final Paint dividerPaint = new Paint();
    public ViewPager pager;
    public boolean shouldExpand;
    public int textColor = 0xFFFFFFFF;
    public int indicatorHeight = 8;
    public int currentPosition;
    public float currentOffset;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill-viewport stretches the tab container to at least the scroll view's width, so
        // weighted tabs can share that width when shouldExpand is on.
        setFillViewport(true);
        // A ViewGroup skips onDraw by default; without this call the indicator and dividers would
        // never be painted.
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorPaint.setColor(0xFFFFFFFF);
        dividerPaint.setColor(0x1A000000);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the left page of the two on screen, and positionOffset is the
                // fraction scrolled toward the next page. Halfway from page 2 to page 3 gives
                // position 2 and offset 0.5.
                currentPosition = position;
                currentOffset = positionOffset;
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                // Resetting the offset snaps the indicator onto the selected tab until the next
                // scroll event arrives.
                currentOffset = 0;
                invalidate();
            }
        });
        // Tabs are built at once from the pager's current adapter. If the adapter is not set yet,
        // the strip has no tabs until notifyDataSetChanged is called again.
        notifyDataSetChanged();
    }

    /**
     * Builds one tab per page of the pager's adapter.
     */
    public void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // A pager without an adapter gives zero tabs, and the adapter is never dereferenced in
        // that case.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            // The loop index is copied into a final local so each click listener keeps its own
            // page number.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(textColor);
            tab.setPadding(24, 0, 24, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // With shouldExpand on, width 0 and weight 1 split the strip evenly among the tabs;
            // otherwise each tab is as wide as its title plus 24 px padding on each side.
            tabsContainer.addView(tab, shouldExpand
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // After a rebuild the indicator follows the pager's page again, and currentOffset keeps
        // its last value.
        currentPosition = pager.getCurrentItem();
        invalidate();
    }

    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        if (pager != null) notifyDataSetChanged();
    }

    /**
     * Existing tabs are recolored here; tabs built later pick the color up from textColor.
     */
    public void setTextColorResource(int resId) {
        textColor = ContextCompat.getColor(getContext(), resId);
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            ((TextView) tabsContainer.getChildAt(i)).setTextColor(textColor);
        }
    }

    public void setIndicatorColorResource(int resId) {
        indicatorPaint.setColor(ContextCompat.getColor(getContext(), resId));
        invalidate();
    }

    public void setDividerColorResource(int resId) {
        dividerPaint.setColor(ContextCompat.getColor(getContext(), resId));
        invalidate();
    }

    public void setIndicatorHeight(int indicatorHeightPx) {
        indicatorHeight = indicatorHeightPx;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = tabsContainer.getChildCount();
        // With no tabs there is nothing to draw, and the later getChildAt(count - 1) would
        // otherwise ask for index -1.
        if (count == 0) return;
        int height = getHeight();
        // Each tab except the last gets a 1 px divider on its right edge, spanning the middle half
        // of the strip's height.
        for (int i = 0; i < count - 1; i++) {
            View tab = tabsContainer.getChildAt(i);
            canvas.drawRect(tab.getRight() - 1, height / 4f, tab.getRight(), height * 3 / 4f, dividerPaint);
        }
        // The position is clamped to the last tab in case the pager reports a page beyond the tabs
        // built so far.
        View current = tabsContainer.getChildAt(Math.min(currentPosition, count - 1));
        float left = current.getLeft();
        float right = current.getRight();
        // The indicator's edges move linearly toward the next tab. For example, a current tab at
        // 0..100, a next tab at 100..250 and offset 0.4 give left 40 and right 160.
        if (currentOffset > 0 && currentPosition < count - 1) {
            View next = tabsContainer.getChildAt(currentPosition + 1);
            left += currentOffset * (next.getLeft() - left);
            right += currentOffset * (next.getRight() - right);
        }
        // The indicator sits on the bottom edge and is indicatorHeight pixels tall.
        canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
    }
}
