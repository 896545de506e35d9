/*
 * Turns touches on a square, circular ImageView into DJ deck commands and turns the drawn disc to
 * follow playback position. Decks 0 and 1 go through the MixSession player and media loader,
 * higher indexes through MediaQueue.currentMedia, and a negative index makes scratch routing do
 * nothing. Each touch event goes to the gesture detector first, where a double tap in the inner
 * circle resets pitch. A mode state machine in currentJogMode then chooses scratch, a pitch ring
 * turn or a horizontal bend. A 33 ms Timer thread shares a pitch acceleration value with the UI
 * thread under a lock on this view, and listener registration follows window attach and detach and
 * MixSession mode switches.
 */
package com.evlevan.common.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.CurrentMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import static com.evlevan.common.djmix.IMixPlayer.ListenableParam.PITCH;
import static com.evlevan.common.djmix.IMixPlayer.ListenableParam.PITCHBEND;
import static com.evlevan.common.djmix.IMixPlayer.ListenableParam.POSITION;
import static com.evlevan.common.djmix.IMixPlayer.Parameters.BEND;
import static com.evlevan.common.djmix.IMixPlayer.Parameters.PITCH_RANGE;
import static com.evlevan.common.djmix.IMixPlayer.Parameters.PITCH_VALUE;
import static com.evlevan.common.djmix.IMixPlayer.Parameters.SCRATCH_END;
import static com.evlevan.common.djmix.IMixPlayer.Parameters.SCRATCH_MOVE;
import static com.evlevan.common.djmix.IMixPlayer.Parameters.SCRATCH_START;

