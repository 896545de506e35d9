/*
 * List view that lets rows be dragged by a handle button and scrolls itself when a drag nears its
 * top or bottom. The view acts as the handle's touch listener: a press starts a platform drag of
 * the whole row, carries the row's adapter position in an intent extra, and records half the
 * shadow height. onDragEvent uses that offset so scrolling starts as soon as the shadow's edge
 * reaches the list edge.
 */
package com.evlevan.crossdj.widgets;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.evlevan.crossdj.R;

public class DragAndDropListView extends ListView implements View.OnTouchListener {

    boolean isInDragMode = false;
    private int mOffsetDragCompY;

    public DragAndDropListView(Context context) {
        super(context);
    }

    public DragAndDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragAndDropListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While isInDragMode is set, touches are consumed and reach neither list scrolling nor
        // clicks.
        if (isInDragMode) {
            return true;
        }
        else {
            return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            if (view.getId() == R.id.moveSongsButton) {
                // Child indices count from the first visible row, so the adapter position is
                // shifted to find the row view.
                final View row = getChildAt(getPositionForView(view) - getFirstVisiblePosition());
                final Intent intent = new Intent();
                intent.putExtra("position", getPositionForView(view));

                row.startDrag(ClipData.newIntent("", intent), new DragShadowBuilder(row){
                    @Override
                    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
                        super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
                        // The shadow is held at its left edge and vertical middle, so half its
                        // height lies above the pointer and half below.
                        outShadowTouchPoint.set(0, outShadowSize.y / 2);
                        mOffsetDragCompY = outShadowSize.y/2;
                    }

                    @Override
                    public void onDrawShadow(Canvas canvas) {
                        canvas.save();
                        canvas.translate(row.getLeft(), 0);
                        row.draw(canvas);
                        canvas.restore();
                    }

                }, row, 0);

                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        if(event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {

            // Scrolls by a tenth of the overshoot. With no padding and a 40 px offset, y = 20
            // gives -20 and scrolls up 2 px. In a 500 px list, y = 480 gives 520 and scrolls down
            // 2 px.
            float endPointFirst = event.getY() - getListPaddingTop() - mOffsetDragCompY;
            float endPointLast = event.getY() - getListPaddingBottom() + mOffsetDragCompY;

            if(endPointFirst <= 0){

                smoothScrollBy((int) (endPointFirst * 0.10f), 0);
            } else if(endPointLast >= getHeight()) {

                smoothScrollBy((int) (((float)endPointLast - (float)getHeight()) * 0.10f), 0);
            }
        }
        return super.onDragEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
