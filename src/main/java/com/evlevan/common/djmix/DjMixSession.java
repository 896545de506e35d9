/*
 * Builds and owns the one engine-backed mix session: createInstance stores it in the static
 * instance field and runs init, and deleteInstance tears it down through exit and clears the
 * field. init reads the device's output sample rate and buffer size into shared static fields and
 * starts the native engine with them. It then builds the api components, a recorder chosen by a
 * preference, one samples manager per sample kit and, last, the audio routing and MIDI device
 * managers. The overrides hand out those same objects until exit stops them and shuts the engine
 * down. setSampleRate and setBufferSize change the static values and re-initialize the running
 * engine.
 */
package com.evlevan.common.djmix;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.evlevan.common.devices.AudioDeviceManager;
import com.evlevan.common.devices.LegacyMidiDeviceManager;
import com.evlevan.common.devices.MidiDeviceManager;
import com.evlevan.common.djmix.api.DjMixAnalyser;
import com.evlevan.common.djmix.api.DjMixCollectionCommand;
import com.evlevan.common.djmix.api.DjMixEngine;
import com.evlevan.common.djmix.api.DjMixFx;
import com.evlevan.common.djmix.api.DjMixJuce;
import com.evlevan.common.djmix.api.DjMixMidi;
import com.evlevan.common.djmix.api.DjMixMixer;
import com.evlevan.common.djmix.api.DjMixPlayer;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.djmix.api.DjMixSampler;
import com.evlevan.common.djmix.api.DjMixWaveforms;
import com.evlevan.common.utils.FileUtils;
import com.evlevan.mvlib.R;

import java.io.File;

/**
 * Session backed by the native DjMix engine: every component goes through the api.DjMix* objects.
 * It is created by MixSession.create when AUTOMIX or MANUAL is allowed.
 */
public class DjMixSession extends MixSession {

    /**
     * Set up by the app: class-wide options before the session is created, the instance once it
     * exists, and the values the native engine asks for.
     */
    public interface DjMixInitializer {
        void initMixSessionClass();

        void initMixSessionInstance();

        /**
         * Called once by init, after every component and samples manager exists and before any
         * device manager is built.
         */
        void doInitialisation();

        /**
         * Receives the error when engine.initialize returns false; init does not stop after it.
         */
        void onInitializationError(Exception e);

        /**
         * The returned string is passed to the engine as its output API argument.
         */
        String getMode();

        void exitMixSessionInstance();

        String getUniqueAppId();

        String[][] getRemoteMediaConfiguration();
    }

    /**
     * Null until createInstance runs with createEngine true, and again after deleteInstance; it is
     * set before init runs, so code reached during init already sees this session.
     */
    public static DjMixSession instance;

    /**
     * Static and shared: init overwrites them with the device's values when it can parse them, and
     * the setters change them. They outlast deleteInstance, so a later session falls back to the
     * last values rather than 44100 and 1024.
     */
    public static int sampleRate = 44100;
    public static int bufferSize = 1024;

    /**
     * Stereo: both recorder types get this as their channel count.
     */
    private static final int RECORD_CHANNELS = 2;

    /**
     * The session exists only when the engine is wanted, so MixSession.getInstanceForMode gives
     * null for AUTOMIX and MANUAL otherwise.
     */
    public static void createInstance(Context context, DjMixInitializer mixInitializer, boolean createEngine) {
        // Without the engine no session is created and instance keeps whatever value it had.
        if (!createEngine)
            return;
        // The application context is kept, so the session does not hold on to an activity.
        instance = new DjMixSession(context.getApplicationContext(), mixInitializer);
        instance.init();
    }

    public static void deleteInstance() {
        if (instance != null) {
            // exit runs before the field is cleared; a second call finds null and does nothing.
            instance.exit();
            instance = null;
        }
    }

    public static String getApplicationName() {
        // Empty string when no session exists.
        return instance != null ? instance.context.getString(R.string.app_name) : "";
    }