public abstract class AbstractJogWheel extends ImageView
        implements SharedPreferences.OnSharedPreferenceChangeListener, GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener, MixMediaLoader.Listener, MixSession.ModeListener, CurrentMedia.Listener {

    /**
     * Pitch progress per degree of finger travel before acceleration; 10 degrees at coefficient 1
     * moves lastProgress by 0.00004.
     */
    private static final double ANGLE_TO_PITCH_RATIO = 4e-6;

    /**
     * Static, so it applies to every wheel; one degree of scratch drag is worth this many
     * milliseconds of audio, and it also sets how fast the disc turns during playback.
     */
    private static double JOG_WHEEL_MS_PER_DEGREE = 8;
    /**
     * Derived from the per-degree value and must be recomputed with it, as setRotationSpeed does;
     * the default 8 gives 2880 ms per turn.
     */
    private static double JOG_WHEEL_MS_PER_FULL_REVOLUTION = JOG_WHEEL_MS_PER_DEGREE * 360;

    /**
     * When true, registerNativeListeners also subscribes pitchListener so pitchValueStr follows
     * the player.
     */
    protected boolean displayTempo = false;
    /**
     * Enables the inner-circle edit zone and the double-tap pitch reset, and makes modeHasChanged
     * set PITCH_RANGE to 1.0.
     */
    protected boolean managePitch = false;
    /**
     * When true, the pitch_bend preference is read on attach and pitchBendListener is registered;
     * otherwise bendMaxValue stays 0 and bends send 0.
     */
    protected boolean manageBend = false;

    /**
     * When true and the deck has no media, every touch is consumed and only a down inside
     * radiusCircle is reported to listeners.
     */
    protected boolean notifyTouchOnEmptyDeck = false;

    /**
     * While true, onTouch consumes every event without acting on it.
     */
    public boolean disableTouch = false;

    /**
     * -1 means no deck; 0 and 1 address the mix player, larger values the media queue.
     */
    protected int PlayerIdx = -1;
    protected int size;

    /**
     * Reused by calculateVinylZoneForTuto, so each call overwrites and returns the same Rect.
     */
    Rect vinylZone = new Rect();
    protected String pitchValueStr = "0.0%";

    /**
     * Centre in view coordinates without the offsets; touch math adds xOffset and yOffset to it.
     */
    protected final PointF wheelCenter = new PointF();

    /**
     * Disc angle in degrees derived from playback time in positionListener, within [0, 360) for
     * non-negative times.
     */
    protected float absoluteDiscRotation = 0;

    //---------------------------------------------------------------------------------------------------------
    //---------------------------------------Touch Management--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------------------

    private boolean mutePositionListener = false;

    /**
     * Shift between the drawn wheel and touch coordinates, subtracted from touch positions in hit
     * tests and angle computation.
     */
    protected int xOffset = 0;
    protected int yOffset = 0;

    //Touch management variables
    private PointF touchPosition = new PointF();

    /**
     * Where the pitch handle is drawn, recomputed on each Pitch-mode move.
     */
    protected PointF pitchCirclePosition = new PointF();

    /**
     * Horizontal limits of the inner zone; in Edit mode a move beyond either one switches to Bend.
     */
    protected float insideCircleBorderLeft = 0;
    protected float insideCircleBorderRight = 0;
    protected float insideCircleBorderUp = 0;

    /**
     * Inner radius bounds the edit and no-bend zone, outer radius the scratch zone and full bend;
     * the Bend formula divides by their difference, so the two must differ.
     */
    protected float radiusCircleWithin = 1;
    protected float radiusCircle = 1;

    /**
     * Pitch position in [0, 1] with 0.5 at centre; Pitch drags add to it and pitchListener
     * overwrites it from the player.
     */
    private double lastProgress = 0.5;
    /**
     * Largest bend magnitude, the pitch_bend preference divided by 100, so the default 4 gives
     * 0.04.
     */
    private double bendMaxValue = 0.0;

    /**
     * Degrees turned since the last timer tick; written on the UI thread and reset by the timer
     * task, hence the lock on this view.
     */
    private float accelerationAccu = 0;
    /**
     * Volatile because the timer thread writes it while the UI thread reads it without the lock.
     */
    private volatile float accelerationCoeff = 1;
    /**
     * Created anew each time Edit becomes Pitch and cancelled on release or detach.
     */
    private Timer accelerationTimer;
    /**
     * Finger angle of the previous event in degrees; set on scratch start and reused by Pitch and
     * Scratch moves.
     */
    private double lastRotation;

    /**
     * Drives the switch in onTouch; change it through onJogModeChanged.
     */
    protected JOG_MODE currentJogMode = JOG_MODE.None;

    /**
     * A set, so adding the same listener twice notifies it once; emptied on detach.
     */
    protected Set<JogScratchListener> jogScratchListeners = new HashSet<>();

    public AbstractJogWheel(Context context) {
        this(context, null);
    }

    /**
     * Long press is disabled so a held finger keeps reaching the touch listener as moves; the
     * detector is not built in editor preview mode.
     */
    public AbstractJogWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnTouchListener(touchListenner);

        if (!isInEditMode()) {
            mDetector = new GestureDetectorCompat(context, this);
            mDetector.setOnDoubleTapListener(this);
            mDetector.setIsLongpressEnabled(false);
        }
    }

    /**
     * Static, so it changes all wheels at once. Example: speed 10 gives 3600 ms per revolution,
     * and a 20 degree drag is worth 200 ms.
     */
    public static void setRotationSpeed(double speed) {
        AbstractJogWheel.JOG_WHEEL_MS_PER_DEGREE = speed;
        JOG_WHEEL_MS_PER_FULL_REVOLUTION = JOG_WHEEL_MS_PER_DEGREE * 360;
    }

    /**
     * Listeners are dropped in onDetachedFromWindow, so they must be added again after
     * reattaching.
     */
    public void addJogScratchListener(JogScratchListener listener) {
        this.jogScratchListeners.add(listener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Undoes onAttachedToWindow and stops any running acceleration timer along with its
        // thread.
        super.onDetachedFromWindow();
        jogScratchListeners.clear();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        settings.unregisterOnSharedPreferenceChangeListener(this);
        MixSession.unRegisterModeListener(this);
        if (accelerationTimer != null) {
            accelerationTimer.cancel();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The preference listener is registered only for bend-capable wheels, so only they get
        // live bendMaxValue updates.
        if (manageBend) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
            settings.registerOnSharedPreferenceChangeListener(this);
            bendMaxValue = settings.getInt("pitch_bend", 4) / 100.0;
        }
        MixSession.registerModeListener(this);
    }

    /**
     * Paired with modeHasChanged: before MixSession switches mode, detaches this view from the
     * source its PlayerIdx uses.
     */
    @Override
    public void modeWillChange() {
        if (PlayerIdx < 0 || MixSession.getInstance() == null) {
            return;
        }
        if (PlayerIdx <= 1) {
            this.unRegisterNativeListeners();
        } else
            MediaQueue.currentMedia.unRegisterListener(this);
    }

    /**
     * Re-subscribes to the player or the media queue after a switch; manual mode is expected to
     * use decks 0 and 1 only, and a higher index there is just logged.
     */
    @Override
    public void modeHasChanged() {
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
            if (PlayerIdx > 1) {
                Log.e("AbstractJogWheel", "PlayerIdx == 2 in Manual Mode !! Should never be!");
            }
        }

        if (PlayerIdx < 0 || MixSession.getInstance() == null) {
            return;
        }

        if (PlayerIdx <= 1) {
            this.registerNativeListeners();
            if (this.managePitch) {
                // Reapplied after every mode change while managePitch is set.
                MixSession.getInstance().player().setPlayerParameter(this.PlayerIdx, PITCH_RANGE, 1.0);
            }
        } else {
            MediaQueue.currentMedia.registerListener(this);
        }
    }

    protected void unRegisterNativeListeners() {
        // Does nothing when no session exists.
        if (MixSession.getInstance() == null) return;
        MixSession.getInstance().player().unRegisterListener(PlayerIdx, this);
        MixSession.getInstance().mediaLoader().unRegisterListener(this);
    }

    /**
     * Each string names the public method of this class meant to receive that parameter; unlike
     * unregistering, this needs a session to exist.
     */
    protected void registerNativeListeners() {
        MixSession.getInstance().player().registerListener(PlayerIdx, POSITION, "positionListener", this);
        MixSession.getInstance().mediaLoader().registerListener(this);
        if (displayTempo) {
            MixSession.getInstance().player().registerListener(PlayerIdx, PITCH, "pitchListener", this);
        }
        if (manageBend) {
            MixSession.getDjMixInstance().player().registerListener(PlayerIdx, PITCHBEND, "pitchBendListener", this);
        }
    }

    /**
     * start is true on scratch begin and false on release or cancel.
     */
    private void callJogScratchListeners(boolean start) {
        for (JogScratchListener listener : jogScratchListeners) {
            listener.onJogScratchEvent(start, PlayerIdx);
        }
    }

    /**
     * A negative index counts as empty, so with notifyTouchOnEmptyDeck an unassigned wheel ignores
     * touches.
     */
    private boolean isDeckEmpty() {
        if (PlayerIdx < 0) return true;
        if (PlayerIdx <= 1) {
            return MixSession.getInstance().mediaLoader().getMedia(PlayerIdx) == null;
        } else {
            return MediaQueue.currentMedia.getCurrentMedia() == null;
        }
    }

    /**
     * Decks 0 and 1 go to the player, higher indexes to the current queue media; a negative
     * PlayerIdx sends nothing.
     */
    private void doScratch(int playerIdx, IMixPlayer.Parameters param, double parameter, double time) {
        if (PlayerIdx < 0) return;
        if (PlayerIdx <= 1) {
            MixSession.getInstance().player().scratchEvent(PlayerIdx, param, parameter, time);
        } else {
            MediaQueue.currentMedia.scratchEvent(param, parameter, time);
        }
    }


    //---------------------------------------------------------------------------------------------------------
    //----------------------------------------Setters and Getters----------------------------------------------
    //---------------------------------------------------------------------------------------------------------

    public int getPlayerIdx() {
        return PlayerIdx;
    }

    public void setPlayerIdx(int playerIdx) {
        this.PlayerIdx = playerIdx;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Forces a square with the smaller side: a 600 by 400 spec gives 400 by 400.
        int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    /**
     * Square of side size at the view's current window location, shifted by the offsets.
     */
    public Rect calculateVinylZoneForTuto() {
        int[] cords = new int[2];
        getLocationInWindow(cords);
        vinylZone.set(cords[0] + xOffset, cords[1] + yOffset, cords[0] + size + xOffset, cords[1] + size + yOffset);
        return vinylZone;
    }

    /**
     * Called when Edit becomes Pitch and again on release, so a subclass can swap the pitch
     * artwork and swap it back.
     */
    protected abstract void editPitchImageChange();

    //---------------------------------------------------------------------------------------------------------
    //-----------------------------------------Listeners-------------------------------------------------------
    //---------------------------------------------------------------------------------------------------------

    public void positionListener(final double time) {
        // Maps time onto a repeating turn: with 2880 ms per revolution, 4000 ms leaves 1120 ms,
        // which is 140 degrees. Calls may come off the UI thread, so postInvalidate is used there,
        // since invalidate must run on the main thread.
        if (mutePositionListener) return;
        absoluteDiscRotation = (float) ((time % JOG_WHEEL_MS_PER_FULL_REVOLUTION) * 360d / JOG_WHEEL_MS_PER_FULL_REVOLUTION);
        if (Looper.getMainLooper() == Looper.myLooper()) invalidate();
        else postInvalidate();
    }

    public void pitchListener(final double pitchValue) {
        // Computed before posting: pitchValue 1.0 gives 0.5 and 1.08 gives 0.46. The cast needs
        // the context to be an Activity.
        final float relativePitchRatio = (float) ((2.0 - pitchValue) / 2.0);
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lastProgress = relativePitchRatio;

                // 1.08 becomes 8.0, shown as "8.0 %"; English symbols keep the decimal separator a
                // dot in every locale.
                double pitch = (pitchValue - 1.0) * 100.0;
                final DecimalFormat format1 = (DecimalFormat) DecimalFormat.getInstance();
                format1.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));
                format1.applyPattern("#0.0");
                pitchValueStr = format1.format(pitch) + " %";

                invalidate();
            }
        });

    }

    /**
     * Empty here; subclasses can override it to react to the bend reported by the player.
     */
    public void pitchBendListener(float bend) {
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other keys are ignored; the value is scaled the same way as in onAttachedToWindow.
        if (key.equals("pitch_bend")) {
            bendMaxValue = sharedPreferences.getInt(key, 4) / 100.0;
        }
    }

    //---------------------------------------------------------------------------
    //---------------------------GESTURE MANAGEMENT------------------------------
    //---------------------------------------------------------------------------

    public enum JOG_MODE {
        /**
         * Edit is a passing state after a down in the inner circle and becomes Pitch or Bend on
         * the first qualifying move; Scratch, Pitch and Bend end on release or cancel.
         */
        None,
        Scratch,
        Edit,
        Pitch,
        Bend
    }

    /**
     * Always returns true so the view keeps receiving the rest of the gesture; within one event,
     * moves are handled before up or cancel, and those before down.
     */
    private View.OnTouchListener touchListenner = new View.OnTouchListener() {
        // Set when the Pitch artwork was swapped, so release swaps it back exactly once.
        private boolean needToRecreateImage = false;

        @Override
        public boolean onTouch(View v, final MotionEvent me) {
            if (disableTouch) return true;
            final int action = me.getAction();
            // Stored before the detector runs, because onDoubleTapEvent reads these coordinates.
            touchPosition.x = me.getX();
            touchPosition.y = me.getY();

            if (notifyTouchOnEmptyDeck && isDeckEmpty()) {
                float posX = touchPosition.x - wheelCenter.x - xOffset;
                float posY = touchPosition.y - wheelCenter.y - yOffset;

                if (me.getAction() == MotionEvent.ACTION_DOWN && posX * posX + posY * posY <= radiusCircle * radiusCircle) {
                    for (JogScratchListener listener : jogScratchListeners) {
                        listener.onJogScratchEmptyDeck(PlayerIdx);
                    }
                }
                return true;
            }

            // An event consumed here, which in this class is only an inner-circle double tap with
            // managePitch, skips all mode handling.
            if (mDetector.onTouchEvent(me)) {
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                switch (currentJogMode) {
                    case Pitch: {
                        double currentAngle = getCurrentAngle(touchPosition.x, touchPosition.y);

                        float halfSize = size >> 1;
                        // Midway between the inner radius and the outer edge: size 400 with inner
                        // radius 100 gives 150.
                        float nextPitchSliderRadius = halfSize - (halfSize - radiusCircleWithin) / 2f;
                        // Screen y grows downward, so the sine term is negated to place 90 degrees
                        // above the centre.
                        pitchCirclePosition.x = (float) ((nextPitchSliderRadius * Math.cos(Math.toRadians(currentAngle)) + wheelCenter.x));
                        pitchCirclePosition.y = (float) (-(nextPitchSliderRadius * Math.sin(Math.toRadians(currentAngle))) + wheelCenter.y);
                        // Direction across the 0/360 seam: going from 10 to 350 the angle rises,
                        // but the gap is over 180, so the XOR marks it as a clockwise, downward
                        // move.
                        boolean downward = (currentAngle < lastRotation) != (Math.abs(currentAngle - lastRotation) > 180);
                        double deltaAngle = Math.abs(currentAngle - lastRotation);

                        // Takes the short way round, so a raw 340 becomes 20.
                        if (deltaAngle > 180) deltaAngle = 360 - deltaAngle;

                        if (deltaAngle > 90) {
                            // ignore jumps too large to be a real finger move
                            deltaAngle = 0;
                        }
                        lastRotation = currentAngle;
                        synchronized (AbstractJogWheel.this) {
                            // Feeds the timer task, which turns degrees per 33 ms into the
                            // acceleration coefficient.
                            accelerationAccu += deltaAngle;
                        }

                        // Example: 5 degrees with coefficient 22 gives 5 * 4e-6 * 22 = 0.00044.
                        double deltaProgress = deltaAngle * ANGLE_TO_PITCH_RATIO * accelerationCoeff;
                        if (downward) lastProgress -= deltaProgress;
                        else lastProgress += deltaProgress;

                        // Clamped to [0, 1] before it is sent as PITCH_VALUE.
                        if (lastProgress < 0) lastProgress = 0;
                        else if (lastProgress > 1) lastProgress = 1;


                        MixSession.getInstance().player().setPlayerParameter(PlayerIdx, PITCH_VALUE, lastProgress);
                        invalidate();
                        break;
                    }
                    case Bend: {
                        // Only horizontal distance counts, capped at radiusCircle so the bend
                        // never exceeds bendMaxValue.
                        double deltaX = touchPosition.x - xOffset - wheelCenter.x;
                        double distance = Math.min(Math.abs(deltaX), radiusCircle);

                        if (distance <= radiusCircleWithin) {
                            MixSession.getInstance().player().setPlayerParameter(PlayerIdx, BEND, 0);
                        } else {
                            // Linear from the inner to the outer radius: bendMaxValue 0.04, radii
                            // 100 and 200 and deltaX -150 give 0.02, sent as -0.02 for the left
                            // side.
                            double bend = bendMaxValue * (distance - radiusCircleWithin) / (radiusCircle - radiusCircleWithin);
                            MixSession.getInstance().player().setPlayerParameter(PlayerIdx, BEND, bend * Math.signum(deltaX));
                        }

                        break;
                    }
                    case Scratch:
                        double currentAngle = getCurrentAngle(touchPosition.x, touchPosition.y);

                        double deltaAngle;
                        // handle the wrap-around at 0/360 degrees
                        if (Math.abs(currentAngle - lastRotation) > 200) {
                            // One side is shifted by 360 so the delta stays small: last 350 and
                            // current 10 make current 370, a delta of +20; last 10 and current 350
                            // make last 370, a delta of -20.
                            if (currentAngle < lastRotation) {
                                currentAngle += 360;
                            } else {
                                lastRotation += 360;
                            }
                        }

                        deltaAngle = currentAngle - lastRotation;
                        lastRotation = currentAngle;
                        // Brings the stored angle back near getCurrentAngle's 0 to 360 range after
                        // the shift.
                        while (lastRotation > 360)
                            lastRotation -= 360;

                        // While position updates are muted, the drag turns the disc locally.
                        if (mutePositionListener) {
                            absoluteDiscRotation -= deltaAngle;
                            invalidate();
                        }

                        // A counterclockwise drag, which is a positive delta, rewinds: 20 degrees
                        // at 8 ms per degree sends -160 ms, stamped with the event time.
                        doScratch(PlayerIdx, SCRATCH_MOVE, -deltaAngle * JOG_WHEEL_MS_PER_DEGREE, me.getEventTime());
                        break;
                    case Edit: {
                        // A move above the inner circle's top enters Pitch and starts a 33 ms
                        // acceleration timer; a move past the left or right inner border enters
                        // Bend; any other move stays in Edit.
                        if (touchPosition.y < wheelCenter.y - radiusCircleWithin) {
                            onJogModeChanged(JOG_MODE.Pitch, currentJogMode);

                            editPitchImageChange();
                            needToRecreateImage = true;

                            // A fresh Timer each time, since a cancelled Timer cannot be scheduled
                            // again.
                            accelerationTimer = new Timer();
                            accelerationTimer.schedule(new AccelerationPitchTimerTask(), 33, 33);

                            invalidate();
                        } else if (touchPosition.x < insideCircleBorderLeft || touchPosition.x > insideCircleBorderRight) {
                            onJogModeChanged(JOG_MODE.Bend, currentJogMode);
                        }
                        break;
                    }
                    default:
                        break;

                }

            }

            // Closes the active mode: Scratch sends its end and notifies listeners, Pitch stops
            // the timer, Bend resets the bend to 0, and the mode then returns to None.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                switch (currentJogMode) {
                    case Scratch:
                        doScratch(PlayerIdx, SCRATCH_END, 0d, 0d);
                        callJogScratchListeners(false);
                        break;
                    case Pitch:
                        // Pitch is entered from Edit just after the timer is created.
                        accelerationTimer.cancel();
                        break;
                    case Bend:
                        MixSession.getInstance().player().setPlayerParameter(PlayerIdx, BEND, 0);
                        break;
                    default:
                        break;
                }

                mutePositionListener = false;
                onJogModeChanged(JOG_MODE.None, currentJogMode);

                if (needToRecreateImage) {
                    editPitchImageChange();
                    needToRecreateImage = false;
                }
                invalidate();
            }

            // A down inside the inner circle with pitch or bend enabled enters Edit, otherwise a
            // down inside the outer circle starts a scratch, and one outside both does nothing.
            if (action == MotionEvent.ACTION_DOWN) {
                float touchVectorX = touchPosition.x - wheelCenter.x - xOffset;
                float touchVectorY = touchPosition.y - wheelCenter.y - yOffset;

                if ((managePitch || manageBend) && touchVectorX * touchVectorX + touchVectorY * touchVectorY <= radiusCircleWithin * radiusCircleWithin) {

                    onJogModeChanged(JOG_MODE.Edit, currentJogMode);
                    invalidate();//just to redraw stuff

                } else if (touchVectorX * touchVectorX + touchVectorY * touchVectorY <= radiusCircle * radiusCircle) {
                    onJogModeChanged(JOG_MODE.Scratch, currentJogMode);
                    // Seeds lastRotation so the first Scratch move measures from the touch-down
                    // point.
                    lastRotation = getCurrentAngle(touchPosition.x, touchPosition.y);
                    doScratch(PlayerIdx, SCRATCH_START, 0, me.getEventTime());
                    callJogScratchListeners(true);
                }
            }

            return true;
        }

        // Degrees counterclockwise from the positive x axis around the offset centre, in [0, 360):
        // left and above gives an atan in (-90, 0) plus 180, landing in (90, 180); right and below
        // gives a negative atan plus 360.
        private double getCurrentAngle(float x, float y) {
            double tanTouch = wheelCenter.y + yOffset - y;
            double lenTouch = x - (wheelCenter.x + xOffset);
            double res;
            // A vertical line gives 90 above, 270 below and 0 at the centre itself.
            if (lenTouch == 0) {// avoid a divide by 0
                if (tanTouch < 0) {
                    res = 270;
                } else if (tanTouch > 0) {
                    res = 90;
                } else res = 0;
            } else {
                res = Math.toDegrees(Math.atan(tanTouch / lenTouch));
            }
            if (lenTouch < 0) {
                res += 180;
            } else if (tanTouch < 0 && lenTouch > 0) {
                res += 360;
            }
            return res;
        }


    };

    /**
     * An override must call super, or currentJogMode never changes and the touch switch stays in
     * its mode.
     */
    protected void onJogModeChanged(JOG_MODE newMode, JOG_MODE oldMode) {
        currentJogMode = newMode;
    }

    private GestureDetectorCompat mDetector;

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        // Reads touchPosition, which onTouch set just before running the detector; returning true
        // makes onTouch stop there.
        if (managePitch) {
            float touchVectorX = touchPosition.x - wheelCenter.x - xOffset;
            float touchVectorY = touchPosition.y - wheelCenter.y - yOffset;
            if (touchVectorX * touchVectorX + touchVectorY * touchVectorY <= radiusCircleWithin * radiusCircleWithin) {
                MixSession.getInstance().player().setPlayerParameter(PlayerIdx, PITCH_VALUE, 0.5);
                return true;
            }
        }
        return false;
    }

    /**
     * Every 33 ms turns the degrees gathered since the last tick into a multiplier: 0 degrees
     * gives 1, 15 gives 15 * 1.4 + 1 = 22, 50 gives 101; the reset makes each tick measure only
     * its own window.
     */
    private class AccelerationPitchTimerTask extends TimerTask {
        @Override
        public void run() {
            synchronized (AbstractJogWheel.this) {
                float tmpCoeff = 1;
                if (accelerationAccu < 10) {
                    tmpCoeff = 1.2f;
                } else if (accelerationAccu < 20) {
                    tmpCoeff = 1.4f;
                } else if (accelerationAccu < 40) {
                    tmpCoeff = 1.6f;
                } else {
                    tmpCoeff = 2;
                }

                accelerationCoeff = accelerationAccu * tmpCoeff + 1;
                accelerationAccu = 0;
            }
        }
    }


    @Override
    public void onCurrentMediaChanged(MediaInfo newMedia, int previousMediaBufferPosition) {

    }

    @Override
    public void onCurrentMediaIsPreparing(MediaInfo preparingMedia, int mediaBufferPosition) {

    }

    @Override
    public void onCurrentMediaPositionChanged(double positionMili) {
        // Lets queue-driven decks, index above 1, turn the disc the same way as player decks.
        positionListener(positionMili);
    }

    @Override
    public void onCurrentMediaPlayStateChanged(boolean isPlaying) {

    }

    /**
     * Returning false from these callbacks lets onTouch go on to its own mode handling.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    /**
     * Gets scratch start (true) and end (false), and touches on an empty deck, each with the deck
     * index.
     */
    public interface JogScratchListener {
        void onJogScratchEvent(boolean scratchStart, int PlayerIdx);

        void onJogScratchEmptyDeck(int PlayerIdx);
    }
}
