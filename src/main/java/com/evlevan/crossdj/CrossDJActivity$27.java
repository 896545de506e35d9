package com.evlevan.crossdj;

import android.app.Activity;

import com.elrenia.mixer.turntable.djmixer.update.UpdatedModel;

import java.util.ArrayList;

/**
 * Listener bound to the activity; every callback here is empty, so none of these events has an
 * effect.
 */
class CrossDJActivity$27 {
    final CrossDJActivity activity;

    CrossDJActivity$27(CrossDJActivity activity) {
        this.activity = activity;
    }

    public void loadMainScreenParam() {
    }

    public void changeScreen(Activity activity, String url, boolean isFullscreen){
    }

    public void onDataLoaded() {
    }

    public void onMoreAppLoaded(ArrayList moreAppList) {
    }

    public void showUpdateScreen(UpdatedModel updatedModel) {

    }
}
