package com.evlevan.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tab strip of the library pager, handed on to the served library com.astuetz:pagerslidingtabstrip.
 */
public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {

    public PagerSlidingTabStrip(Context context) {
        super(context);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
