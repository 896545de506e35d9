/*
 * Lays out a square sync meter, a beat-matcher panel and an optional record button inside one
 * custom container, and places the meter differently in landscape and portrait. Children are
 * looked up by id once inflation finishes. They are measured in onMeasure and positioned in
 * onLayout, and both read the same margin parameters. shouldShowBeatmatcher toggles the panel's
 * visibility, switches the meter into its split display and requests a new layout so the sizes are
 * recomputed. The meter and the panel must be present in the inflated XML; the record button may
 * be absent.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.evlevan.crossdj.R;

public final class SyncAndBeatMatcherLayout extends ViewGroup {

	private SyncMeter syncMeter;
	private View beatMatcherLayout;
	private View recordBtn;
	/**
	 * Fade-in animations are loaded once in the constructor and restarted on each toggle.
	 * Cancelling before restarting lets a toggle made during a running fade start the fade over.
	 */
	Animation transitionAnimationBeatMatcher = null;
	Animation transitionAnimationSync = null;
	boolean shouldShowBeatMatcher = false;

	public SyncAndBeatMatcherLayout(Context context) {
		this(context, null);
	}

	public SyncAndBeatMatcherLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@SuppressWarnings({ "ConstantConditions", "NullableProblems" })
	public SyncAndBeatMatcherLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		transitionAnimationSync = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		transitionAnimationBeatMatcher = AnimationUtils.loadAnimation(context, R.anim.fade_in);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// beatMatcherLayout and syncMeter are used without null checks during measure and layout,
		// so these ids must exist among the inflated children; only the record button is checked
		// for null.
		beatMatcherLayout = findViewById(R.id.beatmatcher_layout);
        syncMeter = (SyncMeter) findViewById(R.id.sync_meter);
		recordBtn = findViewById(R.id.recordFrontButton);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();

		int hSize = View.MeasureSpec.getSize(heightMeasureSpec);
		int wSize = View.MeasureSpec.getSize(widthMeasureSpec);
        MarginLayoutParams syncMeterMarginLayoutParams = (MarginLayoutParams) syncMeter.getLayoutParams();

        // Example: a 400 px spec with 10 px padding at top and bottom gives 380 usable px, and
        // quarterHeight becomes 190, half of it, which sizes the beat-matcher panel below.
        int spaceToManageHeight = hSize - paddingTop - paddingBottom;
        int quarterHeight = spaceToManageHeight >> 1;
        int maxHeight;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			maxHeight = spaceToManageHeight - syncMeterMarginLayoutParams.bottomMargin - syncMeterMarginLayoutParams.topMargin;
		} else {
			maxHeight = hSize / 2;
		}
		// On phone layouts the meter is capped at 40 dp rounded to whole pixels, e.g. 80 px at
		// density 2.0.
		if (!getResources().getBoolean(R.bool.isLayoutTablet)) {
			final float scale = getResources().getDisplayMetrics().density;
			int maxSyncSize = (int) (40 * scale + 0.5f);
			if (maxHeight > maxSyncSize) {
				maxHeight = maxSyncSize;
			}
		}
        // The same size is given for both dimensions, so the meter is always measured square.
        syncMeter.measure(View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY));

        MarginLayoutParams beatMatcherMarginLayoutParams = (MarginLayoutParams) beatMatcherLayout.getLayoutParams();

        // The panel gets half the usable height less its own vertical margins, forced exactly; its
        // width follows the usual child rules with the horizontal margins subtracted.
        int beatMuncherHeight = (quarterHeight - beatMatcherMarginLayoutParams.bottomMargin - beatMatcherMarginLayoutParams.topMargin);
        int widthBeatMuncherMeasureSpec = getChildMeasureSpec(widthMeasureSpec, beatMatcherMarginLayoutParams.leftMargin + beatMatcherMarginLayoutParams.rightMargin, beatMatcherMarginLayoutParams.width);
        beatMatcherLayout.measure(widthBeatMuncherMeasureSpec, View.MeasureSpec.makeMeasureSpec(beatMuncherHeight, View.MeasureSpec.EXACTLY));

        if (recordBtn != null) {
            measureChild(recordBtn, widthMeasureSpec, heightMeasureSpec);
        }

        // The spec sizes are taken as they are, whatever their mode.
        setMeasuredDimension(wSize, hSize);
	}

	public void shouldShowBeatmatcher(boolean shouldShowBeatMatcher) {
		this.shouldShowBeatMatcher = shouldShowBeatMatcher;
		transitionAnimationBeatMatcher.cancel();
		if (shouldShowBeatMatcher) {
			beatMatcherLayout.setVisibility(View.VISIBLE);
			beatMatcherLayout.startAnimation(transitionAnimationBeatMatcher);
		} else {
			beatMatcherLayout.setVisibility(View.GONE);
		}
		syncMeter.setSyncMeterForBeatMatcher(shouldShowBeatMatcher);
		transitionAnimationSync.cancel();
		syncMeter.startAnimation(transitionAnimationSync);
		// The meter's ring geometry and the panel's visibility both change the measured sizes, so
		// a new measure and layout pass is needed.
		requestLayout();
	}

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Returning MarginLayoutParams for inflated children is what lets onMeasure and onLayout
        // cast each child's params to MarginLayoutParams.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onLayout(boolean isChanged, int l, int t, int r, int b) {
        MarginLayoutParams syncMeterMarginLayoutParams = (MarginLayoutParams) syncMeter.getLayoutParams();
        int syncSize = syncMeter.getMeasuredHeight();
        int w = getWidth();
        int h = getHeight();
		// Landscape centres the meter horizontally just below its top margin; portrait pins it to
		// the bottom-right corner, inset by its right and bottom margins.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			syncMeter.layout((w - syncSize) >> 1, syncMeterMarginLayoutParams.topMargin, (w +
					syncSize) >> 1, syncMeterMarginLayoutParams.topMargin + syncSize);
        } else {
            syncMeter.layout((w - syncMeterMarginLayoutParams.rightMargin - syncSize), (h -
					syncMeterMarginLayoutParams.bottomMargin - syncSize), (w -
					syncMeterMarginLayoutParams.rightMargin), (h -
					syncMeterMarginLayoutParams.bottomMargin));
        }

        if (recordBtn != null) {
            // The record button is centred horizontally with its top edge at the meter's size, in
            // both orientations.
            recordBtn.layout(((w - recordBtn.getMeasuredWidth())/2), syncSize,
							((w + recordBtn.getMeasuredWidth()) / 2), syncSize +
									recordBtn.getMeasuredHeight());
        }

        MarginLayoutParams beatMatcherMarginLayoutParams = (MarginLayoutParams) beatMatcherLayout.getLayoutParams();
        int beatMatcherHeight = beatMatcherLayout.getMeasuredHeight();
        int beatMatcherWidth = beatMatcherLayout.getMeasuredWidth();
        int heightToManage = b - t - getPaddingTop() - getPaddingBottom();
        int halfHeight2 = (heightToManage) >> 1;

        // The panel starts at the vertical midpoint of the usable height plus its top margin; with
        // 380 usable px and a 5 px top margin its top sits at 195.
        beatMatcherLayout.layout(beatMatcherMarginLayoutParams.leftMargin, beatMatcherMarginLayoutParams.topMargin + halfHeight2, beatMatcherMarginLayoutParams.leftMargin + beatMatcherWidth, beatMatcherMarginLayoutParams.topMargin + halfHeight2 + beatMatcherHeight);
    }

    public int getMeasuredSyncMeterSize() {
        // The meter is measured square, so its width equals its height.
        return syncMeter.getMeasuredWidth();
    }

}
