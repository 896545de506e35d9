package com.evlevan.crossdj;

/**
 * Consent callback whose handler does nothing.
 */
class CrossDJActivity$23$1 {
    CrossDJActivity$23 initializationListener;

    public void onConsentDialogLoaded() {
    }

}
