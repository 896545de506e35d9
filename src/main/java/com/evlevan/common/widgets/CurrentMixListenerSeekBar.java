/*
 * Keeps a SeekBar in step with the current DJ mix and lets the user scrub through the mix to pick
 * a track. While attached to a window it listens to MixSession mode changes, and around each
 * change it drops and re-adds itself as a listener on AbstractCurrentMix. Mix updates set the
 * bar's max to the mix length in milliseconds and move the thumb with elapsed time. During a drag,
 * each progress value is mapped to the track whose start offset covers it, and the listener is
 * told when that track changes. On release, the queue jumps to the last chosen track and starts
 * playing.
 */
package com.evlevan.common.widgets;

import android.content.Context;
import android.support.annotation.MainThread;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.AbstractCurrentMix;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.media.MixInfo;

import java.util.ArrayList;

public class CurrentMixListenerSeekBar extends SeekBar implements MixSession.ModeListener, AbstractCurrentMix.MixListener {

    public interface MixSeekPositionListener {
        void onMixPositionChanged(MixInfo.PositionInfo info);

        void onStopTouchControl(SeekBar seekBar);

        void onStartTouchControl(SeekBar seekBar);
    }

    protected MixSeekPositionListener mMixPositionListener;
    /**
     * Index of the track picked in the current drag, or -1 when none; reset on release and
     * whenever the mix changes.
     */
    private int mLastTrackIndex = -1;
    private MixInfo mCurrentMixInfo;
    /**
     * True while the thumb is held, so elapsedTimeChanged stops moving it.
     */
    private boolean mUserTouch = false;

    protected InternalSeekBarChangeListener mOnSeekBarChangeListener =
            new InternalSeekBarChangeListener();

    private class InternalSeekBarChangeListener implements OnSeekBarChangeListener {
        /**
         * Reset to -1 on each touch start so the first drag value is never skipped as a repeat.
         */
        int lastProgressSent = -1;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mUserTouch = false;
            if (mMixPositionListener != null)
                mMixPositionListener.onStopTouchControl(seekBar);
            // A tap with no track change leaves the index at -1, so the queue is not touched.
            if (mLastTrackIndex >= 0) {
                MediaQueue.getInstance().changeQueuePositonAndStart(mLastTrackIndex);
            }
            mLastTrackIndex = -1;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            lastProgressSent = -1;
            mUserTouch = true;
            if (mMixPositionListener != null)
                mMixPositionListener.onStartTouchControl(seekBar);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (mCurrentMixInfo == null)
                return;
            if (fromUser && progress != lastProgressSent && mMixPositionListener != null) {
                final ArrayList<MixInfo.PositionInfo> positionInfos = mCurrentMixInfo.positionInfos;
                final int count = mCurrentMixInfo.positionInfos.size();

                // Estimate the track proportionally, then walk to the last track starting at or before the progress
                final int index = (int) ((float) progress / getMax() * (count - 1));
                // The guess may land on either side of the right track. With max 600000, five
                // tracks and progress 250000, index is (int)(250000/600000*4) = 1.
                final MixInfo.PositionInfo first = positionInfos.get(index);
                double nextPositionMs = first.positionOffsetMs;
                int nextIndex = index;
                // Branch on whether the guessed track starts after the progress (walk back) or at
                // or before it (walk forward).
                if (progress < nextPositionMs) {
                    do {
                        int prevIndex = nextIndex - 1;
                        if (prevIndex >= 0) {
                            final MixInfo.PositionInfo prev = positionInfos.get(prevIndex);
                            double prevPositionMs = prev.positionOffsetMs;

                            // Step back to the previous track, continuing only while it still
                            // starts after the progress. The walk stops at the first track that
                            // starts at or before it, or at index 0.
                            nextIndex--;
                            if (prevPositionMs <= progress) {
                                break;
                            }
                        } else {
                            break;
                        }
                    } while (true);
                } else {
                    // Move ahead while the next track still starts at or before the progress. With
                    // offsets 0, 120000, 240000, 360000, 480000 and progress 250000 this stops at
                    // index 2, since 360000 is past it.
                    do {
                        int prevIndex = nextIndex + 1;
                        if (prevIndex < count) {
                            final MixInfo.PositionInfo prev = positionInfos.get(prevIndex);
                            double prevPositionMs = prev.positionOffsetMs;

                            if (prevPositionMs <= progress) {
                                nextIndex++;
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    } while (true);
                }

                // Same track as last time, so no callback; this also returns before
                // lastProgressSent and progressChangedFromUser are updated.
                if (mLastTrackIndex == nextIndex) {
                    return;
                }
                mLastTrackIndex = nextIndex;
                mMixPositionListener.onMixPositionChanged(positionInfos.get(mLastTrackIndex));
            }
            lastProgressSent = progress;
            progressChangedFromUser(progress);
        }
    }

    public CurrentMixListenerSeekBar(Context context) {
        this(context, null);
    }

    public CurrentMixListenerSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CurrentMixListenerSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Installs the internal listener so drag events reach the track-mapping logic.
        setOnSeekBarChangeListener(mOnSeekBarChangeListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Mode listening only while attached, so a detached bar gets no mix updates.
        MixSession.registerModeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MixSession.unRegisterModeListener(this);
    }

    public void progressChangedFromUser(int progress) {
        if (mCurrentMixInfo == null)
            return;
    }

    @Override
    public void modeWillChange() {
        // Drops the mix listener before the mode switch, and modeHasChanged adds it back
        // afterwards.
        AbstractCurrentMix.getInstance(getContext()).unRegisterCurrentMixListener(this);
    }

    @Override
    public void modeHasChanged() {
        AbstractCurrentMix.getInstance(getContext()).registerCurrentMixListener(this, true);
    }

    @Override
    @MainThread
    public void onCurrentMixChanged(MixInfo mixInfo) {
        mCurrentMixInfo = mixInfo;
        // A new or cleared mix voids any track chosen in a drag.
        mLastTrackIndex = -1;
        if (mixInfo == null)
            return;
        // Max is the mix length in ms, so progress values compare directly with each track's
        // positionOffsetMs.
        setMax((int) (mixInfo.totalDurationMs));
    }

    public void setMixPositionListener(MixSeekPositionListener mixPositionListener) {
        mMixPositionListener = mixPositionListener;

    }

    @Override
    @MainThread
    public void elapsedTimeChanged(long elapsedTimeMs) {

        // Elapsed ms becomes progress directly because max is also in ms.
        final int progress = (int) elapsedTimeMs;

        if (progress == getProgress())
            return;
        // Playback updates are ignored during a drag so the thumb stays under the user's finger.
        if (!mUserTouch) {
            setProgress(progress);
        }
    }
}
