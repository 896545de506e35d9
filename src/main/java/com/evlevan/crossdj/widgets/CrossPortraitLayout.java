/*
 * Lays out a portrait screen from four children found by id after inflation: a player container at
 * the top, a control bar at the bottom, a label centred horizontally at the bar's top, and a
 * container between a top bar and the control bar. onMeasure derives the control bar height and
 * sizes each child from it, and onLayout places them by their margins and measured sizes. The
 * children must exist once onFinishInflate has run, since measuring and layout dereference them
 * directly.
 */
package com.evlevan.crossdj.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.crossdj.R;

public class CrossPortraitLayout extends ViewGroup {

	private View mMoreViewContainer;
	private View mCrossfaderView;
	private View mAutomixLabel;
	private View mPlayerFragmentContainer;

	public CrossPortraitLayout(Context context) {
		super(context);
	}

	public CrossPortraitLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CrossPortraitLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CrossPortraitLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mPlayerFragmentContainer = findViewById(R.id.player_fragment_container);
		mAutomixLabel = findViewById(R.id.automix_label);
		mCrossfaderView = findViewById(R.id.bottom_layout);
		mMoreViewContainer = findViewById(R.id.more_view_container);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		// All layout params are MarginLayoutParams, and checkLayoutParams makes other types get
		// converted, so the casts in onLayout hold.
		return new MarginLayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int bottomMaxHeight = getResources().getDimensionPixelOffset(R.dimen.control_bar_max_height);

		// The control bar takes 15% of the height, capped at control_bar_max_height: 1000 px high
		// gives 150, or 120 if the cap is 120.
		final int outHeightWithPercent = (int) (heightSize * 0.15f);

		final int controlBarHeight;
		if (outHeightWithPercent <= bottomMaxHeight) {
			controlBarHeight = outHeightWithPercent;
		} else {
			controlBarHeight = bottomMaxHeight;
		}
		//compute children's size
		int spec = getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), LayoutParams.FILL_PARENT);
		// Children fill the parent width minus horizontal padding; the player container gets
		// exactly the height left above the control bar.
		int specHeight = MeasureSpec.makeMeasureSpec(heightSize - controlBarHeight, MeasureSpec.EXACTLY);

		//measure player fragment container
		mPlayerFragmentContainer.measure(spec, specHeight);
		//measure automix label
		measureChild(mAutomixLabel, widthMeasureSpec, heightMeasureSpec);
		//measure crossfader height
		specHeight = MeasureSpec.makeMeasureSpec(controlBarHeight, MeasureSpec.EXACTLY);
		mCrossfaderView.measure(spec, specHeight);
		//measure more view container
		int desiredHeight = getResources().getDimensionPixelSize(R.dimen.top_bar_height);
		desiredHeight += mCrossfaderView.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
		// The used space passed here is the top bar, the control bar and vertical padding, so the
		// container gets the rest: 1000 high with a 100 top bar and a 120 bar leaves 780, matching
		// the span onLayout gives it.
		specHeight = getChildMeasureSpec(heightMeasureSpec, desiredHeight, LayoutParams.FILL_PARENT);
		spec = getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), LayoutParams.FILL_PARENT);
		mMoreViewContainer.measure(spec, specHeight);

		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int height = getHeight();
		int width = getWidth();
		//layout player fragment container
		MarginLayoutParams params = (MarginLayoutParams) mPlayerFragmentContainer.getLayoutParams();
		mPlayerFragmentContainer.layout(
				params.leftMargin,
				params.topMargin,
				params.leftMargin + mPlayerFragmentContainer.getMeasuredWidth(),
				params.topMargin + mPlayerFragmentContainer.getMeasuredHeight()
		);

		int controlsTopDist;
		//layout crossfader layout and automix label
		params = (MarginLayoutParams) mCrossfaderView.getLayoutParams();
		// Halving with a shift drops a pixel for odd widths, so a 51 px label is laid out 50 px
		// wide.
		final int halfLabelWidth = mAutomixLabel.getMeasuredWidth() >> 1;
		// The bar sits above its bottom margin, and its top is the shared edge for the label and
		// the container above.
		controlsTopDist = height - mCrossfaderView.getMeasuredHeight() - params.bottomMargin;
		// The label is centred horizontally. Its bottom is controlsTopDist plus its
		// measured height.
		mAutomixLabel.layout(
				(width >> 1) - halfLabelWidth,
				controlsTopDist,
				(width >> 1) + halfLabelWidth,
				controlsTopDist + mAutomixLabel.getMeasuredHeight()
		);
		mCrossfaderView.layout(
				params.leftMargin,
				controlsTopDist,
				params.leftMargin + mCrossfaderView.getMeasuredWidth(),
				height - params.bottomMargin
		);
		//layout more view container
		params = (MarginLayoutParams) mMoreViewContainer.getLayoutParams();
		final int topBarHeight = getResources().getDimensionPixelSize(R.dimen.top_bar_height);
		// The container runs from below the top bar down to the control bar's top, whatever its
		// bottom margin.
		mMoreViewContainer.layout(
				params.leftMargin,
				params.topMargin + topBarHeight,
				params.leftMargin + mMoreViewContainer.getMeasuredWidth(),
				controlsTopDist
		);
	}
}
