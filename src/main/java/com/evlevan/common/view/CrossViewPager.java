package com.evlevan.common.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Stands in for the missing pager of the library: a ViewPager that a controller can turn one page
 * left or right.
 */
public class CrossViewPager extends ViewPager {

    public CrossViewPager(Context context) {
        super(context);
    }

    public CrossViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns false on the first page.
     */
    public boolean pageLeft() {
        if (getCurrentItem() <= 0) {
            return false;
        }
        setCurrentItem(getCurrentItem() - 1, true);
        return true;
    }

    /**
     * Returns false on the last page, or without an adapter.
     */
    public boolean pageRight() {
        if (getAdapter() == null || getCurrentItem() >= getAdapter().getCount() - 1) {
            return false;
        }
        setCurrentItem(getCurrentItem() + 1, true);
        return true;
    }
}
