/*
 * Two-button bar pairing an FX list toggle (a text view) with a hold toggle (an image button),
 * mirrored by player index. onMeasure gives the hold button a quarter of the width and the list
 * toggle three quarters. onLayout places them side by side (list toggle first for player 0, hold
 * first otherwise), then calls createPaths, which builds rounded outlines and selected/unselected
 * backgrounds from the laid-out sizes. onDraw adds a vertical divider at the seam, and
 * setPlayerIdx must follow inflation because it uses the list toggle.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.ThemeUtils;

public class FxControlBar extends RelativeLayout {

    private TextView toggleFxListView;
    private View toggleHoldView;

    private Paint mBackgroundOffPainter = new Paint();
    private Paint mBackgroundOnPainter = new Paint();
    private Path fxListViewPath = new Path();
    private Path holdViewPath = new Path();

    float borderSize;

    int borderColorNonSelected;
    int borderColorSelected;
    int colorButtonSelected;

    /**
     * Chooses both the side order and the player colour, and is read at each layout.
     */
    private int playerIdx;

    /**
     * Divider x position, set in onLayout, and its top and bottom inset, set in createPaths.
     */
    private int coordXIntersectLine;
    private int marginYIntersectLine;

    public FxControlBar(Context context) {
        this(context, null);
    }

    public FxControlBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FxControlBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both children are looked up once here, and the measure, layout and path code rely on
        // these references, so the layout must contain both ids.
        toggleFxListView = (TextView) findViewById(R.id.toggleFxList);
        toggleHoldView = findViewById(R.id.toggleHoldOn);
    }

    public void setPlayerIdx(int playerIdx) {

        this.playerIdx = playerIdx;
        toggleFxListView.setTextColor(ThemeUtils.getPlayerColor(playerIdx));

        // Compound drawables are mutated before tinting so the multiply filter does not alter
        // drawables shared from resources. The array holds left, top, right and bottom, and null
        // slots are kept.
        Drawable[] drawables = toggleFxListView.getCompoundDrawables();
        for (int i = 0; i < drawables.length; i++) {
            Drawable drawable = drawables[i];
            if (drawable != null) {
                drawable = drawable.mutate();
                drawable.setColorFilter(ThemeUtils.getPlayerColor(playerIdx), PorterDuff.Mode.MULTIPLY);
                drawables[i] = drawable;
            }
        }
        toggleFxListView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    /**
     * Rebuilds outlines and backgrounds from the current child widths, so it must run after the
     * children are laid out. Each call resets the shared paths and installs new state-list
     * backgrounds.
     */
    private void createPaths() {

        fxListViewPath.reset();
        holdViewPath.reset();

        float density = getContext().getResources().getDisplayMetrics().density;

        borderSize = getResources().getDimension(R.dimen.buttonBorder);
        final float radius =  5.0f * density;

        // The divider is trimmed by the corner radius plus the border: density 2 and a 2 px border
        // give a 10 px radius and a 12 px margin.
        marginYIntersectLine = (int) (radius + borderSize);

        if(playerIdx == 0) {

            // Radii pairs run top-left, top-right, bottom-right, bottom-left, so radius1 rounds
            // only the outer left corners of the left button and radius2 only the outer right
            // corners of the right button.
            float radius1[] = { radius, radius, 0, 0, 0, 0, radius, radius };
            // This rectangle ends borderSize past the view's width and the other starts borderSize
            // before 0, which places each square inner side outside its own view's bounds.
            fxListViewPath.addRoundRect(new RectF(borderSize, borderSize, borderSize + toggleFxListView.getWidth(), toggleFxListView.getHeight() - borderSize), radius1, Path.Direction.CW);
            fxListViewPath.close();

            float radius2[] = { 0, 0, radius, radius, radius, radius, 0 , 0 };
            holdViewPath.addRoundRect(new RectF(-borderSize, borderSize, toggleHoldView.getWidth() - borderSize, toggleHoldView.getHeight() - borderSize), radius2, Path.Direction.CW);
            holdViewPath.close();
        } else {

            float radius1[] = { radius, radius, 0, 0, 0, 0, radius, radius };
            holdViewPath.addRoundRect(new RectF(borderSize, borderSize, borderSize + toggleHoldView.getWidth(), toggleHoldView.getHeight() - borderSize), radius1, Path.Direction.CW);
            holdViewPath.close();

            float radius2[] = { 0, 0, radius, radius, radius, radius, 0 , 0 };
            fxListViewPath.addRoundRect(new RectF(-borderSize, borderSize, toggleFxListView.getWidth() - borderSize, toggleFxListView.getHeight() - borderSize), radius2, Path.Direction.CW);
            fxListViewPath.close();
        }

        colorButtonSelected = ThemeUtils.getPlayerColor(playerIdx);
        borderColorSelected = ThemeUtils.getPlayerColor(playerIdx);
        borderColorNonSelected = 0xFF595F69;

        // One stroke paint outlines every background and also draws the divider in onDraw.
        mBackgroundOffPainter.setColor(borderColorNonSelected);
        mBackgroundOffPainter.setStrokeWidth(borderSize);
        mBackgroundOffPainter.setStyle(Paint.Style.STROKE);
        mBackgroundOnPainter.setColor(0xFF595F69);
        mBackgroundOnPainter.setStyle(Paint.Style.FILL);

        StateListDrawable fxListBackground = new StateListDrawable();
        StateListDrawable holdBackground = new StateListDrawable();

        // The selected list toggle gets a gray fill and the selected hold button the player
        // colour; unselected states draw only the outline.
        FxControlDrawable fxListViewBackgroundOff = new FxControlDrawable(fxListViewPath, null, mBackgroundOffPainter);
        FxControlDrawable fxListViewBackgroundOn = new FxControlDrawable(fxListViewPath, mBackgroundOnPainter, mBackgroundOffPainter);

        fxListBackground.addState(new int[]{android.R.attr.state_selected}, fxListViewBackgroundOn);
        fxListBackground.addState(new int[]{-android.R.attr.state_selected}, fxListViewBackgroundOff);

        toggleFxListView.setBackground(fxListBackground);

        FxControlDrawable holdBackgroundOff = new FxControlDrawable(holdViewPath, null, mBackgroundOffPainter);

        Paint fill = new Paint();
        fill.setColor(ThemeUtils.getPlayerColor(playerIdx));
        fill.setStyle(Paint.Style.FILL);

        FxControlDrawable holdBackgroundOn = new FxControlDrawable(holdViewPath, fill, mBackgroundOffPainter);

        holdBackground.addState(new int[]{android.R.attr.state_selected}, holdBackgroundOn);
        holdBackground.addState(new int[]{-android.R.attr.state_selected}, holdBackgroundOff);

        ((ImageButton) toggleHoldView).setBackground(holdBackground);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int leftViewMeasuredWidth = toggleHoldView.getMeasuredWidth();
        int rightViewMeasuredWidth = toggleFxListView.getMeasuredWidth();
        // Both children take the hold button's measured height.
        int commonMeasuredHeight = toggleHoldView.getMeasuredHeight();

        if(playerIdx == 0) {
            toggleFxListView.layout(0, 0, rightViewMeasuredWidth, commonMeasuredHeight);
            toggleHoldView.layout(rightViewMeasuredWidth, 0, rightViewMeasuredWidth + leftViewMeasuredWidth, commonMeasuredHeight);
            // For player 0 the seam lies after the list toggle; otherwise it lies after the hold
            // button.
            coordXIntersectLine = toggleFxListView.getMeasuredWidth();
        } else {
            toggleHoldView.layout(0, 0, leftViewMeasuredWidth, commonMeasuredHeight);
            toggleFxListView.layout(leftViewMeasuredWidth, 0, leftViewMeasuredWidth + rightViewMeasuredWidth, commonMeasuredHeight);
            coordXIntersectLine = toggleHoldView.getMeasuredWidth();
        }
        // Paths are built after layout because they read the children's getWidth and getHeight.
        createPaths();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The bar takes the spec sizes as given. With a width of 400, the hold button is measured
        // at exactly 100 and the list toggle at 300, both using the height from the hold button's
        // layout params.
        setMeasuredDimension(measuredWidth, MeasureSpec.getSize(heightMeasureSpec));
        // Children are measured only once onFinishInflate has found them.
        if (toggleHoldView != null && toggleFxListView != null) {
            int height = ViewGroup.getChildMeasureSpec(heightMeasureSpec, 0, ((LayoutParams) toggleHoldView.getLayoutParams()).height);
            toggleHoldView.measure(MeasureSpec.makeMeasureSpec((int) (measuredWidth * 0.25), MeasureSpec.EXACTLY), height);
            toggleFxListView.measure(MeasureSpec.makeMeasureSpec((int) (measuredWidth * 0.75), MeasureSpec.EXACTLY), height);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawLine(coordXIntersectLine, marginYIntersectLine, coordXIntersectLine, getHeight() - marginYIntersectLine, mBackgroundOffPainter);
    }

    private class FxControlDrawable extends Drawable {

        Paint mFillPaint;
        Paint mStrokePaint;
        Path mPath;

        public FxControlDrawable(Path path, Paint fill, Paint stroke){

            mPath = path;
            mFillPaint = fill;
            mStrokePaint = stroke;
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter cf) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }

        @Override
        public void draw(Canvas canvas) {
            // The fill is drawn before the stroke so the outline stays on top, and a null paint
            // skips its pass.
            if(mFillPaint != null) {
                canvas.drawPath(mPath, mFillPaint);
            }
            if(mStrokePaint != null) {
                canvas.drawPath(mPath, mStrokePaint);
            }
        }
    }
}
