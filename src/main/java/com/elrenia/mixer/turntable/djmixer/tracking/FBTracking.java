package com.elrenia.mixer.turntable.djmixer.tracking;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class FBTracking {
    // The event payload is built but not sent anywhere.
    public static void LogEventFireBase(Activity context, String from, String key, String value) {
        // Only the key/value pair goes into the bundle; context and from are accepted but never
        // read.
        Bundle attributes = new Bundle();
        attributes.putString(key, value);
    }

    // The event payload is built but not sent anywhere.
    public static void LogEventFlurry(Activity context, String from, String key, String value) {
        // As above, only key and value are used, and the map is dropped when the method returns.
        Map<String, String> arrMap = new HashMap<String, String>();
        arrMap.put(key, value);
    }

}
