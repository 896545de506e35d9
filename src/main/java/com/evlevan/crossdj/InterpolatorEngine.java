/*
 * Animates a value from an initial value to a target over a duration and reports it to registered
 * listeners on the main thread. start emits a start event. It then either finishes at once or
 * begins a fade on a one-thread scheduled executor. The executor takes a linear, clamped sample
 * every 50 ms and posts each sample to the main thread. Once a sample equals the target, the
 * executor shuts down, and a posted task clears the run state and emits finished. stop cancels the
 * active run and emits stopped. The executor reference marks whether a run is active, and start
 * checks it to replace an earlier fade.
 */
package com.evlevan.crossdj;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class InterpolatorEngine {

    /**
     * Registered listeners; being a HashSet, adding the same listener twice keeps one entry, and
     * every notify method iterates over it.
     */
    private Set<Listener> interpolatorListeners = new HashSet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Non-null only while a fade is scheduled; start and stop use it to tell whether a run is
     * active.
     */
    private ScheduledThreadPoolExecutor crossFaderExecutor = null;
    private ScheduledFuture<?> fadingFuture = null;
    public boolean isFading = false;

    InterpolatorEngine() {
    }

    public void addInterpolatorListener(Listener listener) {
        interpolatorListeners.add(listener);
    }

    public void removeInterpolatorListener(Listener listener) {
        interpolatorListeners.remove(listener);
    }

    @MainThread
    boolean start(final double _initialValue, final double _targetValue, final double _duration) {
        // A negative duration is a no-op that still returns true and emits no events.
        if (_duration < 0) {
            return true;
        }
        notifyInterpolatorStart();
        // A zero duration jumps to the target, stops any earlier run and finishes, returning
        // false. An active run with a positive duration gets the same jump and stop, then the new
        // fade starts in its place.
        if (_duration == 0 || crossFaderExecutor != null) {
            notifyInterpolatorValue(_targetValue);
            stop(true);
            if (_duration == 0) {
                notifyInterpolatorFinished();
                return false;
            }
        }
        final long fadeInitialTime = System.currentTimeMillis();
        isFading = true;

        try {
            final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
            crossFaderExecutor = executor;
            // The first tick runs immediately (delay 0), then every 50 ms until the executor is
            // shut down or the future is cancelled.
            fadingFuture = crossFaderExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {

                    long time = System.currentTimeMillis();
                    // Example: initial 0, target 1, duration 2000, elapsed 500 gives 0 + 1 * 500 /
                    // 2000 = 0.25. Once elapsed reaches 2000 the target itself is used. The result
                    // is always clamped to the range 0.0 to 1.0.
                    final double fadePosFinal = Math.max(Math.min((time - fadeInitialTime) >= _duration ? _targetValue : _initialValue + ((_targetValue - _initialValue) * (time - fadeInitialTime) / _duration), 1.0), 0.0);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyInterpolatorValue(fadePosFinal);
                        }
                    });
                    // Exact comparison against the target, so only a clamped sample equal to the
                    // target ends the run.
                    if (fadePosFinal == _targetValue) {
                        executor.shutdown();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A newer start may already have replaced the executor by the time
                                // this runs, so the run state is cleared only if it still belongs
                                // to this run.
                                if (crossFaderExecutor == executor) {
                                    crossFaderExecutor = null;
                                    isFading = false;
                                }
                                notifyInterpolatorFinished();
                            }
                        });
                    }
                }
            }, 0, 50, TimeUnit.MILLISECONDS);
            return true;
        } catch (Throwable e) {
            Log.i("crossFaderExecutor", "Fails to add task. Stack :");
            e.printStackTrace();
            notifyInterpolatorValue(_targetValue);
            notifyInterpolatorFinished();
            stop(true);
            return false;
        }
    }

    @MainThread
    void stop(boolean immediately) {
        if (crossFaderExecutor != null) {
            // Passing true lets cancel interrupt a tick that is running.
            fadingFuture.cancel(immediately);
            crossFaderExecutor.shutdown();
            try {
                // Blocks the calling thread for up to 100 ms while the worker finishes an
                // in-flight tick.
                crossFaderExecutor.awaitTermination(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            crossFaderExecutor.purge();
            crossFaderExecutor = null;
            // Listeners are always called on the main thread, whichever thread invoked stop.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        notifyInterpolatorStopped();
                    }
                });
            } else {
                notifyInterpolatorStopped();
            }
        }
        // Cleared even when no run was active, so isFading reads false after any stop.
        isFading = false;
    }


    @MainThread
    private void notifyInterpolatorStart() {
        for (Listener listener : interpolatorListeners) {
            listener.interpolatorStart(this);
        }
    }

    @MainThread
    private void notifyInterpolatorStopped() {
        for (Listener listener : interpolatorListeners) {
            listener.interpolatorStopped(this);
        }
    }

    @MainThread
    private void notifyInterpolatorFinished() {
        for (Listener listener : interpolatorListeners) {
            listener.interpolatorFinished(this);
        }
    }

    @MainThread
    private void notifyInterpolatorValue(double value) {
        for (Listener listener : interpolatorListeners) {
            listener.interpolatorNewValue(this, value);
        }

    }

    /**
     * Receives lifecycle events and sampled values from the engine, all delivered on the main
     * thread.
     */
    public interface Listener {

        @MainThread
        void interpolatorStart(InterpolatorEngine engine);

        @MainThread
        void interpolatorNewValue(InterpolatorEngine engine, double newValue);

        @MainThread
        void interpolatorFinished(InterpolatorEngine engine);

        @MainThread
        void interpolatorStopped(InterpolatorEngine engine);

    }
}
