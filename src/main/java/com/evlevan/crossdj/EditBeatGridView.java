/*
 * Beat-grid editing panel for one player; each button sends beat-grid parameters to the MixSession
 * player for mPlayerIdx. setPlayerIdx must run after the child buttons exist, because it finds
 * them by id. Pressing a move or stretch button sends one step at once and starts an
 * IncreaseRatioRunnable that repeats the step on mainHandler, speeding up while the button is
 * held. Releasing clears the pending repeats and sends BEATGRID_END_EDITING. The isButtonPressed
 * flag, shared by touch handling and the runnable, lets only one button act at a time and ends the
 * repeat loop.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.widgets.CrossButton;

public class EditBeatGridView extends RelativeLayout implements View.OnTouchListener {
    private int mPlayerIdx;
    /**
     * Created without a Looper argument, so it posts to the thread that constructed the view.
     */
    Handler mainHandler = new Handler();
    private boolean isButtonPressed = false;

    public EditBeatGridView(Context context) {
        this(context, null);
    }

    public EditBeatGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditBeatGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;
        // Wired to a click rather than a touch listener, so it sends a single master down-beat
        // call with no press-and-hold repeat.
        CrossButton setDownBeatBtn = (CrossButton) findViewById(R.id.setDownBeatBtn);
        setDownBeatBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MixSession.getDjMixInstance().player().setMasterDownBeat(mPlayerIdx);
            }
        });
        setDownBeatBtn.setPlayerIdx(mPlayerIdx);
        CrossButton shiftRightBeatGridBtn = (CrossButton) findViewById(R.id.shiftRightBeatgridBtn);
        shiftRightBeatGridBtn.setOnTouchListener(this);
        shiftRightBeatGridBtn.setPlayerIdx(mPlayerIdx);
        CrossButton shiftLeftBeatGridBtn = (CrossButton) findViewById(R.id.shiftLeftBeatgridBtn);
        shiftLeftBeatGridBtn.setOnTouchListener(this);
        shiftLeftBeatGridBtn.setPlayerIdx(mPlayerIdx);
        CrossButton narrowBeatGridBtn = (CrossButton) findViewById(R.id.narrowBeatgridBtn);
        narrowBeatGridBtn.setOnTouchListener(this);
        narrowBeatGridBtn.setPlayerIdx(mPlayerIdx);
        CrossButton enlargeBeatGridBtn = (CrossButton) findViewById(R.id.enlargeBeatgridBtn);
        enlargeBeatGridBtn.setOnTouchListener(this);
        enlargeBeatGridBtn.setPlayerIdx(mPlayerIdx);
        CrossButton doubleBpmBtn = (CrossButton) findViewById(R.id.doubleBpmBtn);
        doubleBpmBtn.setOnTouchListener(this);
        doubleBpmBtn.setPlayerIdx(mPlayerIdx);
        CrossButton halfBpmBtn = (CrossButton) findViewById(R.id.halfBpmBtn);
        halfBpmBtn.setOnTouchListener(this);
        halfBpmBtn.setPlayerIdx(mPlayerIdx);
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        // A press while another button is still held is consumed and ignored, so two repeat loops
        // never run at once.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (isButtonPressed) {
                return true;
            }
            isButtonPressed = true;
            v.setSelected(true);

            switch (v.getId()){
                case R.id.doubleBpmBtn:
                    // Doubling and halving are one-shot stretches by a factor, with no repeat.
                    MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH_BY_FACTOR, 2D);
                    break;
                case R.id.halfBpmBtn:
                    MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH_BY_FACTOR, 0.5D);
                    break;
                case R.id.shiftLeftBeatgridBtn:
                    MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_MOVE, -5D);
                    // The runnable posts itself when constructed, so creating it starts the
                    // repeats. Move steps use ratio 1, so each repeat moves by the same 5 while
                    // the delay shrinks 150, 120, 96, 76, 60, 48 ms and then stays at 48.
                    new IncreaseRatioRunnable(-5D, 1D, -5D, 150L, false);
                    break;
                case R.id.shiftRightBeatgridBtn:
                    MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_MOVE, 5D);
                    new IncreaseRatioRunnable(5D, 1D, 5D, 150L, false);
                    break;
                case R.id.narrowBeatgridBtn:
                    MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH, 0.02D);
                    // Stretch steps grow 10% per repeat from 0.02 and are capped at 0.5 from the
                    // 34th repeat; the delay falls 300, 240, 192, 153, 122, 97, 77, 61, 48 ms.
                    new IncreaseRatioRunnable(0.02D, 1.1D, 0.5D, 300L, true);
                    break;
                case R.id.enlargeBeatgridBtn:
                    MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH, -0.02D);
                    new IncreaseRatioRunnable(-0.02D, 1.1D, -0.5D, 300L, true);
                    break;
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Releasing ends the repeat loop, because pending repeats are removed and run() checks
            // this flag. BEATGRID_END_EDITING is then sent with -1.
            isButtonPressed = false;
            mainHandler.removeCallbacksAndMessages(null);
            v.setSelected(false);
            MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_END_EDITING, -1D);
        }
        // Every event is consumed, so the button keeps receiving the gesture through release.
        return true;
    }

    /**
     * Repeats one beat-grid step while isButtonPressed holds, growing the step by mRatio and
     * shortening the delay after each send.
     */
    private class IncreaseRatioRunnable implements Runnable {
        private double mMsIncrement;
        private final double mRatio;
        private final double mMaxIncrement;
        private long mDelayMs;
        private final boolean msStretch;
        public IncreaseRatioRunnable(double msIncrement, double ratio, double maxIncrement, long delayBeforeInc, boolean stretchByMs) {
            mMsIncrement = msIncrement;
            mRatio = ratio;
            mMaxIncrement = maxIncrement;
            mDelayMs = delayBeforeInc;
            msStretch = stretchByMs;
            mainHandler.postDelayed(this, mDelayMs);
        }
        @Override
        public void run() {
            if (isButtonPressed) {
                mMsIncrement *= mRatio;
                // Compares magnitudes so the cap also works for negative steps, e.g. -0.5 when
                // enlarging.
                if (Math.abs(mMsIncrement) >= Math.abs(mMaxIncrement))
                    mMsIncrement = mMaxIncrement;
                MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, msStretch ? IMixPlayer.Parameters.BEATGRID_STRETCH : IMixPlayer.Parameters.BEATGRID_MOVE, mMsIncrement);
                // Integer math cuts the delay to 80%, truncating, and stops shrinking once it is
                // 50 ms or less; e.g. 61 becomes 48 and then stays at 48.
                if (mDelayMs > 50L) {
                    mDelayMs *= 8L;
                    mDelayMs /= 10L;
                }
                // Reposted only while the flag is true, so a release ends the loop here.
                mainHandler.postDelayed(this, mDelayMs);
            }
        }
    }
}
