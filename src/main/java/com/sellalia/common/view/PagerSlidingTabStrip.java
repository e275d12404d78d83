/*
 * Builds one equal-width text tab per adapter page and keeps a 2 dp bar under the tabs in step
 * with a ViewPager. setViewPager fills the tab row and makes each tab's click call setCurrentItem.
 * It also registers a page listener that records the scrolled page and fraction in currentPosition
 * and currentOffset. onDraw reads those two fields to slide the bar between neighbouring tabs, and
 * selecting a page scrolls the strip to its tab. Tabs are built only from the adapter the pager
 * has when setViewPager is called.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.datong.fz.R;

/**
 * A row of tabs over a ViewPager, one per page with the adapter's page title. A tapped tab turns
 * the pager to its page, and the line under the tabs follows the pager.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Its children are indexed by page position, which both the page listener and onDraw rely on.
     */
    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private ViewPager pager;
    private int currentPosition;
    private float currentOffset;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stretches the tab row to the strip's width when the tabs are narrower, so the weighted
        // tabs share the full width.
        setFillViewport(true);
        // A ViewGroup skips onDraw by default; without this the indicator would never be drawn.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorPaint.setColor(getResources().getColor(R.color.sub_text_orange));
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the page on the left, and positionOffset runs from 0 toward 1 as the
                // next page comes in; onDraw blends the two tabs by it.
                currentPosition = position;
                currentOffset = positionOffset;
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                View tab = tabsContainer.getChildAt(position);
                if (tab != null) {
                    // Scrolls so the selected tab's left edge sits at the strip's left, as far as
                    // the scroll range allows.
                    smoothScrollTo(tab.getLeft(), 0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        PagerAdapter adapter = pager.getAdapter();
        // Clears tabs from an earlier call before building new ones.
        tabsContainer.removeAllViews();
        int padding = (int) (getResources().getDisplayMetrics().density * 12);
        // A null adapter leaves the strip with no tabs.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PagerSlidingTabStrip.this.pager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 gives each tab an equal share of the row.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Puts the bar under the page already showing, before any scroll callback arrives.
        currentPosition = pager.getCurrentItem();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View current = tabsContainer.getChildAt(currentPosition);
        // With no tab at this position, for example when there are no pages, there is nothing to
        // draw under.
        if (current == null) {
            return;
        }
        float left = current.getLeft();
        float right = current.getRight();
        View next = tabsContainer.getChildAt(currentPosition + 1);
        // Moves each edge toward the next tab by the scroll fraction. With tab 0 at 0–100 px, tab
        // 1 at 100–200 px and an offset of 0.25, the bar spans 25–125 px.
        if (next != null && currentOffset > 0) {
            left += (next.getLeft() - left) * currentOffset;
            right += (next.getRight() - right) * currentOffset;
        }
        float lineHeight = getResources().getDisplayMetrics().density * 2;
        canvas.drawRect(left, getHeight() - lineHeight, right, getHeight(), indicatorPaint);
    }
}
