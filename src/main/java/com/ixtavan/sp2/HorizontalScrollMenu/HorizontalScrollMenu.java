/*
 * Vertical layout with a horizontal strip of title TextViews above a ViewPager. setAdapter builds
 * one title per menu item and one page per content view, pairing them by index. A tap on a title
 * and a swipe both end in onPageCurrent, which highlights the title, scrolls it toward the centre
 * of the strip and tells the adapter whether that page was shown before. Swiping can be turned off
 * with setSwiped, and setMenuItemWidth fixes the width of every title.
 */
package com.ixtavan.sp2.HorizontalScrollMenu;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A scrollable strip of menu titles over a ViewPager of the adapter's content views. Tapping a
 * title shows its page; each page that becomes current is reported to the adapter with whether it
 * was shown before.
 */
public class HorizontalScrollMenu extends LinearLayout {
    private HorizontalScrollView mScrollView;
    private LinearLayout mMenuLayout;
    private MenuViewPager mViewPager;
    private BaseAdapter mAdapter;
    /**
     * One flag per content view, reset by each setAdapter.
     */
    private boolean[] mVisited;
    /**
     * 0 means each title wraps its text.
     */
    private int mMenuItemWidth = 0;

    public HorizontalScrollMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mScrollView = new HorizontalScrollView(context);
        mScrollView.setHorizontalScrollBarEnabled(false);
        mMenuLayout = new LinearLayout(context);
        mScrollView.addView(mMenuLayout);
        addView(mScrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mViewPager = new MenuViewPager(context);
        // Height 0 with weight 1 makes the pager fill the height left under the title strip.
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageCurrent(position);
            }
        });
    }

    public void setSwiped(boolean swiped) {
        mViewPager.mSwiped = swiped;
    }

    public void setMenuItemWidth(int width) {
        mMenuItemWidth = width;
        // Also applies to titles already built; later setAdapter calls read mMenuItemWidth for the
        // new titles.
        for (int i = 0; i < mMenuLayout.getChildCount(); i++) {
            mMenuLayout.getChildAt(i).getLayoutParams().width = width;
        }
        mMenuLayout.requestLayout();
    }

    public void setAdapter(BaseAdapter adapter) {
        mAdapter = adapter;
        List<String> items = adapter.getMenuItems();
        final List<View> views = adapter.getContentViews();
        mVisited = new boolean[views.size()];
        mMenuLayout.removeAllViews();
        // 10 dp in pixels, for example 20 px at density 2.
        int padding = (int) (10 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < items.size(); i++) {
            TextView item = new TextView(getContext());
            item.setText(items.get(i));
            item.setGravity(Gravity.CENTER);
            item.setPadding(padding, padding, padding, padding);
            final int position = i;
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This goes through the pager's page change listener, so the highlight and the
                    // adapter report follow from it.
                    mViewPager.setCurrentItem(position);
                }
            });
            mMenuLayout.addView(item, new LayoutParams(
                    mMenuItemWidth > 0 ? mMenuItemWidth : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        // Setting a new PagerAdapter detaches the old pages and goes back to page 0 without
        // reporting it, so page 0 is reported here.
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = views.get(position);
                // The same View objects are reused for each pager, and adding a view that still
                // has a parent throws IllegalStateException, so it is detached first.
                if (view.getParent() != null)
                    ((ViewGroup) view.getParent()).removeView(view);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Skipped when there are no pages, because mVisited would be empty and page 0 would not
        // exist.
        if (views.size() > 0)
            onPageCurrent(0);
    }

    private void onPageCurrent(int position) {
        for (int i = 0; i < mMenuLayout.getChildCount(); i++) {
            ((TextView) mMenuLayout.getChildAt(i)).setTextColor(i == position ? Color.RED : Color.DKGRAY);
        }
        // There can be fewer titles than pages, so only an existing title is scrolled to.
        if (position < mMenuLayout.getChildCount()) {
            View item = mMenuLayout.getChildAt(position);
            // Scrolls so the title is centred in the strip. For a title at left 300 and width 100
            // in a 400 px strip, the strip scrolls to 300 - 150 = 150.
            mScrollView.smoothScrollTo(item.getLeft() - (mScrollView.getWidth() - item.getWidth()) / 2, 0);
        }
        // The flag is read before it is set, so the first visit to a page reports false and every
        // later visit reports true.
        boolean visitStatus = mVisited[position];
        mVisited[position] = true;
        mAdapter.onPageChanged(position, visitStatus);
    }

    /** ViewPager whose swiping between pages can be turned off. */
    private static class MenuViewPager extends ViewPager {
        boolean mSwiped = true;

        MenuViewPager(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // With swiping off, both methods return false, so drags never move the page and
            // touches still reach the page's own views; titles still change pages through
            // setCurrentItem.
            return mSwiped && super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return mSwiped && super.onTouchEvent(ev);
        }
    }
}
