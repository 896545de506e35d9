/*
 * Keeps a Java-side list of listeners that are called through reflection, each pairing a target
 * object, a resolved public method and an integer parameter id. addListener and
 * addListenerAndNotify resolve the method once by name and one parameter type, and callListeners
 * then sends a value to every entry whose id matches. removeListener drops every entry registered
 * for an object.
 */
package com.evlevan.common.djmix.androidplayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DjMixLikeListening {
    protected List<JNLLike> listeners;

    public DjMixLikeListening() {
        listeners = new LinkedList<JNLLike>();
    }

    /**
     * Entries are visited in insertion order, and several entries may share an id. A callback must
     * not add or remove listeners, since that would change the list during the for-each loop and
     * make its iterator fail.
     */
    public <T> void callListeners(int param, T value) {
        for (JNLLike like : listeners) {
            if (like.paramId == param) {
                like.callListener(value);
            }
        }
    }

    protected class JNLLike {
        int paramId;
        Object object;
        Method method;

        <T> void callListener(T value) {
            // A failed method lookup leaves method null, so the entry stays in the list but is
            // silently skipped.
            if (method == null) {
                return;
            }
            // Reflection and callback exceptions are printed and swallowed, so one failing
            // listener does not stop the loop in callListeners.
            try {
                method.invoke(object, value);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    public void addListener(Object object, String methodName, Class<?> okParameter, int param) {
        JNLLike jnLLike = new JNLLike();

        try {
            // getMethod finds only public methods whose declared parameter type matches exactly,
            // so a callback taking a primitive double needs double.class, not Double.class.
            jnLLike.method = object.getClass().getMethod(methodName, okParameter);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        jnLLike.object = object;
        jnLLike.paramId = param;
        listeners.add(jnLLike);
    }

    public <T> void addListenerAndNotify(Object object, String methodName, Class<?> okParameter, int param, T value) {
        JNLLike jnLLike = new JNLLike();

        try {
            jnLLike.method = object.getClass().getMethod(methodName, okParameter);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        jnLLike.object = object;
        jnLLike.paramId = param;
        listeners.add(jnLLike);
        // The new entry receives the current value at once, so the caller gets an initial state
        // without waiting for the next change.
        jnLLike.callListener(value);
    }

    public boolean removeListener(Object objectToRemove) {
        List<JNLLike> likeListToRemove = new ArrayList<JNLLike>();
        for (JNLLike like : listeners) {
            // Objects are matched by identity, not equals; the result is always true, even when
            // nothing was removed.
            if (like.object == objectToRemove) {
                likeListToRemove.add(like);
            }
        }
        listeners.removeAll(likeListToRemove);
        return true;
    }
}
