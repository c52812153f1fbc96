package com.ixtavan.sp2.HorizontalScrollMenu;

import android.view.View;

import java.util.List;

/**
 * Supplies a HorizontalScrollMenu with its menu titles and the page views, paired by index, and
 * hears which page becomes current.
 */
public abstract class BaseAdapter {

    public abstract List<String> getMenuItems();

    public abstract List<View> getContentViews();

    /**
     * Called whenever a page becomes current, the first page too when the adapter is set.
     * visitStatus is true when that page has been shown before.
     */
    public abstract void onPageChanged(int position, boolean visitStatus);
}