    public static String getAudioExportDir(Context context) {
        return FileUtils.getDirExternal(context, "export");
    }

    private final Context context;
    private final DjMixInitializer mixInitializer;

    private DjMixEngine engine;
    private DjMixPlayer player;
    private DjMixMixer mixer;
    private DjMixFx fx;
    private DjMixSampler sampler;
    private DjMixAnalyser analyser;
    private DjMixWaveforms waveforms;
    private DjMixMidi midi;
    private DjMixRemoteMedia remoteMedia;
    private DjMixJuce juce;
    private DjMixCollectionCommand collectionCommand;
    private DjMixMediaLoader mediaLoader;
    private DjMixAutoEngine autoMixEngine;
    private DjMixAbstractRecorder recorder;
    private DjMixSamplesManager[] samplesManagers;
    private AudioDeviceManager audioDeviceManager;
    private MidiDeviceManager midiDeviceManager;
    private LegacyMidiDeviceManager legacyMidiDeviceManager;

    private DjMixSession(Context context, DjMixInitializer mixInitializer) {
        this.context = context;
        this.mixInitializer = mixInitializer;
    }

    /**
     * Starts the engine at the device's output rate and buffer size, then builds the components.
     * The device managers come last, because they reach the session through instance.
     */
    private void init() {
        // When the audio service is unavailable the static values are left as they were.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            sampleRate = parseProperty(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE), sampleRate);
            bufferSize = parseProperty(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER), bufferSize);
        }

        engine = new DjMixEngine();
        // A failed start is reported to the initializer, but init goes on and still builds every
        // component.
        if (!initializeEngine()) {
            mixInitializer.onInitializationError(new Exception("The audio engine could not be initialized"));
        }
        // The fast mixer is used unless the inherited disableFastMixer flag is set.
        engine.useFastMixer(!disableFastMixer);

        player = new DjMixPlayer();
        mixer = new DjMixMixer();
        fx = new DjMixFx();
        sampler = new DjMixSampler();
        analyser = new DjMixAnalyser();
        // Null when the inherited handleWaveforms flag is off, so waveforms() then returns null.
        waveforms = handleWaveforms ? new DjMixWaveforms() : null;
        midi = new DjMixMidi();
        remoteMedia = new DjMixRemoteMedia();
        juce = new DjMixJuce(context);
        collectionCommand = new DjMixCollectionCommand();

        mediaLoader = new DjMixMediaLoader(context);
        autoMixEngine = new DjMixAutoEngine(context);

        String recordDirectory = FileUtils.getDirExternal(context, recordDir);
        // "rec_type", a list preference stored as a string, "1" picks the MediaCodec (AAC in MP4)
        // recorder; any other value the engine's Ogg encoder. Both take the sample rate, then the
        // channel count.
        if ("1".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("rec_type", "0")))
            recorder = new DjMixDroidRecorder(context, recordDirectory, sampleRate, RECORD_CHANNELS);
        else
            recorder = new DjMixOggRecorder(context, recordDirectory, sampleRate, RECORD_CHANNELS);

        File dataDir = FileUtils.getApplicationDataDir(context);
        // One manager per entry of the inherited sampleDirs, at the same index that
        // samplesManager(kit) reads; an empty sampleDirs gives an empty array.
        samplesManagers = new DjMixSamplesManager[sampleDirs.length];
        for (int kit = 0; kit < sampleDirs.length; kit++) {
            File kitDir = new File(dataDir, sampleDirs[kit]);
            // The bundled banks are copied into the kit's folder, which the manager does not make.
            kitDir.mkdirs();
            samplesManagers[kit] = new DjMixSamplesManager(context, kitDir.getPath(), sampleDirs[kit]);
            samplesManagers[kit].updateSamplesFromApk(context);
        }

        mixInitializer.doInitialisation();

        // Audio routing is managed only when the inherited flag is on and the device runs API
        // level M or later; otherwise the field stays null.
        if (manageAudioRouting && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            audioDeviceManager = new AudioDeviceManager(context, sampleRate, bufferSize);
        // With MIDI handling on, exactly one MIDI manager is built, picked by API level; exit
        // checks each for null.
        if (handleMidi) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                midiDeviceManager = new MidiDeviceManager(context);
            else
                legacyMidiDeviceManager = new LegacyMidiDeviceManager(context);
        }
    }

    private static int parseProperty(String value, int defaultValue) {
        try {
            // Null or non-numeric text keeps the default: "48000" gives 48000, while null keeps
            // the current 44100.
            return value != null ? Integer.parseInt(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private boolean initializeEngine() {
        // Passes the current static rate and buffer size, the initializer's mode as output API, no
        // input API or device names, input off and processing on, and the initializer itself as
        // the last argument.
        return engine.initialize(sampleRate, bufferSize, mixInitializer.getMode(), null, null, null, false, true, mixInitializer);
    }

    public void setSampleRate(int newSampleRate) {
        // The static value is changed first because initializeEngine reads it; the recorder is
        // updated after the engine.
        sampleRate = newSampleRate;
        initializeEngine();
        recorder.setSampleRate(newSampleRate);
    }

    public void setBufferSize(int newBufferSize) {
        // Only the engine is re-initialized; the recorder keeps its rate.
        bufferSize = newBufferSize;
        initializeEngine();
    }

    /**
     * {sampling rate, buffer size, 1 when the engine uses NEON else 0}, for the support e-mail.
     */
    public int[] getInfoForEmail() {
        // For example a 48000 Hz device with 192-frame buffers on a NEON-capable CPU gives {48000,
        // 192, 1}.
        return new int[]{sampleRate, bufferSize, engine.hasNeon() ? 1 : 0};
    }

    @Override
    public void exit() {
        // Device managers stop first, then the recorder's listener, the auto-mix engine, the media
        // loader and the player; the engine is shut down last, after every part that uses it.
        if (audioDeviceManager != null)
            audioDeviceManager.exit();
        if (midiDeviceManager != null)
            midiDeviceManager.exit();
        if (legacyMidiDeviceManager != null)
            legacyMidiDeviceManager.exit();
        recorder.unRegisterListener(recorder);
        autoMixEngine.exit();
        mediaLoader.exit(this);
        player.exit();
        engine.shutdown();
    }

    @Override
    public DjMixAbstractRecorder recorder() {
        return recorder;
    }

    /**
     * The getters return the objects built in init, the same ones until exit; none of them builds
     * anything.
     */
    @Override
    public IMixEngine engine() {
        return engine;
    }

    @Override
    public IMixAnalyser analyser() {
        return analyser;
    }

    @Override
    public IMixPlayer player() {
        return player;
    }

    @Override
    public IMixSampler sampler() {
        return sampler;
    }

    @Override
    public IMixMixer mixer() {
        return mixer;
    }

    @Override
    public IMixFx fx() {
        return fx;
    }

    @Override
    public DjMixAutoEngine autoMixEngine() {
        return autoMixEngine;
    }

    @Override
    public DjMixSamplesManager samplesManager(int kit) {
        // kit indexes the array built from sampleDirs, so it must lie between 0 and
        // sampleDirs.length minus one.
        return samplesManagers[kit];
    }

    @Override
    public DjMixMediaLoader mediaLoader() {
        return mediaLoader;
    }

    @Override
    public DjMixWaveforms waveforms() {
        return waveforms;
    }

    @Override
    public DjMixMidi midi() {
        return midi;
    }

    @Override
    public DjMixJuce juce() {
        return juce;
    }

    @Override
    public DjMixCollectionCommand collectionCommand() {
        return collectionCommand;
    }

    @Override
    public DjMixRemoteMedia remoteMedia() {
        return remoteMedia;
    }
}
