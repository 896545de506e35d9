/*
 * Draws two concentric progress rings, one per player, showing how far each deck has advanced
 * through a cycle of mNumBeatsRepresented beats counted from its master downbeat. Both rings turn
 * white when their angles are close. The audio engine pushes BPM, position and downbeat values
 * into the public listener methods. Each stores its value and recomputes that player's angle,
 * which setProgress or setSecondaryProgress stores before requesting a redraw from whatever thread
 * called. Engine listeners are dropped when the mix session announces a mode change and attached
 * again once it has changed; attaching to and detaching from a window registers the view for those
 * announcements.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.ThemeUtils;

public class SyncMeter extends View implements MixSession.ModeListener {

    /**
     * Callback carrying a new sync meter size in pixels.
     */
    public interface onSyncMeterSizeChangeListener {
        void onSyncMeterSizeChanged(int size);
    }

    private Paint mProgressPainter = new Paint();
    private Paint mSecondaryProgressPainter = new Paint();
    private Paint mBackgroundPainter = new Paint();

	/**
	 * Scales and centres the beat-matcher pictogram. It is rebuilt in onSizeChanged and is null
	 * until the first size change, which drawPicto tolerates.
	 */
	private Matrix pictoWaveMatrix;
    /**
     * Ring angles in degrees for player 0 and player 1. They are written by the setters, possibly
     * from listener threads, and read by the synchronized onDraw.
     */
    private float mProgress = 0.0f;
    private float mSecondaryProgress = 0f;
    private boolean mIndeterminate = false;

    private double mMasterDownBeatA = 0.0d;
    private double mMasterDownBeatB = 0.0d;
    private double mCurrentBpmA = 0.0d;
    private double mCurrentBpmB = 0.0d;
    private double mCurrentPositionA = 0.0d;
    private double mCurrentPositionB = 0.0d;
    /**
     * Length of the cycle that one full ring shows, in beats; it is also passed to the engine as
     * the sync mode.
     */
    private int mNumBeatsRepresented = 4;
    private int mCircleSize;
    private int mMarginBetweenCircle;

    /**
     * Half and a quarter of the usable height. onSizeChanged sets them before
     * calculateCircleBounds reads them.
     */
    private int halfHeight, quarterHeight;

    private RectF circleBounds = new RectF();
    private RectF secondCircleBounds = new RectF();
    private boolean isBeatmatcherMode = false;
    private boolean mDemoMode = false;
    private int colorBtn = Color.BLACK;

    private Drawable pictoWave = getResources().getDrawable(R.drawable.picto_beatmatcher);

    public SyncMeter(Context context) {
        this(context, null);
    }

    public SyncMeter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public SyncMeter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mCircleSize = context.getResources().getDimensionPixelSize(R.dimen.syncCircleSize);
        mMarginBetweenCircle = context.getResources().getDimensionPixelSize(R.dimen
				.syncMarginBetweenCircle);
        setupPainters();
    }

    private void setupPainters() {
        mProgressPainter.setColor(ThemeUtils.getPlayerColor(0));
        mProgressPainter.setStyle(Paint.Style.STROKE);
        mProgressPainter.setAntiAlias(true);
        mSecondaryProgressPainter.setColor(ThemeUtils.getPlayerColor(1));
        mSecondaryProgressPainter.setStyle(Paint.Style.STROKE);
        mSecondaryProgressPainter.setAntiAlias(true);

        // The stroke width equals the ring thickness that calculateCircleBounds insets by, so a
        // change to mCircleSize must update both, as setSyncMeterForBeatMatcher does.
        mProgressPainter.setStrokeWidth(mCircleSize);
        mSecondaryProgressPainter.setStrokeWidth(mCircleSize);

        mBackgroundPainter.setColor(Color.BLACK);
        mBackgroundPainter.setStyle(Paint.Style.FILL);
        mBackgroundPainter.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, h, oldh, oldh);

        int spaceToManageHeight = h - getPaddingTop() - getPaddingBottom();

        halfHeight = spaceToManageHeight >> 1;


        quarterHeight = spaceToManageHeight >> 2;

        calculateCircleBounds(spaceToManageHeight);
		// Space left after six margins and four ring widths, capped at 30% of the height. For
		// example, 200 usable px with 4 px margins and 10 px rings leaves 136, which is capped to
		// 60.
		float spaceForPicto = spaceToManageHeight - mMarginBetweenCircle*6 - mCircleSize*4;
		float maxPictoSize = spaceToManageHeight * 0.3f;
		spaceForPicto = spaceForPicto < maxPictoSize ? spaceForPicto : maxPictoSize;
		pictoWaveMatrix = generatePictoMatrix(spaceToManageHeight, spaceForPicto, pictoWave);
    }

    public void setDemoMode(boolean hasSoundAndDataToPlay) {
        if (hasSoundAndDataToPlay == mDemoMode) {
            return;
        }
        mDemoMode = hasSoundAndDataToPlay;
        invalidate();
    }

    private void computeSyncMeterProgress(int playerId) {
        double masterDownBeat;
        double playerCurrentPosition;
        double playerBpm;
        if (playerId == 0) {
			masterDownBeat = mMasterDownBeatA;
			playerCurrentPosition = mCurrentPositionA;
            playerBpm = mCurrentBpmA;
        } else {
			masterDownBeat = mMasterDownBeatB;
			playerCurrentPosition = mCurrentPositionB;
            playerBpm = mCurrentBpmB;
        }

        final int divider = 60 * 1000;
        // Fraction of a cycle covered per millisecond: at 120 BPM over 4 beats this is 120 /
        // 240000 = 0.0005.
        float beatsPerMiliseconds = (float) playerBpm / (mNumBeatsRepresented * divider);

        if (isIndeterminate())
            return;

        // Continuing the example, 3000 ms past the downbeat gives 1.5 cycles; dropping the whole
        // part leaves 0.5, i.e. 180 degrees. A position before the downbeat gives a negative
        // fraction, because the int cast truncates toward zero.
        double positionFromDownBeat = playerCurrentPosition - masterDownBeat;
        double angleOrProgress = positionFromDownBeat * beatsPerMiliseconds;
        int loop = (int) angleOrProgress;
        angleOrProgress -= loop;
        if (playerId == 0) {
            setProgress((float) angleOrProgress * 360);
        } else {
            setSecondaryProgress((float) angleOrProgress * 360);
        }
    }

	private Matrix generatePictoMatrix(int size, float sizePicto, Drawable picto) {
		// The drawable's bounds are set to its intrinsic size, so the matrix alone scales and
		// places it.
		int ph = picto.getIntrinsicHeight();
		int pw = picto.getIntrinsicWidth();

		picto.setBounds(new Rect(0, 0, pw, ph));

		final Matrix m = new Matrix();

		float scale;
		// Applies a uniform scale that fits sizePicto in both directions, then centres the result
		// in a size-by-size square rounded to whole pixels. A 100x50 picto with sizePicto 60 and
		// size 200 scales by 0.6 to 60x30 and moves to (70, 86).
		scale = Math.min(sizePicto / (float) pw, sizePicto / (float) ph);
		m.setScale(scale, scale);
		m.postTranslate((int) (((size - pw * scale) * 0.5f) + 0.5f), (int) (((size - ph * scale)
				* 0.5f) + 0.5f));

		return m;
	}

    private void calculateCircleBounds(int spaceToManageHeight) {
        // The stroke is centred on these rectangles. The outer ring sits one margin in from the
        // edge, and the inner ring a further margin plus one ring width in. In beat-matcher mode
        // the outer square spans the middle half horizontally and the top half vertically.
        if (isBeatmatcherMode){
            circleBounds.set(mMarginBetweenCircle + quarterHeight, mMarginBetweenCircle,
							(quarterHeight * 3) - mMarginBetweenCircle, halfHeight - mMarginBetweenCircle);
            secondCircleBounds.set((mMarginBetweenCircle * 2) + mCircleSize + quarterHeight,
							(mMarginBetweenCircle * 2) + mCircleSize, (quarterHeight * 3) - ((mMarginBetweenCircle * 2) + mCircleSize),
							halfHeight - ((mMarginBetweenCircle * 2) + mCircleSize));
        } else {
			circleBounds.set(mMarginBetweenCircle, mMarginBetweenCircle, spaceToManageHeight -
							mMarginBetweenCircle, spaceToManageHeight - mMarginBetweenCircle);
            secondCircleBounds.set((mMarginBetweenCircle * 2) + mCircleSize, (mMarginBetweenCircle
							* 2) + mCircleSize,
							spaceToManageHeight - ((mMarginBetweenCircle * 2) + mCircleSize),
							spaceToManageHeight - ((mMarginBetweenCircle * 2) + mCircleSize));
        }
    }

	public void setSyncMeterForBeatMatcher(boolean isVisibleMode) {
		// Repeated calls with the same mode do nothing.
		if (isBeatmatcherMode == isVisibleMode) {
			return;
		}
		isBeatmatcherMode = isVisibleMode;
        if (isVisibleMode){
            mMarginBetweenCircle = getResources().getDimensionPixelSize(R.dimen
				.syncSmallMarginBetweenCircle);
            mCircleSize = getResources().getDimensionPixelSize(R.dimen.syncCircleSize);
        } else {
            mMarginBetweenCircle = getResources().getDimensionPixelSize(R.dimen
				.syncMarginBetweenCircle);
            mCircleSize = getResources().getDimensionPixelSize(R.dimen.syncCircleSize);
        }
        mProgressPainter.setStrokeWidth(mCircleSize);
        mSecondaryProgressPainter.setStrokeWidth(mCircleSize);

        // Before the first layout the height is zero; the bounds are then computed later in
        // onSizeChanged instead.
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (h > 0) {
            calculateCircleBounds(h);
        }
	}

    /**
     * Set the progress to a specific value
     */
    public synchronized void setProgress(float progress) {
        // Indeterminate mode freezes the angle, and an unchanged value skips the redraw.
        if (mIndeterminate || mProgress == progress) {
            return;
        }

        if (mProgress >= 360) {
            mProgress = 0;
        }

        mProgress = progress;

        invalidateOnUIThread();
    }

    public synchronized void setSecondaryProgress(float secondatryProgress) {
        if (mIndeterminate || mSecondaryProgress == secondatryProgress) {
            return;
        }

        if (mSecondaryProgress >= 360) {
            mSecondaryProgress = 0;
        }

        mSecondaryProgress = secondatryProgress;

        invalidateOnUIThread();
    }

    /**
     * Indicate whether this progress bar is in indeterminate mode.
     *
     * @param indeterminate
     */
    public void setIndeterminate(boolean indeterminate) {
        mIndeterminate = indeterminate;
    }

    /**
     * Check if this progress is in indeterminate mode.
     *
     * @return true if in indeterminate mode
     */
    public boolean isIndeterminate() {
        return mIndeterminate;
    }

    private void invalidateOnUIThread() {
        // The progress setters run on whatever thread the engine listeners use, so away from the
        // main thread the redraw is posted instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        invalidateOnUIThread();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        final Context ctx = getContext();
        final Resources r = ctx.getResources();
        final DisplayMetrics metrics = r.getDisplayMetrics();
        final float dp = metrics.density;
        // Every branch calls restore before leaving, balancing this save.
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());

        // Pressed and selected states change the inner fill colour, which only the full-circle and
        // demo drawings use.
        if (isPressed()) {
            colorBtn = 0xFF666666;
        } else if (isSelected()) {
            colorBtn = 0xFF333333;
        } else {
            colorBtn = 0xFF000000;
        }

        // Demo mode shows both rings as fixed white half circles, whatever the progress.
        if (mDemoMode) {
            mProgressPainter.setColor(Color.WHITE);
            mSecondaryProgressPainter.setColor(Color.WHITE);
            mBackgroundPainter.setColor(Color.BLACK);
            canvas.drawCircle(halfHeight, halfHeight, halfHeight, mBackgroundPainter);
            mBackgroundPainter.setColor(colorBtn);
            // The inner fill radius subtracts the inner ring's left inset, which keeps the fill
            // inside the rings.
            canvas.drawCircle(halfHeight, halfHeight, halfHeight - secondCircleBounds.left, mBackgroundPainter);

            // A start angle of -90 is twelve o'clock, shifted back by dp degrees.
            canvas.drawArc(circleBounds, -90 - dp, 180, false, mProgressPainter);
            canvas.drawArc(secondCircleBounds, -90 - dp, 180, false, mSecondaryProgressPainter);
            canvas.restore();
            return;
        }
        // Threshold in degrees, scaled by density: at density 2.0, rings within 10 degrees of each
        // other both draw white.
        float sync = 5 * dp;
        ///
        // IF PROGRESS DIFFERENT THEN USE THE RIGHT COLOR ELSE USE WHITE
        ///
        float diffProgress = Math.abs(mProgress - mSecondaryProgress);
        if (diffProgress < sync) {
            mProgressPainter.setColor(Color.WHITE);
            mSecondaryProgressPainter.setColor(Color.WHITE);
        }
        else {
            mProgressPainter.setColor(ThemeUtils.getPlayerColor(0));
            mSecondaryProgressPainter.setColor(ThemeUtils.getPlayerColor(1));
        }

        ///
        // IF BEAT MATCHER IS ENABLE THEN DO SPLIT DISPLAY
        ///
        if (isBeatmatcherMode) {
            // The split display draws one black disc centred in the top half, with a radius of a
            // quarter of the height, and does not draw the pictogram.
            mBackgroundPainter.setColor(Color.BLACK);
            canvas.drawCircle(halfHeight, quarterHeight, quarterHeight - dp, mBackgroundPainter);

            canvas.drawArc(circleBounds, (-90 - dp), mProgress, false, mProgressPainter);
            canvas.drawArc(secondCircleBounds, (-90 - dp), mSecondaryProgress, false, mSecondaryProgressPainter);
            canvas.restore();
        }
        else {
            mBackgroundPainter.setColor(Color.BLACK);
            canvas.drawCircle(halfHeight, halfHeight, halfHeight, mBackgroundPainter);
            mBackgroundPainter.setColor(colorBtn);
            canvas.drawCircle(halfHeight, halfHeight, halfHeight - secondCircleBounds.left, mBackgroundPainter);

            canvas.drawArc(circleBounds, -90 - dp, mProgress, false, mProgressPainter);
            canvas.drawArc(secondCircleBounds, -90 - dp, mSecondaryProgress, false, mSecondaryProgressPainter);
			drawPicto(canvas, pictoWaveMatrix, pictoWave);
            canvas.restore();
        }
    }

	private void drawPicto(Canvas canvas, Matrix matrix, Drawable picto) {
		canvas.save();
		// The matrix is null before the first onSizeChanged; the picto then draws untransformed.
		if (matrix != null) {
			canvas.concat(matrix);
		}
		picto.draw(canvas);
		canvas.restore();
	}

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MixSession.registerModeListener(SyncMeter.this);
    }

    @Override
    protected void onDetachedFromWindow() {
        MixSession.unRegisterModeListener(this);
        super.onDetachedFromWindow();
    }

    /*
     * Native Listeners
     */

    public void bpmListenerA(double bpmA) {
        mCurrentBpmA = bpmA;
        computeSyncMeterProgress(0);
    }

    public void bpmListenerB(double bpmB) {
        mCurrentBpmB = bpmB;
        computeSyncMeterProgress(1);
    }

    public void positionListenerA(double positionA) {
        mCurrentPositionA = positionA;
        computeSyncMeterProgress(0);
    }

    public void positionListenerB(double positionB) {
        mCurrentPositionB = positionB;
        computeSyncMeterProgress(1);
    }

    public void masterBeatListenerA(double newDownBeat) {
        mMasterDownBeatA = newDownBeat;
        computeSyncMeterProgress(0);
    }

    public void masterBeatListenerB(double newDownBeat) {
        mMasterDownBeatB = newDownBeat;
        computeSyncMeterProgress(1);
    }

    /**
     * Recomputes both rings, since the cycle length is shared.
     */
    public void setNumBeats(int numBeats) {
        mNumBeatsRepresented = numBeats;
        computeSyncMeterProgress(0);
        computeSyncMeterProgress(1);
    }

    private void registerNativeListeners() {
		// Each player (0 and 1) gets three listeners: master downbeat, position and beat-grid BPM.
		// The strings here match the public listener method names, so renaming one of those
		// methods requires changing its string.
		MixSession.getDjMixInstance().player().registerListener(0,
				IMixPlayer.ListenableParam.MASTERDOWNBEAT, "masterBeatListenerA", SyncMeter.this);
		MixSession.getDjMixInstance().player().registerListener(1,
				IMixPlayer.ListenableParam.MASTERDOWNBEAT, "masterBeatListenerB", SyncMeter.this);
		MixSession.getDjMixInstance().player().registerListener(0,
				IMixPlayer.ListenableParam.POSITION, "positionListenerA", SyncMeter.this);
		MixSession.getDjMixInstance().player().registerListener(1,
				IMixPlayer.ListenableParam.POSITION, "positionListenerB", SyncMeter.this);
		MixSession.getDjMixInstance().player().registerListener(0,
				IMixPlayer.ListenableParam.BEATGRID_BPM, "bpmListenerA", SyncMeter.this);
		MixSession.getDjMixInstance().player().registerListener(1,
				IMixPlayer.ListenableParam.BEATGRID_BPM, "bpmListenerB", SyncMeter.this);
    }

    private void unregisterNativeListeners() {
        MixSession.getDjMixInstance().player().unRegisterListener(0, SyncMeter.this);
        MixSession.getDjMixInstance().player().unRegisterListener(1, SyncMeter.this);
    }

    @Override
    public void modeWillChange() {
        // Listeners are removed before the mode switch and registered again afterwards in
        // modeHasChanged.
        unregisterNativeListeners();
    }

    @Override
    public void modeHasChanged() {
        registerNativeListeners();

        // After re-registration the engine receives the current cycle length in beats as its sync
        // mode.
        MixSession.getDjMixInstance().engine().setSyncMode(mNumBeatsRepresented);
    }
}
