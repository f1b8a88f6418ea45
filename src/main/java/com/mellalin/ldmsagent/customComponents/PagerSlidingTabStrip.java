/*
 * setViewPager builds one equally weighted TextView per adapter page and hooks the page listener.
 * After that, swipes and tab taps both change the pager, the listener copies the new position into
 * selected, and onDraw paints the underline and dividers over the children using that index. Until
 * a colour setter is called, both paints draw in Paint's default black.
 */
package com.mellalin.ldmsagent.customComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tab strip of the main screen: one title per page of the pager, the selected one underlined
 * in the indicator colour, tabs divided by the divider colour. A tap on a title selects its page.
 */
public class PagerSlidingTabStrip extends LinearLayout {
    private final Paint indicatorPaint = new Paint();
    private final Paint dividerPaint = new Paint();
    private ViewPager pager;
    private int selected;

    /**
     * Only page selection is tracked; the underline jumps between tabs rather than following a
     * swipe's scroll offset.
     */
    private final ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selected = position;
            invalidate();
        }
    };

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // A LinearLayout skips onDraw by default, so without this the underline and dividers would
        // never be painted.
        setWillNotDraw(false);
    }

    public void setIndicatorColorResource(int resId) {
        indicatorPaint.setColor(getResources().getColor(resId));
        invalidate();
    }

    public void setDividerColorResource(int resId) {
        dividerPaint.setColor(getResources().getColor(resId));
        invalidate();
    }

    /**
     * Rebuilds the titles from the pager's adapter; called again after each rebind.
     */
    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        // Removing first keeps a repeated call with the same pager from registering the listener
        // twice.
        pager.removeOnPageChangeListener(pageListener);
        pager.addOnPageChangeListener(pageListener);
        // Clears the previous tabs so a rebind replaces the titles instead of appending to them.
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // A pager without an adapter leaves the strip empty.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(8, 0, 8, 0);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Weight 1 on every tab shares the leftover width equally; the padding values are raw
            // pixels.
            addView(tab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
        }
        // The listener only reports later changes, so the starting page is read from the pager
        // here.
        selected = pager.getCurrentItem();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            if (i == selected) {
                // A 6-pixel bar along the bottom edge of the selected tab, e.g. a height of 48
                // draws from y 42 to 48.
                canvas.drawRect(tab.getLeft(), height - 6, tab.getRight(), height, indicatorPaint);
            }
            if (i > 0) {
                // A 2-pixel line centred on the left edge of every tab after the first, inset 12
                // pixels top and bottom, e.g. y 12 to 36 for a height of 48.
                canvas.drawRect(tab.getLeft() - 1, 12, tab.getLeft() + 1, height - 12, dividerPaint);
            }
        }
    }
}
