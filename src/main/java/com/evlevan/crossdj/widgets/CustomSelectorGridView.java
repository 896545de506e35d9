/*
 * Grid view whose selection code can step one item at a time by sending itself synthetic D-pad key
 * presses. moveControlledSelection sets the shared controlled flag, and any touch clears it. While
 * the flag is set, the view reports that it is not in touch mode, so the selection highlight is
 * drawn as in key navigation. Stepping past a row end wraps to the next or previous row.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewDebug;
import android.widget.GridView;

public class CustomSelectorGridView extends GridView {

    boolean mIsControlled = false;

    public CustomSelectorGridView(Context context) {
        super(context);
    }

    public CustomSelectorGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSelectorGridView(Context context, AttributeSet attrs, int defStyleAttr) {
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
        // Touch mode holds only when the platform is in it and no programmatic move has happened
        // since the last touch.
        return super.isInTouchMode() && !isControlled();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch hands control back to the user and restores normal touch-mode behaviour.
        setControlled(false);
        return super.dispatchTouchEvent(ev);
    }

    public void moveControlledSelection(boolean right){
        setControlled(true);
        int keycode;
        int columnCount = getNumColumns();
        int selectedPosition = getSelectedItemPosition();

        // With nothing selected, one right press gives the grid its first selection.
        if(selectedPosition < 0){
            keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
        } else {
            if(right)
                if((selectedPosition + 1)%columnCount == 0) {
                    keycode = KeyEvent.KEYCODE_DPAD_DOWN;
                    for (int i = 1; i<columnCount; i++) {
                        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
                        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
                    }
                } else
                    keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
            else {
                // Mirror case: with 4 columns at position 4, three right presses reach 7, then up
                // lands on 3.
                if (selectedPosition%columnCount == 0){
                    keycode = KeyEvent.KEYCODE_DPAD_UP;
                    for (int i = 1; i<columnCount; i++) {
                        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
                        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
                    }
                } else
                    keycode = KeyEvent.KEYCODE_DPAD_LEFT;
            }
        }

        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keycode));
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keycode));
    }
}
