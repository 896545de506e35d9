package com.evlevan.common.djmix;

import android.content.Context;

import com.evlevan.common.media.MediaQueue;

/**
 * Initializer of the tests that drive MixSession without the service: the class options that
 * MusicService's initializer sets.
 */
class TestInitializer implements DjMixSession.DjMixInitializer {

    /** Creates the session with the modes given, in the order MixEngineService.onCreate uses. */
    static void createSession(Context context, MixSession.Mode... allowedModes) {
        TestInitializer initializer = new TestInitializer();
        initializer.initMixSessionClass();
        MediaQueue.getInstance(context);
        MixSession.create(context, allowedModes, initializer);
        initializer.initMixSessionInstance();
    }

    @Override
    public void initMixSessionClass() {
        MixSession.setSampleDirs(new String[]{"Samples"});
        MixSession.setRecordDir("CrossDJRecords");
        MixSession.setHandleMidi(true);
        MixSession.setManageAudioRouting(true);
    }

    @Override
    public void initMixSessionInstance() {
    }

    @Override
    public void doInitialisation() {
    }

    @Override
    public void onInitializationError(Exception e) {
        throw new AssertionError(e);
    }

    @Override
    public String getMode() {
        return null;
    }

    @Override
    public void exitMixSessionInstance() {
    }

    @Override
    public String getUniqueAppId() {
        return "";
    }

    @Override
    public String[][] getRemoteMediaConfiguration() {
        return new String[0][];
    }
}
