/*
 * A square jog-wheel view that draws one of three cover-style drawables and adds a dots image
 * while the deck's media slot is empty. The "jog_covers_mode" preference chooses the drawable, and
 * the base class supplies its disc rotation and pitch position. Jog-mode changes toggle the
 * arrows, pitch mode and bend info on the drawable. Play state and bend values that arrive off the
 * main thread are posted to it before the drawable is touched. Media-load callbacks for this
 * player swap the cover artwork. The drawable only exists after setPlayerIdx has run, and layout,
 * drawing and mode changes all dereference it.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.widgets.AbstractJogWheel;
import com.evlevan.crossdj.drawable.AbstractJogDrawable;
import com.evlevan.crossdj.drawable.FullCoverJogDrawable;
import com.evlevan.crossdj.drawable.MonoChromaticJogDrawable;
import com.evlevan.crossdj.drawable.SmallCoverJogDrawable;

public final class JogWheel extends AbstractJogWheel {

    /**
     * The preference stores these modes as numeric strings, which are parsed before the switch in
     * manageJogCoversMode.
     */
    private static final int FULL_COVER_MODE = 0;
    private static final int SMALL_COVER_MODE = 1;
    private static final int MONOCHROMATIC_COVER_MODE = 2;
    /**
     * Current cover drawable; it is replaced only when the preferred mode's class differs from the
     * current one.
     */
    private AbstractJogDrawable mJogDrawable;
    private BitmapDrawable dotsDrawable;
    private boolean mIsPlaying = false;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the view; it is used to
     * move calls onto the GUI thread.
     */
    private Handler mGuiHandler = new Handler();
    /**
     * Last artwork path applied; it is kept so a newly created drawable can show the same cover.
     */
    private String mArtworkPath;


    public JogWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotsDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.dots_evlevan);
        notifyTouchOnEmptyDeck = true;
        managePitch = true;
        manageBend = true;
        displayTempo = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching drops scratch listeners and the preference registration, so later preference
        // changes no longer reach this view.
        jogScratchListeners.clear();
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
        unRegisterNativeListeners();
    }

    public JogWheel(Context context) {
        this(context, null);
    }

    @Override
    public void setPlayerIdx(int playerIdx) {
        super.setPlayerIdx(playerIdx);
        // The default "0" selects full cover mode; a stored value that is not numeric makes
        // parseInt throw.
        manageJogCoversMode(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("jog_covers_mode", "0")));
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Claiming mJogDrawable lets its invalidate and scheduling calls through to this view.
        return mJogDrawable == who || super.verifyDrawable(who);
    }

    @Override
    protected void onJogModeChanged(JOG_MODE mode, JOG_MODE oldMode) {
        super.onJogModeChanged(mode, oldMode);
        // In Edit mode every arrow and the bend info are shown, with pitch mode off.
        if (mode == JOG_MODE.Edit) {
            mJogDrawable.showHideBendArrows(true);
            mJogDrawable.showHidePitchArrow(true);
            mJogDrawable.setPitchMode(false);
            mJogDrawable.showHideBendInfos(true);
        } else if (mode == JOG_MODE.Bend) {
            mJogDrawable.showHideBendArrows(true);
            mJogDrawable.showHidePitchArrow(false);
            mJogDrawable.setPitchMode(false);
            mJogDrawable.showHideBendInfos(true);
        } else if (mode == JOG_MODE.Pitch) {
            mJogDrawable.showHidePitchArrow(true);
            // In Pitch mode the bend arrows follow play state, so they appear only while the deck
            // is playing.
            mJogDrawable.showHideBendArrows(mIsPlaying);
            mJogDrawable.setPitchMode(true);
            mJogDrawable.showHideBendInfos(false);
        } else {
            mJogDrawable.showHideBendArrows(mIsPlaying);
            mJogDrawable.showHidePitchArrow(false);
            mJogDrawable.setPitchMode(false);
            mJogDrawable.showHideBendInfos(false);
        }
    }

    public void setPlaying(boolean playing) {
        mIsPlaying = playing;
        // manageBendArrows changes the drawable, so callers on other threads are posted to the GUI
        // handler.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            manageBendArrows();
        } else {
            mGuiHandler.post(new Runnable() {
                @Override
                public void run() {
                    manageBendArrows();
                }
            });
        }
    }

    /**
     * Keeps the current drawable when it already has the requested class. Otherwise it detaches
     * the old drawable's callback, carries its bounds over and reattaches the new one, so the swap
     * keeps its size before the next layout.
     */
    private void manageJogCoversMode(int mode) {
        Rect bounds = new Rect();
        switch (mode) {
            case FULL_COVER_MODE:
                if (mJogDrawable instanceof FullCoverJogDrawable) {
                    return;
                }
                if (mJogDrawable != null) {
                    mJogDrawable.setCallback(null);
                    bounds = mJogDrawable.getBounds();
                }
                mJogDrawable = new FullCoverJogDrawable(getContext());
                break;
            case SMALL_COVER_MODE:
                if (mJogDrawable instanceof SmallCoverJogDrawable) {
                    return;
                }
                if (mJogDrawable != null) {
                    mJogDrawable.setCallback(null);
                    bounds = mJogDrawable.getBounds();
                }
                mJogDrawable = new SmallCoverJogDrawable(getContext());
                break;
            case MONOCHROMATIC_COVER_MODE:
                if (mJogDrawable instanceof MonoChromaticJogDrawable) {
                    return;
                }
                if (mJogDrawable != null) {
                    mJogDrawable.setCallback(null);
                    bounds = mJogDrawable.getBounds();
                }
                mJogDrawable = new MonoChromaticJogDrawable(getContext());
                break;
        }
        mJogDrawable.setCallback(this);
        mJogDrawable.setPlayerIdx(PlayerIdx);
        mJogDrawable.setBounds(bounds);
        // The cover is applied only when this deck has media loaded; an empty deck shows the dots
        // instead.
        if (MixSession.getDjMixInstance() != null && !MixSession.getDjMixInstance().mediaLoader().isEmpty(PlayerIdx)) {
            mJogDrawable.setCoverUri(mArtworkPath);
        }

    }

    /**
     * Bend arrows show while playing, or in Bend or Edit mode even when stopped.
     */
    private void manageBendArrows() {
        if (mIsPlaying) {
            mJogDrawable.showHideBendArrows(true);
        } else if (currentJogMode == JOG_MODE.Bend || currentJogMode == JOG_MODE.Edit) {
            mJogDrawable.showHideBendArrows(true);
        } else {
            mJogDrawable.showHideBendArrows(false);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures to a square of the smaller side, e.g. 600x400 gives 400x400, whatever the spec
        // modes are.
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        int minSize = Math.min(widthSize, heightSize);
        setMeasuredDimension(minSize, minSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if ((w > 0) && (h > 0)) {
            // Example: w=400, h=300 gives size 300, origin 150, radiusCircleWithin 54, xOffset 50,
            // yOffset 0.
            size = Math.min(w, h);
            // The shift halves the size, placing the center at the middle of the square.
            float origin = size >> 1;
            wheelCenter.set(origin, origin);
            radiusCircle = origin - getResources().getDimension(R.dimen.jog_border_width);
            radiusCircleWithin = origin * 0.36f;
            // These offsets center the square inside a non-square view; onDraw translates by the
            // same amounts.
            xOffset = (w - size) / 2;
            yOffset = (h - size) / 2;

            insideCircleBorderLeft = xOffset + wheelCenter.x - radiusCircleWithin;
            insideCircleBorderRight = xOffset + wheelCenter.x + radiusCircleWithin;
            insideCircleBorderUp = yOffset + wheelCenter.y - radiusCircleWithin;
        }
    }


    @Override
    protected void onLayout(boolean changed, int layout_left, int layout_top, int layout_right, int layout_bottom) {
        super.onLayout(changed, layout_left, layout_top, layout_right, layout_bottom);

        // Bounds are in the translated square's coordinates, starting at 0,0.
        mJogDrawable.setBounds(0, 0, size, size);

        // The dots sit in a square of side radiusCircleWithin around the center, e.g. radius 54
        // gives 27 on each side.
        int dotLeft = (int) (wheelCenter.x - radiusCircleWithin / 2f);
        int dotRight = (int) (wheelCenter.x + radiusCircleWithin / 2f);
        int dotTop = (int) (wheelCenter.y - radiusCircleWithin / 2f);
        int dotBottom = (int) (wheelCenter.y + radiusCircleWithin / 2f);


        dotsDrawable.setBounds(dotLeft, dotTop, dotRight, dotBottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(xOffset, yOffset);
        // Rotation and pitch are pushed just before drawing, so each frame uses the base class's
        // latest values.
        mJogDrawable.rotateJog(absoluteDiscRotation);
        mJogDrawable.setPitchPosition(pitchCirclePosition);
        mJogDrawable.draw(canvas);
        // Dots are drawn only when the deck's media slot is empty, the opposite condition from
        // setting a cover.
        if (MixSession.getDjMixInstance() != null && MixSession.getDjMixInstance().mediaLoader().isEmpty(PlayerIdx)) {
            dotsDrawable.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    protected void editPitchImageChange() {

    }

    @Override
    public void pitchBendListener(final float bendValue) {
        super.pitchBendListener(bendValue);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            pitchBendChanged(bendValue);
        } else {
            mGuiHandler.post(new Runnable() {
                @Override
                public void run() {
                    pitchBendChanged(bendValue);
                }
            });
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        if (TextUtils.equals(key, "jog_covers_mode")) {
            manageJogCoversMode(Integer.parseInt(sharedPreferences.getString(key, "0")));
        }
    }

    private void pitchBendChanged(float value) {
        // Only the sign matters: 0.3 becomes 1, -0.02 becomes -1, and 0 clears the effect.
        if (value > 0) {
            mJogDrawable.setBendEffect(1f);
        } else if (value < 0) {
            mJogDrawable.setBendEffect(-1f);
        } else {
            mJogDrawable.setBendEffect(0);
        }
    }

    @Override
    public void onAnalyisFinished(int playerIdx) {

    }

    @Override
    public void onMediaLoading(int playerIdx, MediaInfo mediaInfo) {

    }

    @Override
    public void onMediaLoaded(int playerIdx, MediaInfo mediaInfo, boolean success) {
        // Callbacks for other decks are ignored.
        if (playerIdx != this.PlayerIdx) return;
        String artworkPath = (mediaInfo != null) ? mediaInfo.artworkPath : null;
        // A null mediaInfo counts as a null path, and the drawable is touched only when the path
        // actually changes.
        if (!TextUtils.equals(artworkPath, this.mArtworkPath)) {
            this.mArtworkPath = artworkPath;
            mJogDrawable.setCoverUri(mArtworkPath);
        }
    }


    @Override
    public void invalidateDrawable(Drawable drawable) {
        // The jog drawable fills the view, so any change repaints the whole view.
        if (drawable == mJogDrawable) {
            invalidate();
        } else {
            super.invalidateDrawable(drawable);
        }
    }

}
