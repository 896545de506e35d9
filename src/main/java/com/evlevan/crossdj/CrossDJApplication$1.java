package com.evlevan.crossdj;

import android.util.Log;

class CrossDJApplication$1 {

    final CrossDJApplication application;

    CrossDJApplication$1(final CrossDJApplication application) {
        this.application = application;
    }

    /**
     * Stores the registration id even when null, replacing any earlier value.
     */
    public void idsAvailable(String playerId, String registrationId) {
        Log.d("debug", "User:" + playerId);
        if (registrationId != null) {
            Log.d("debug", "registrationId:" + registrationId);
        }
        CrossDJApplication.sRegId = registrationId;
    }
}
