/*
 * Drives a shared blink clock for UI elements that flash in step. A single Handler reposts a
 * runnable every 250 ms. Each tick flips the fast phase for fast clients, and every second tick
 * flips the slow phase for normal clients, so they toggle every 250 ms and 500 ms respectively.
 * Clients join one of two synchronized sets through the register methods and are notified via
 * doBlink.
 */
package com.evlevan.crossdj;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BlinkingCentral {
	/**
	 * Created when the class loads, so its Handler binds to the looper of the thread that loads
	 * the class.
	 */
	public static BlinkingCentral blinkingCentral = new BlinkingCentral();

    private static final int FREQUENCY_BLINK = 500;

    int samplePeriod = 0;
    private static final int FAST_FREQUENCY_BLINK = 250;
    Runnable scheduledRunnable = new Runnable() {
        @Override
        public void run() {

            updateBlink();
        }
    };
    private Handler scheduledHandler = new Handler();
    Set<BlinkingClient> clientList = Collections.synchronizedSet(new HashSet<BlinkingClient>());
    Set<BlinkingClient> fastClientList = Collections.synchronizedSet(new HashSet<BlinkingClient>());
    boolean onState = false;
    boolean onFastState = false;

    public BlinkingCentral() {
        scheduledHandler.postDelayed(scheduledRunnable, FAST_FREQUENCY_BLINK);
    }

    private void updateBlink() {
        // Drops any pending copy so that only one tick is ever queued.
        scheduledHandler.removeCallbacks(scheduledRunnable);
        // samplePeriod steps by 250 and wraps at 500. Tracing it: 0 toggles slow and becomes 250;
        // 250 skips and becomes 500; 500 mod 500 is 0, so it toggles again.
        samplePeriod = samplePeriod % FREQUENCY_BLINK;
        onFastState = !onFastState;
        if (samplePeriod == 0) {
            onState = !onState;
            synchronized (clientList) {
                for (BlinkingClient client : clientList) {
                    client.doBlink(onState);
                }
            }
        }
        synchronized (fastClientList) {
            for (BlinkingClient client : fastClientList) {
                client.doBlink(onFastState);
            }
        }

        samplePeriod += FAST_FREQUENCY_BLINK;

        scheduledHandler.postDelayed(scheduledRunnable, FAST_FREQUENCY_BLINK);
    }

    private boolean registerClientInternal(BlinkingClient client, Set<BlinkingClient> callList) {
        if (client == null) {
            return false;
        }
        // Registering off the main thread is still allowed but gets logged.
        boolean inMainThread = Looper.getMainLooper().getThread() == Thread.currentThread();

        if (!inMainThread) {
            Log.w("BlinkingCentral", "We're not in the main thread :" + Thread.currentThread().getName());
        }
        return callList.add(client);
    }

    public boolean registerClient(BlinkingClient client) {
        return registerClientInternal(client, clientList);
    }

    public boolean registerFastClient(BlinkingClient client) {
        return registerClientInternal(client, fastClientList);
    }

    public boolean unRegisterClient(BlinkingClient client) {
        if (client == null) {
            return false;
        }
        boolean inMainThread = Looper.getMainLooper().getThread() == Thread.currentThread();
        if (!inMainThread) {
            Log.w("BlinkingCentral", "We're not in the main thread :" + Thread.currentThread().getName());
        }
        // The client receives finishTransition before removal. It is looked up in the normal set
        // first and then in the fast set.
        client.finishTransition();
        boolean removed = clientList.remove(client);

        if (!removed) {
            removed = fastClientList.remove(client);
        }

        return removed;
    }

    public interface BlinkingClient {
        void doBlink(boolean on);

        void finishTransition();
    }
}
