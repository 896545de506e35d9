package com.evlevan.crossdj;

/**
 * Keeps the activity it was created for; the initialization callback does nothing.
 */
class CrossDJActivity$23 {
    final CrossDJActivity activity;

    CrossDJActivity$23(CrossDJActivity activity) {
        this.activity = activity;
    }

    public void onInitializationFinished() {
    }
}
