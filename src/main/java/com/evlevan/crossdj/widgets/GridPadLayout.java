/*
 * Builds a grid of square pad buttons and forwards their click, touch and drag events to one
 * listener along with the pad's index. The constructor reads the grid size and spacing from XML
 * attributes and adds rows*columns buttons whose view ids are their indices. onMeasure picks one
 * square button size that fits both directions and may swap rows and columns to suit the available
 * shape. It also stores centring offsets that onLayout uses to place the buttons row by row.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.crossdj.R;

public class GridPadLayout extends ViewGroup implements View.OnClickListener, View.OnTouchListener, View.OnDragListener {

    private int mColumns;
    private int mRows;
    private int verticalSpacingPx;
    private int horizontalSpacingPx;
    private int mHorizontalPadding;
    private int mVerticalPadding;

    private boolean findBestLayout = false;

    private OnPadEventListener mPadEventListener = null;

    /**
     * Each callback gets the pad view and its index, which is its view id. The touch and drag
     * results become this layout's own listener results, so returning false lets the button's
     * default handling go on.
     */
    public interface OnPadEventListener {
        void onPadClick(View view, int idx);

        boolean onPadTouch(View view, int idx, MotionEvent event);

        boolean onPadDragEvent(View view, int idx, DragEvent event);
    }

    public GridPadLayout(Context context) {
        this(context, null);
    }

    public GridPadLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridPadLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLongClickable(false);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GridPadLayout);
        mColumns = a.getInt(R.styleable.GridPadLayout_columns, 2);
        mRows = a.getInt(R.styleable.GridPadLayout_rows, 2);
        findBestLayout = a.getBoolean(R.styleable.GridPadLayout_autoFitLayoutSize, findBestLayout);

        // Zero or negative counts fall back to 2, so the size arithmetic never divides by zero.
        if (mColumns <= 0)
            mColumns = 2;
        if (mRows <= 0)
            mRows = 2;
        verticalSpacingPx = a.getDimensionPixelSize(R.styleable.GridPadLayout_verticalSpacing, getResources().getDimensionPixelSize(R.dimen.default_margin));
        horizontalSpacingPx = a.getDimensionPixelSize(R.styleable.GridPadLayout_horizontalSpacing, getResources().getDimensionPixelSize(R.dimen.default_margin));
        a.recycle();
        // Ids 0..n-1 let the callbacks report which pad fired. Pads are numbered row by row, in
        // the order onLayout places them.
        int nbPads = mColumns * mRows;
        for (int i = 0; i < nbPads; i++) {
            PadButton button = new PadButton(context, null, R.attr.padStyle);
            button.setId(i);
            button.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            addView(button);
            button.setBackground(new SamplerPadDrawable(getResources()));
            button.setOnClickListener(this);
            button.setOnTouchListener(this);
            button.setOnDragListener(this);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        // This first pass sizes buttons as if the grid were max(columns, rows) in both directions,
        // only to compare the two orientations.
        int columnSize = Math.max(mColumns, mRows);
        int buttonSizeX = (widthSize - horizontalSpacingPx * (columnSize - 1) - paddingLeft - paddingRight) / columnSize;
        int buttonSizeY = (heightSize - verticalSpacingPx * (columnSize - 1) - paddingTop - paddingBottom) / columnSize;

        if (findBestLayout) {
            // Swaps when the grid's longer side runs along the tighter direction. For example, 4
            // columns by 2 rows in 400x600 with no spacing or padding gives 100 wide against 150
            // high, so the grid becomes 2 columns by 4 rows. The swap writes the fields, so it
            // carries over to later measures and layouts.
            if (mColumns > mRows && buttonSizeX < buttonSizeY || mRows > mColumns && buttonSizeY < buttonSizeX) {
                // switch col and rows
                int tmp = mColumns;
                mColumns = mRows;
                mRows = tmp;
            }
        }
        buttonSizeX = (widthSize - (horizontalSpacingPx * (mColumns - 1)) - paddingLeft - paddingRight) / mColumns;
        buttonSizeY = (heightSize - ((verticalSpacingPx * (mRows - 1))) - paddingTop - paddingBottom) / mRows;
        // Buttons are square, so the smaller size wins: in the example, 200 across and 150 down
        // give 150.
        int buttonSizeMax = buttonSizeX > buttonSizeY ? buttonSizeY : buttonSizeX;

        final int count = getChildCount();

        // Leftover space is halved (>>1) to centre the grid, measured from the view's edges. In
        // the example that is (400 - 2*150) / 2 = 50 horizontally and 0 vertically. onLayout reads
        // these offsets.
        mVerticalPadding = (heightSize - (mRows * buttonSizeMax) - verticalSpacingPx * (mRows - 1)) >> 1;
        mHorizontalPadding = (widthSize - (mColumns * buttonSizeMax) - horizontalSpacingPx * (mColumns - 1)) >> 1;

        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            int widthMeasureSpc = MeasureSpec.makeMeasureSpec(buttonSizeMax, MeasureSpec.EXACTLY);
            int heightMeasureSpc = MeasureSpec.makeMeasureSpec(buttonSizeMax, MeasureSpec.EXACTLY);
            v.measure(widthMeasureSpc, heightMeasureSpc);
        }
        // The view takes the full sizes its parent offers, whatever the spec mode.
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Places children in row-major order from the centring offsets. It relies on onMeasure
        // having run and on at least rows*columns children, as the constructor creates.
        int top = mVerticalPadding;
        int viewCount = 0;
        for (int i = 0; i < mRows; i++) {
            int left = mHorizontalPadding;
            View view = getChildAt(viewCount);
            int widthOfView = view.getMeasuredWidth();
            int heightOfView = view.getMeasuredHeight();
            view.layout(left, top, left + widthOfView, top + heightOfView);
            left += widthOfView + horizontalSpacingPx;
            viewCount++;
            for (int j = 1; j < mColumns; j++) {
                view = getChildAt(viewCount);
                widthOfView = view.getMeasuredWidth();
                heightOfView = view.getMeasuredHeight();
                view.layout(left, top, left + widthOfView, top + heightOfView);
                left += widthOfView + horizontalSpacingPx;
                viewCount++;
            }
            // Steps down by the last button's height plus spacing; every button has the same
            // square size.
            top += heightOfView + verticalSpacingPx;
        }
    }

    @Override
    public void onClick(View v) {
        if (mPadEventListener != null)
            mPadEventListener.onPadClick(v, v.getId());
    }

    public void setOnPadEventListener(OnPadEventListener padEventListener) {
        mPadEventListener = padEventListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Without a listener, false is returned so the event is not consumed.
        return mPadEventListener != null && mPadEventListener.onPadTouch(v, v.getId(), event);
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        return mPadEventListener != null && mPadEventListener.onPadDragEvent(v, v.getId(), event);
    }

}
