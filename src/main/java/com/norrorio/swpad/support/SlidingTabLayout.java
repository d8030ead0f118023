/*
 * Builds a scrollable row of tab TextViews, one per page title of a ViewPager's adapter, and keeps
 * the highlighted tab in step with the pager's page. setViewPager clears the strip, registers a
 * page-change listener, fills the strip from the adapter and then selects the current page. A tab
 * click only moves the pager; the pager's selection comes back through the listener to selectTab,
 * which marks one child selected and scrolls to it. The strip is filled only inside setViewPager,
 * so a changed adapter shows its new titles only after another call.
 */
package com.norrorio.swpad.support;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Horizontal strip of tabs for a ViewPager, one tab per page title. Tapping a tab shows its page,
 * and the tab of the page showing is marked selected (darker text on a light background). The
 * strip scrolls when the tabs do not fit.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * The scroll view's only child, holding the tabs in adapter order, so a child's index equals
     * its page position, which selectTab relies on.
     */
    private final LinearLayout mTabStrip;
    /**
     * Null until setViewPager runs; populateTabStrip and every click listener read it, so the
     * strip is only filled after it is set.
     */
    private ViewPager mViewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // When the tabs fit, the spare width is shared out between them.
        setFillViewport(true);
        mTabStrip = new LinearLayout(context);
        mTabStrip.setOrientation(LinearLayout.HORIZONTAL);
        // A HorizontalScrollView takes a single direct child, so all tabs go into this strip and
        // not into the scroll view itself.
        addView(mTabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager viewPager) {
        // Clearing first keeps a repeated call from appending a second set of tabs after the
        // first.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            // This listener moves the highlight whenever the page changes, whether by a swipe or
            // by a tab click.
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    selectTab(position);
                }
            });
            populateTabStrip();
            // The listener hears only later changes, so the page already showing is selected by
            // hand here.
            selectTab(viewPager.getCurrentItem());
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = mViewPager.getAdapter();
        // With no adapter the strip stays empty, and the selectTab call that follows finds no
        // child to mark or scroll to.
        if (adapter == null) {
            return;
        }
        // Converts 16 dp to pixels for this screen's density; at a density of 2.0 it is 32 px on
        // each side.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        // The first matching state wins: a selected tab gets black text, and any other tab matches
        // the empty state set and gets dark gray; with the empty set first, every tab would be
        // dark gray.
        ColorStateList textColors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{Color.BLACK, Color.DKGRAY});
        for (int i = 0; i < adapter.getCount(); i++) {
            // Copied to a final local so each click listener keeps its own page index.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setAllCaps(true);
            tab.setTextColor(textColors);
            tab.setPadding(padding, padding, padding, padding);
            StateListDrawable background = new StateListDrawable();
            // Built anew for each tab because a drawable follows the state of the view it is set
            // on; as with the text colors, the selected state must come before the empty set.
            background.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(Color.rgb(0xD6, 0xE4, 0xF0)));
            background.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
            tab.setBackground(background);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the pager is moved here; the highlight follows through the page-change
                    // listener.
                    mViewPager.setCurrentItem(position);
                }
            });
            // Each tab first takes its text width and weight 1 then shares out any spare width
            // equally; when the tabs are wider than the view, the strip scrolls instead.
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
    }

    private void selectTab(int position) {
        // Every child is reset, so exactly one tab is selected when the position is in range and
        // none when it is not.
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
        View selectedTab = mTabStrip.getChildAt(position);
        if (selectedTab != null) {
            // Scrolls so the selected tab's left edge sits at the view's left edge, as far as the
            // scroll range allows.
            smoothScrollTo(selectedTab.getLeft(), 0);
        }
    }
}
