package com.evlevan.common.view.fastscroller;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The fast scroller of the song lists, handed on to the served library
 * xyz.danoz:recyclerviewfastscroller.
 */
public class VerticalRecyclerViewFastScroller extends xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller {

    public VerticalRecyclerViewFastScroller(Context context) {
        super(context);
    }

    public VerticalRecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalRecyclerViewFastScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
