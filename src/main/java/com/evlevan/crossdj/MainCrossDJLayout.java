/*
 * A RelativeLayout subclass that sets every child's size and position itself instead of using the
 * parent's rules. onFinishInflate looks up the child views once, choosing the tablet mixer or the
 * phone vumeter and sampler button from a boolean resource. onMeasure gives each child an exact
 * size taken from fixed fractions of this view's height and width, and onLayout places the
 * children using those measured sizes and the top-bar height stored during measuring. onMeasure
 * must therefore run before onLayout. Both passes also report screen zones to the activity's
 * tutoView, so the context must be a CrossDJActivity.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evlevan.crossdj.widgets.DynamicTutoView;
import com.evlevan.crossdj.widgets.SyncAndBeatMatcherLayout;

public final class MainCrossDJLayout extends RelativeLayout {
    private View mPlayerFragmentContainer;
    private View mBtnMore;
    private View mBtnWaveOrStore;
    /**
     * Phone-only: looked up only when the layout is not a tablet layout, otherwise it stays null.
     */
    private View mBtnSampler;
    private View mAutomixLabel;
    private SyncAndBeatMatcherLayout mSyncBeatmatcherView;
    private View mBtnSwitcherLayout;
    /**
     * Only one of these two is looked up in onFinishInflate, depending on the tablet flag; the
     * other stays null.
     */
    private View mVumeterPhoneView, mMixerTabletView;
    private View mMoreViewContainer, mDynamicTutoView;
    private View mCrossfaderView;
    private View mWaveformsView;
    private View mVolumeSampler;
    private View recordBtn;
    /**
     * Top bar height in pixels, set in onMeasure to 24% of this view's height capped at
     * control_bar_max_height. onLayout uses it as the left offset of the sync/beatmatcher bar and
     * the top offset of the more-view container.
     */
    int mMeasuredTopBarHeight;
    boolean isInTutoMode = true;

    public MainCrossDJLayout(Context context) {
        this(context, null);
    }

    public MainCrossDJLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainCrossDJLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // onMeasure and onLayout branch on CrossDJActivity.sIsLayoutTablet instead of this
        // resource, so that flag must agree with it: each branch dereferences only the fields
        // filled in here for the same branch.
        final boolean isTablet = getResources().getBoolean(R.bool.isLayoutTablet);
        mPlayerFragmentContainer = findViewById(R.id.player_fragment_container);
        mSyncBeatmatcherView = (SyncAndBeatMatcherLayout) findViewById(R.id.sync_beatmatcher_layout);
        mBtnSwitcherLayout = findViewById(R.id.btn_switch_layout);
        mAutomixLabel = findViewById(R.id.automix_label);
        mCrossfaderView = findViewById(R.id.crossfader_layout);
        mBtnMore = findViewById(R.id.toggle_more_view_btn);
        mMoreViewContainer = findViewById(R.id.more_view_container);
        mDynamicTutoView = findViewById(R.id.dynamic_tuto_view);
        mWaveformsView = findViewById(R.id.waveforms_layout);
        mBtnWaveOrStore = findViewById(R.id.wave_or_store_btn);
        // The sampler volume slider and the record button are optional; later code checks both for
        // null before measuring or placing them.
        mVolumeSampler = findViewById(R.id.sampler_global_vol_slider);
        recordBtn = findViewById(R.id.recordFrontButton);

        if (isTablet) {
            mMixerTabletView = findViewById(R.id.mixer_layout);
        } else {
            mVumeterPhoneView = findViewById(R.id.master_vumeter);
            mBtnSampler = findViewById(R.id.switch_sampler_btn);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The sizes are taken from the specs whatever their mode, so this layout always claims all
        // the space it is offered.
        final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        int mixerSpaceSize = 0;
        // On tablets the mixer's fixed height is reserved here. It is subtracted from the waveform
        // height and counted as used space for the more-view container. On phones it stays 0.
        if (CrossDJActivity.sIsLayoutTablet) {
            mixerSpaceSize = getResources().getDimensionPixelSize(R.dimen.mixerSpace);
        }

        // The player fragments get the full size. onLayout positions children 0 and 1 by index
        // rather than through this field.
        measureChildWitchExactSize(mPlayerFragmentContainer, measuredWidth, measuredHeight);

        //taking max size we don't wan't the bar controls to expand too much
        final int maxControlBarHeight = getResources().getDimensionPixelSize(R.dimen.control_bar_max_height);
        // Example: for an 800 px tall view, 0.24 × 800 = 192, which is kept unless
        // control_bar_max_height is smaller, in which case it is clamped to that value.
        mMeasuredTopBarHeight = (int) (0.24f * measuredHeight);
        //we make sure we don't take exceed the max size
        if (mMeasuredTopBarHeight > maxControlBarHeight) {
            mMeasuredTopBarHeight = maxControlBarHeight;
        }

        // The bottom control bar is 15% of the height under the same cap; for 800 px that is 120.
        int controlBarHeight = (int) (0.15f * measuredHeight);
        //we make sure we don't take exceed the max size
        if (controlBarHeight > maxControlBarHeight) {
            controlBarHeight = maxControlBarHeight;
        }

        // The tutorial view is handed to the activity only on the first measure pass. It is then
        // told that the collection-button zone spans the top bar height.
        if (((CrossDJActivity) getContext()).tutoView == null) {
            ((CrossDJActivity) getContext()).tutoView = (DynamicTutoView) mDynamicTutoView;
        }
        ((CrossDJActivity) getContext()).tutoView.setCollectionBtnZone(mMeasuredTopBarHeight);

        MarginLayoutParams params = (MarginLayoutParams) mSyncBeatmatcherView.getLayoutParams();
        // The bar leaves a square slot of top-bar height on each side, hence the width minus twice
        // the top bar height. Its height is the top bar minus its vertical margins. For example,
        // 1280 px wide with a 192 px top bar gives 896 px.
        measureChildWitchExactSize(mSyncBeatmatcherView, measuredWidth - mMeasuredTopBarHeight * 2, mMeasuredTopBarHeight - params.topMargin - params.bottomMargin);

        if (recordBtn != null) {
            //measure recordButton.
            final int recordButtonWidth = recordBtn.getLayoutParams().width;
            // The width comes from the button's own layout width. The height is the sync bar's
            // measured height minus its sync-meter size, so the sync bar must be measured before
            // this.
            final int desiredChildWidth = getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), recordButtonWidth);
            final int sbMeterSize = mSyncBeatmatcherView.getMeasuredSyncMeterSize();
            final int desiredChildHeight = MeasureSpec.makeMeasureSpec(mSyncBeatmatcherView.getMeasuredHeight() - sbMeterSize, MeasureSpec.EXACTLY);
            recordBtn.measure(desiredChildWidth, desiredChildHeight);
        }
        //measure Switch btn
        final int switchLayoutHeight = measureButtonSwitchLayoutAndGiveHeight();

        //we measure the button more
        measureChild(mBtnMore, widthMeasureSpec, heightMeasureSpec);
        //we measure the wave_or_store
        measureChild(mBtnWaveOrStore, widthMeasureSpec, heightMeasureSpec);

        // On tablets the mixer spans the full width at the fixed mixerSpace height.
        if (CrossDJActivity.sIsLayoutTablet) {
            final int mixerSpaceHeight = getResources().getDimensionPixelSize(R.dimen.mixerSpace);
            measureChildWitchExactSize(mMixerTabletView, measuredWidth, mixerSpaceHeight);
        } else {
            // The returned height includes the sampler button's vertical margins, so it can be
            // subtracted directly from the free space.
            final int buttonSamplerViewHeight = measureButtonSamplerViewAndGiveHeight();

            //the vumeter takes what is left between the top bar, the control bar, the switch and the sampler buttons
            final int vumeterSizeHeight = measuredHeight - mMeasuredTopBarHeight - controlBarHeight - switchLayoutHeight - buttonSamplerViewHeight;
            // The vumeter gets whatever height is left. For example, 800 − 192 (top) − 120
            // (control) − 60 (switch) − 70 (sampler) = 358.
            measureVumeter(vumeterSizeHeight);

            // The slider is skipped when GONE. It gets the same available height as the vumeter
            // and its own layout width.
            if (mVolumeSampler != null && mVolumeSampler.getVisibility() != GONE) {
                final MarginLayoutParams params2 = (MarginLayoutParams) mVolumeSampler.getLayoutParams();
                final int desiredSamplerWidth = params2.width;
                final int desiredChildWidth = getChildMeasureSpec(widthMeasureSpec, 0, desiredSamplerWidth);
                final int desiredChildHeight = MeasureSpec.makeMeasureSpec(vumeterSizeHeight, MeasureSpec.EXACTLY);
                mVolumeSampler.measure(desiredChildWidth, desiredChildHeight);
            }
        }

        // The crossfader gets 30% of the width and the control bar height; measureCrossfader sizes
        // the automix label to the same box.
        measureCrossfader((int) (0.3f * measuredWidth), controlBarHeight);

        // Subtracting the top bar, the crossfader, the vertical padding and any mixer space makes
        // the container fill the band between the top and bottom controls. The crossfader must
        // already be measured at this point.
        int heightMeasureMoreContainerSpec = getChildMeasureSpec(heightMeasureSpec,
                mMeasuredTopBarHeight + mCrossfaderView.getMeasuredHeight() + getPaddingTop() + getPaddingBottom() + mixerSpaceSize, LayoutParams.FILL_PARENT);
        int widthMeasureMoreContainerSpec = getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), LayoutParams.FILL_PARENT);
        mMoreViewContainer.measure(widthMeasureMoreContainerSpec, heightMeasureMoreContainerSpec);

        // The tutorial view covers the whole layout.
        measureChildWitchExactSize(mDynamicTutoView, measuredWidth, measuredHeight);

        // For example, on a phone: 800 − 192 − 120 − 0 = 488 px for the waveforms.
        final int waveformHeight = measuredHeight - mMeasuredTopBarHeight - controlBarHeight - mixerSpaceSize;
        MarginLayoutParams mwaveformsParams = (MarginLayoutParams) mWaveformsView.getLayoutParams();
        // The waveforms' horizontal margins are taken from the width so the view fits between
        // them.
        measureChildWitchExactSize(mWaveformsView, measuredWidth - mwaveformsParams.leftMargin - mwaveformsParams.rightMargin, waveformHeight);

        //finally we make our declaration for the onMeasure method for this layout
        setMeasuredDimension(measuredWidth, measuredHeight);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Positions use the final size together with the measured child sizes and
        // mMeasuredTopBarHeight from onMeasure.
        final int measuredWidth = getWidth();
        final int measuredHeight = getHeight();
        //our left fragmnent
        ViewGroup leftFragment = (ViewGroup) getChildAt(0);
        int top = 0;

        //the width and height of the fragment
        leftFragment.layout(0, top, leftFragment.getMeasuredWidth(), leftFragment.getMeasuredHeight());

        //the right fragment
        View rightFragment = getChildAt(1);
        // The second child starts where the first one ends and stretches to the right edge. The
        // two fragments must therefore stay the first two children.
        rightFragment.layout(leftFragment.getMeasuredWidth(), top, getWidth(), rightFragment.getMeasuredHeight());

        //topBar Layout
        MarginLayoutParams layoutParams = (MarginLayoutParams) mSyncBeatmatcherView.getLayoutParams();
        int left = mMeasuredTopBarHeight;
        // The sync bar starts one top-bar height from the left, matching the width onMeasure gave
        // it.
        mSyncBeatmatcherView.layout(left, layoutParams.topMargin, left + mSyncBeatmatcherView.getMeasuredWidth(), layoutParams.topMargin + mSyncBeatmatcherView.getMeasuredHeight());
        // From here, top marks the line just below the sync bar and its margins, and the second
        // row of controls starts there.
        top = mSyncBeatmatcherView.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;

        int titlePosition = top;
        top = top + 0;//Top margin of second line.

        int leftRecordBtn;
        if (recordBtn != null) {
            final int mRecordinButtonWidth = recordBtn.getMeasuredWidth();
            // Centred horizontally, with its bottom edge on that line so it sits inside the top
            // bar. For example, width 1280 and button 100 give left 590 and right 690.
            leftRecordBtn = (measuredWidth - mRecordinButtonWidth) / 2;

            recordBtn.layout(leftRecordBtn, top - recordBtn.getMeasuredHeight()
                    , (mRecordinButtonWidth + measuredWidth) / 2, top);
        }
        final int btnWidth = mBtnSwitcherLayout.getMeasuredWidth();


        MarginLayoutParams params;
        // On phones the switch, vumeter, sampler slider, more button and sampler button are placed
        // here; the tablet branch below handles the mixer instead.
        if (!CrossDJActivity.sIsLayoutTablet) {//to compute vuMeters scales
            //switchLayout2Button
            top = top + mBtnSwitcherLayout.getMeasuredHeight();
            // Shifting right by 1 halves the free width, which centres the view.
            left = (measuredWidth - mVumeterPhoneView.getMeasuredWidth()) >> 1;

            //vumeter layout
            params = (MarginLayoutParams) mVumeterPhoneView.getLayoutParams();
            int righ = left + mVumeterPhoneView.getMeasuredWidth();
            mVumeterPhoneView.layout(left, top + params.topMargin, righ, top + params.topMargin + mVumeterPhoneView.getMeasuredHeight());

            if (mVolumeSampler != null && mVolumeSampler.getVisibility() != GONE) {
                params = (MarginLayoutParams) mVolumeSampler.getLayoutParams();
                left = (measuredWidth - mVolumeSampler.getMeasuredWidth()) >> 1;
                righ = left + mVolumeSampler.getMeasuredWidth();
                // The bottom edge uses the vumeter's height, so the slider and the vumeter share
                // the same vertical span.
                mVolumeSampler.layout(left, top + params.topMargin, righ, (top + params.topMargin) + mVumeterPhoneView.getMeasuredHeight());
            }
            //more button layout
            params = (MarginLayoutParams) mBtnMore.getLayoutParams();
            // The more button is right-aligned, minus its right margin, just below the sync bar.
            left = measuredWidth - mBtnMore.getMeasuredWidth() - params.rightMargin;
            righ = left + mBtnMore.getMeasuredWidth();
            mBtnMore.layout(left, mSyncBeatmatcherView.getMeasuredHeight() + params.topMargin, righ, mSyncBeatmatcherView.getMeasuredHeight() + mBtnMore.getMeasuredHeight() + params.topMargin);

            //Sampler toggle button layout
            int height = mCrossfaderView.getMeasuredHeight();
            params = (MarginLayoutParams) mCrossfaderView.getLayoutParams();
            // height becomes the whole crossfader band including its margins; the sampler button
            // is stacked directly above it.
            height += params.bottomMargin + params.topMargin;

            params = (MarginLayoutParams) mBtnSampler.getLayoutParams();
            int width2 = mBtnSampler.getMeasuredWidth() >> 1;
            // The sampler button is centred horizontally, its bottom one bottom margin above the
            // crossfader band.
            mBtnSampler.layout(measuredWidth / 2 - width2, measuredHeight - height - params.bottomMargin - mBtnSampler.getMeasuredHeight(),
                    measuredWidth / 2 + width2, measuredHeight - height - params.bottomMargin);
        }

        params = (MarginLayoutParams) mBtnWaveOrStore.getLayoutParams();
        // The button sits at its left margin, just below the sync bar.
        mBtnWaveOrStore.layout(params.leftMargin, mSyncBeatmatcherView.getMeasuredHeight() + params.topMargin,
                params.leftMargin + mBtnWaveOrStore.getMeasuredWidth(), mSyncBeatmatcherView.getMeasuredHeight() + mBtnWaveOrStore.getMeasuredHeight() + params.topMargin);

        if (mWaveformsView.getVisibility() != GONE) {
            params = (MarginLayoutParams) mWaveformsView.getLayoutParams();
            // The waveforms start at titlePosition, the same line as the switch button.
            mWaveformsView.layout(params.leftMargin, titlePosition, params.leftMargin + mWaveformsView.getMeasuredWidth(), titlePosition + mWaveformsView.getMeasuredHeight());
        }

        // In Java, − and + bind tighter than >>, so this is (measuredWidth − btnWidth) / 2 to
        // (btnWidth + measuredWidth) / 2, which centres the button.
        mBtnSwitcherLayout.layout(measuredWidth - btnWidth >> 1, titlePosition,
                btnWidth + measuredWidth >> 1, titlePosition + mBtnSwitcherLayout.getMeasuredHeight());

        if (mAutomixLabel.getVisibility() != GONE) {
            final int autoMixWidth = mAutomixLabel.getMeasuredWidth();
            final int autoMixHeight = mAutomixLabel.getMeasuredHeight();
            //Automix label
            params = (MarginLayoutParams) mAutomixLabel.getLayoutParams();

            // Bottom-centred in the same box the crossfader gets, since both were measured to the
            // same size.
            mAutomixLabel.layout(measuredWidth - autoMixWidth >> 1, measuredHeight - autoMixHeight - params.bottomMargin,
                    autoMixWidth + measuredWidth >> 1, measuredHeight - params.bottomMargin);
        }

        //Crossfader layout
        final int crossfaderHeight = mCrossfaderView.getMeasuredHeight();
        final int crossfaderWidth = mCrossfaderView.getMeasuredWidth();
        params = (MarginLayoutParams) mCrossfaderView.getLayoutParams();
        // Bottom-centred above its bottom margin. The same rectangle is passed to the tutorial
        // view as the crossfader zone.
        mCrossfaderView.layout(measuredWidth - crossfaderWidth >> 1, measuredHeight - crossfaderHeight - params.bottomMargin,
                crossfaderWidth + measuredWidth >> 1, measuredHeight - params.bottomMargin);
        ((CrossDJActivity) getContext()).tutoView.setCrossfaderZone(measuredWidth - crossfaderWidth >> 1, measuredHeight - crossfaderHeight - params.bottomMargin, crossfaderWidth + measuredWidth >> 1, measuredHeight - params.bottomMargin);

        // top is reused as the height of the crossfader band including its margins.
        top = 0 + mCrossfaderView.getHeight() + params.topMargin + params.bottomMargin;
        // On tablets the mixer sits directly above the crossfader band at full width. The more
        // button is only placed here, centred below the switch button.
        if (CrossDJActivity.sIsLayoutTablet) {
            //mixer reposition
            mMixerTabletView.layout(0, measuredHeight - top - mMixerTabletView.getMeasuredHeight(), measuredWidth, measuredHeight - top);
            //more button reposition
            final int topMixerHeight = mMixerTabletView.getMeasuredHeight();
            params = (MarginLayoutParams) mBtnMore.getLayoutParams();
            final int btnMoreWidth = mBtnMore.getMeasuredWidth();
            mBtnMore.layout(measuredWidth - btnMoreWidth >> 1, mBtnSwitcherLayout.getMeasuredHeight() + titlePosition + params.topMargin
                    , btnMoreWidth + measuredWidth >> 1, titlePosition + mBtnSwitcherLayout.getMeasuredHeight() + params.topMargin + mBtnMore.getMeasuredHeight());

        }

        //render the container view
        MarginLayoutParams params2 = (MarginLayoutParams) mMoreViewContainer.getLayoutParams();
        // The container starts below the top bar, offset by its own margins.
        mMoreViewContainer.layout(params2.leftMargin, params2.topMargin + mMeasuredTopBarHeight,
                params2.leftMargin + mMoreViewContainer.getMeasuredWidth(), params2.topMargin + mMeasuredTopBarHeight + mMoreViewContainer.getMeasuredHeight());


        //render the tuto layout obviously
        mDynamicTutoView.layout(0, 0, measuredWidth, measuredHeight);

    }

    /**
     * The XML must give fixed pixel width and height for this view, since both are used directly
     * as exact sizes. Unlike the sampler variant, the returned height excludes margins.
     */
    private int measureButtonSwitchLayoutAndGiveHeight() {
        //Get margin from layout
        MarginLayoutParams params = (MarginLayoutParams) this.mBtnSwitcherLayout.getLayoutParams();
        this.mBtnSwitcherLayout.measure(MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY));
        return mBtnSwitcherLayout.getMeasuredHeight();
    }

    private int measureButtonSamplerViewAndGiveHeight() {
        //Get margin from layout
        MarginLayoutParams params = (MarginLayoutParams) this.mBtnSampler.getLayoutParams();
        this.mBtnSampler.measure(MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY));
        // Margins are included in the returned value because onMeasure subtracts it straight from
        // the vumeter's space.
        return params.height + params.topMargin + params.bottomMargin;
    }

    private void measureVumeter(int availableHeight) {

        LayoutParams vuLayoutParams = (LayoutParams) mVumeterPhoneView.getLayoutParams();
        final int measuredWidth = vuLayoutParams.width;
        // The vumeter's own vertical margins come out of the space it is given; its width is the
        // fixed layout width.
        final int measuredHeight = availableHeight - vuLayoutParams.topMargin - vuLayoutParams.bottomMargin;

        mVumeterPhoneView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));

    }

    private void measureCrossfader(int width, int height) {
        MarginLayoutParams marginLayoutParams = (MarginLayoutParams) mCrossfaderView.getLayoutParams();
        // For example, 0.3 × 1280 = 384 with 10 px side margins gives 364 px.
        final int measuredWidth = width - marginLayoutParams.leftMargin - marginLayoutParams.rightMargin;
        final int measuredHeight = height - marginLayoutParams.topMargin - marginLayoutParams.bottomMargin;
        mCrossfaderView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));

        // The automix label takes exactly the crossfader's inner size, so both can be placed in
        // the same rectangle.
        measureChildWitchExactSize(mAutomixLabel, measuredWidth, measuredHeight);
    }

    private void measureChildWitchExactSize(View child, int width, int height) {
        // Returning early on a null child lets optional views, such as the tablet-only mixer, go
        // through the same path.
        if (child == null) {
            return;
        }
        final int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        final int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        child.measure(widthSpec, heightSpec);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Child i is drawn i-th, which is the same as the default drawing order.
        return i;
    }


}
