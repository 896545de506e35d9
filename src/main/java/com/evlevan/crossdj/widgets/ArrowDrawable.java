/*
 * Draws a filled triangle pointing left, right, up or down, optionally stroked with a border and
 * with corners rounded by a CornerPathEffect. The constructors store colour, border, orientation,
 * corner radius and bounds in an ArrowConstantState, and init builds the triangle path from the
 * stored bounds and sets up the fill and border paints. draw fills the path and strokes it again
 * when a border width was given. Drawables made through the constant state share that state
 * object, its bounds Rect included, and onBoundsChange builds a path only while the stored bounds
 * are empty.
 */
package com.evlevan.crossdj.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class ArrowDrawable extends Drawable {

    public enum Orientation {left,right,top,bottom}

    /**
     * Fill paint; alpha, colour filter and shader changes go to it.
     */
    Paint arrowPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stays null unless the border width is above 0; draw and setAlpha check for that.
     */
    Paint arrowBorderPainter;

    private ArrowConstantState mArrowState;

    /**
     * Each build appends to this same Path; it is emptied only in clearBoundsAndPath.
     */
    private Path arrowPath = new Path();

    /**
     * Shares the given state object, so bounds recorded by one drawable are seen by every other
     * made from it.
     */
    public ArrowDrawable(ArrowConstantState state) {
        mArrowState = state;
        init();
    }

    public ArrowDrawable(Rect bounds, int color, Orientation currentOrientation) {
        // Border colour and width 0, so no border paint is created and only the fill is drawn.
        this(bounds, color, 0, currentOrientation, 0);
    }

    public ArrowDrawable(Rect bounds, int color, int borderColor, Orientation currentOrientation, float borderWidth) {
        this(bounds, color, borderColor, currentOrientation, borderWidth, 0f);
    }

    public ArrowDrawable(Rect bounds, int color, int borderColor, Orientation currentOrientation, float borderWidth, float roundedSize){
        mArrowState = new ArrowConstantState();
        // The caller's Rect is stored itself, so onBoundsChange later writes new bounds into it.
        mArrowState.mBounds = bounds;
        mArrowState.mColor = color;
        mArrowState.mColorBorder = borderColor;
        mArrowState.mCurrentOrientation = currentOrientation;
        mArrowState.mBorderWidth = borderWidth;
        mArrowState.mRoundedPath = roundedSize;
        init();
    }

    private void init(){
        arrowPainter.setColor(mArrowState.mColor);
        arrowPainter.setStyle(Paint.Style.FILL);
        if (mArrowState.mIsRounded){
            constructRoundedPath(mArrowState.mBounds, mArrowState.mCurrentOrientation);
        } else {
            constructPath(mArrowState.mBounds, mArrowState.mCurrentOrientation);
        }
        // Corner radius in pixels; 0 leaves sharp corners.
        if (mArrowState.mRoundedPath > 0){
            arrowPainter.setPathEffect(new CornerPathEffect(mArrowState.mRoundedPath));
        }

        if (mArrowState.mBorderWidth > 0){
            arrowBorderPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
            arrowBorderPainter.setColor(mArrowState.mColorBorder);
            // A stroke is centred on the path, so half the border width lies outside the triangle.
            arrowBorderPainter.setStyle(Paint.Style.STROKE);
            arrowBorderPainter.setStrokeWidth(mArrowState.mBorderWidth);
            if (mArrowState.mRoundedPath > 0){
                arrowBorderPainter.setPathEffect(new CornerPathEffect(mArrowState.mRoundedPath));
            }
        }
    }

    private void constructPath(Rect bounds, Orientation currentOrientation){
        // The orientation names where the tip points: the tip is at the middle of that edge and
        // the base spans the opposite edge. With bounds (0, 0, 20, 10) and top, the base runs from
        // (0, 10) to (20, 10) and the tip sits at (10, 0); midpoints use integer division.
        switch (currentOrientation){
            case left:
                arrowPath.moveTo(bounds.right, bounds.top);
                arrowPath.lineTo(bounds.left, bounds.top + (bounds.bottom - bounds.top) / 2);
                arrowPath.lineTo(bounds.right, bounds.bottom);
                arrowPath.close();
                break;
            case top:
                arrowPath.moveTo(bounds.left, bounds.bottom);
                arrowPath.lineTo(bounds.left + (bounds.right - bounds.left) / 2, bounds.top);
                arrowPath.lineTo(bounds.right, bounds.bottom);
                arrowPath.close();
                break;
            case right:
                arrowPath.moveTo(bounds.left, bounds.top);
                arrowPath.lineTo(bounds.right, bounds.top + (bounds.bottom - bounds.top) / 2);
                arrowPath.lineTo(bounds.left, bounds.bottom);
                arrowPath.close();
                break;
            case bottom:
                arrowPath.moveTo(bounds.left, bounds.top);
                arrowPath.lineTo(bounds.left + (bounds.right - bounds.left) / 2, bounds.bottom);
                arrowPath.lineTo(bounds.right, bounds.top);
                arrowPath.close();
                break;
        }
    }

    private void constructRoundedPath(Rect bounds, Orientation currentOrientation){
        // Builds the same triangles as constructPath; rounding comes only from the
        // CornerPathEffect set in init.
        switch (currentOrientation){
            case left:
                arrowPath.moveTo(bounds.right, bounds.top);
                arrowPath.lineTo(bounds.left, bounds.top + (bounds.bottom - bounds.top) / 2);
                arrowPath.lineTo(bounds.right, bounds.bottom);
                arrowPath.close();
                break;
            case top:
                arrowPath.moveTo(bounds.left, bounds.bottom);
                arrowPath.lineTo(bounds.left + (bounds.right - bounds.left) / 2, bounds.top);
                arrowPath.lineTo(bounds.right, bounds.bottom);
                arrowPath.close();
                break;
            case right:
                arrowPath.moveTo(bounds.left, bounds.top);
                arrowPath.lineTo(bounds.right, bounds.top + (bounds.bottom - bounds.top) / 2);
                arrowPath.lineTo(bounds.left, bounds.bottom);
                arrowPath.close();
                break;
            case bottom:
                arrowPath.moveTo(bounds.left, bounds.top);
                arrowPath.lineTo(bounds.left + (bounds.right - bounds.left) / 2, bounds.bottom);
                arrowPath.lineTo(bounds.right, bounds.top);
                arrowPath.close();
                break;
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // A path is built only when the stored bounds are empty, as after clearBoundsAndPath;
        // otherwise the existing path stays and the new bounds are just recorded.
        if (mArrowState.mBounds.isEmpty()){
            if (mArrowState.mIsRounded){
                constructRoundedPath(bounds, mArrowState.mCurrentOrientation);
            } else {
                constructPath(bounds, mArrowState.mCurrentOrientation);
            }
        }
        mArrowState.mBounds.set(bounds);
    }

    /**
     * Call before setting new bounds so onBoundsChange builds a fresh path; Drawable.setBounds
     * calls onBoundsChange only when the bounds actually differ.
     */
    public void clearBoundsAndPath(){
        mArrowState.mBounds.setEmpty();
        arrowPath.reset();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(arrowPath, arrowPainter);
        if (arrowBorderPainter != null){
            // The border is stroked after the fill so it draws over the fill's edge.
            canvas.drawPath(arrowPath, arrowBorderPainter);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        arrowPainter.setAlpha(alpha);
        if (arrowBorderPainter != null){
            arrowBorderPainter.setAlpha(alpha);
        }
    }

    public void setPaintShader(Shader shader){
        // A shader on the fill paint replaces its solid colour.
        arrowPainter.setShader(shader);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Only the fill is filtered; the border keeps its colour.
        arrowPainter.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // The triangle never covers its whole bounds, so the drawable is always translucent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public ConstantState getConstantState() {
        return mArrowState;
    }

    static final class ArrowConstantState extends ConstantState {

        Rect mBounds;
        int mColor;
        int mColorBorder;
        float mBorderWidth;
        float mRoundedPath;
        Orientation mCurrentOrientation;
        boolean mIsRounded = false;

        @Override
        public Drawable newDrawable() {
            return new ArrowDrawable(this);
        }

        @Override
        public int getChangingConfigurations() {
            // 0 marks no configuration change as affecting this state.
            return 0;
        }
    }
}
