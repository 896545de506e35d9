/*
 * A RelativeLayout that calls one registered listener at the end of every layout pass. The inflate
 * and size callbacks only defer to the parent.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ListenableLayout extends RelativeLayout {

    public interface OnFinishLayoutListener {
        void onFinishInflate();
    }

    /**
     * Holds at most one listener; each set call replaces it, and null turns the callback off.
     */
    OnFinishLayoutListener listener;

    public ListenableLayout(Context context) {
        super(context);
    }

    public ListenableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListenableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnFinishLayoutListener(OnFinishLayoutListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // This runs on every layout pass, not just the first one after inflation.
        if (listener != null) {
            listener.onFinishInflate();
        }
    }


}
