/*
 * List view whose selection code moves one row up or down through synthetic D-pad presses.
 * moveControlledSelection sets the controlled flag and any touch clears it. While the flag is set,
 * the view reports that it is not in touch mode, so the selection highlight stays visible.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewDebug;
import android.widget.ListView;

public class CustomSelectorListView extends ListView {

    boolean mIsControlled = false;

    public CustomSelectorListView(Context context) {
        super(context);
    }

    public CustomSelectorListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSelectorListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setControlled(boolean controlled) {
        mIsControlled = controlled;
    }

    public boolean isControlled() {
        return mIsControlled;
    }

    @Override
    @ViewDebug.ExportedProperty
    public boolean isInTouchMode() {
        // Touch mode holds only while no programmatic move has happened since the last touch.
        return super.isInTouchMode() && !isControlled();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        setControlled(false);
        return super.dispatchTouchEvent(ev);
    }

    public void moveControlledSelection(boolean down){
        setControlled(true);
        requestFocus();
        // Each call sends one full press-and-release, so the selection moves by one row.
        int keycode = down ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP;
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keycode));
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keycode));
    }
}
