/*
 * Plain stand-in for the native DJ engine library, libengineInitializer, which MusicService loads
 * with System.loadLibrary("engineInitializer"). It is not the engine: it makes no sound and does no
 * DSP, decoding or analysis. It holds the JNI function of every `native` method that the Java side
 * declares (com.evlevan.common.djmix.api.* and MusicService$MusicDjMixInitializer), and:
 *  - stores what is set and returns it;
 *  - keeps the table of listeners that DjMixListening registers (target, parameter name, object,
 *    method, JNI signature) and calls them when the state they watch changes;
 *  - runs a clock thread that advances the position of a playing deck in real time and reports it
 *    through the deck's "position" callback, and delivers the engine's asynchronous events
 *    (analysis end, recorder state);
 *  - on decks A and B: reports a loaded file as cached at once; sets the cue where a paused deck
 *    stands (CUE on a playing deck goes back there); sets, jumps to and clears the locators (hot
 *    cues); turns a loop on where the deck stands, or off; takes back the cue, loop and locators
 *    saved with the track (setDbParams); and reports each as the Java listeners read it. A loop's
 *    length needs the tempo (0 while it is unknown), and a playing deck doesn't repeat the loop;
 *  - records the mix it plays, which is silence: while recording, 16-bit stereo PCM silence is
 *    written as it comes, as a WAV stream whose header is completed when recording stops, to the
 *    file that openOggOutputFile opened, or handed to the Java encoder through the buffers that
 *    sendBufferToNativeRecorder gave;
 *  - accepts the MIDI controllers that the Java side names, and reports each message a controller
 *    sends through the "msg_received" callback; it maps no control to an action;
 *  - plays the sampler's pads silently in their player slots and reports, per pad, its playing
 *    voices, its start and its looping state; a one-shot pad stops at the end of its sample;
 *  - signs in to SoundCloud and Mixcloud without a server: the login URL (under the system
 *    property crossdj.remote.url) goes to DjMixJuce's URL handler, and the redirect back to the app
 *    signs the service in when it carries a code, its query giving the user's properties; an upload
 *    copies the mix file into the folder of the property crossdj.uploads.dir, with its details
 *    beside it, reporting its start, progress and end or cancel to the listeners;
 *  - answers plainly what it can't know: BPM 0, no key, empty peaks, no transitions, queries find
 *    nothing.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define J(cls, name) JNICALL Java_com_evlevan_common_djmix_api_##cls##_##name

/* DjMixListening.CBTarget ordinals */
enum {
    T_PLAYER_A, T_PLAYER_B, T_MIXER, T_ANALYSER, T_ANALYSER_PLAYER_A, T_ANALYSER_PLAYER_B, T_AUTO_DJ,
    T_FX_A, T_FX_B, T_MIDI, T_RECORDER, T_REMOTE_MEDIA, T_SAMPLER_A, T_SAMPLER_B, T_WAVEFORM,
    T_NATIVE_HANDLE = -1
};

/* IMixPlayer.PlayerState ordinals */
enum { ST_PLAY, ST_PAUSE, ST_STOP };

#define MAX_DECKS 64 /* decks 0 and 1, then the sampler pads' player slots */
#define CLOCK_MS 40
#define RECORD_CHANNELS 2
#define ERROR_MISSING_FILE 8 /* DjMixMediaLoader.LoadingError.missingFile */

static JavaVM *g_vm;

/* ---------------------------------------------------------------- listener table */

typedef struct {
    int target;
    jlong handle;
    char name[64];
    char sig[64];
    jobject obj;
    jmethodID mid;
} listener_t;

static listener_t *listeners;
static int n_listeners, cap_listeners;
static pthread_mutex_t listener_lock = PTHREAD_MUTEX_INITIALIZER;

static void copy_jstring(JNIEnv *env, jstring s, char *out, size_t size) {
    out[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) return;
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static int enum_ordinal(JNIEnv *env, jobject e) {
    if (e == NULL) return -1;
    jclass cls = (*env)->GetObjectClass(env, e);
    jmethodID m = (*env)->GetMethodID(env, cls, "ordinal", "()I");
    int ord = (*env)->CallIntMethod(env, e, m);
    (*env)->DeleteLocalRef(env, cls);
    return ord;
}

static void enum_name(JNIEnv *env, jobject e, char *out, size_t size) {
    out[0] = 0;
    if (e == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, e);
    jmethodID m = (*env)->GetMethodID(env, cls, "name", "()Ljava/lang/String;");
    jstring s = (jstring) (*env)->CallObjectMethod(env, e, m);
    copy_jstring(env, s, out, size);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, cls);
}

static jboolean add_listener(JNIEnv *env, int target, jlong handle, jstring name, jstring method, jstring sig, jobject obj) {
    if (obj == NULL || method == NULL || sig == NULL) return JNI_FALSE;
    char cname[64], cmethod[128], csig[64];
    copy_jstring(env, name, cname, sizeof cname);
    copy_jstring(env, method, cmethod, sizeof cmethod);
    copy_jstring(env, sig, csig, sizeof csig);
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID mid = (*env)->GetMethodID(env, cls, cmethod, csig);
    (*env)->DeleteLocalRef(env, cls);
    if (mid == NULL) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    pthread_mutex_lock(&listener_lock);
    for (int i = 0; i < n_listeners; i++) {
        listener_t *l = &listeners[i];
        if (l->target == target && l->handle == handle && l->mid == mid && strcmp(l->name, cname) == 0
                && (*env)->IsSameObject(env, l->obj, obj)) {
            pthread_mutex_unlock(&listener_lock);
            return JNI_TRUE;
        }
    }
    if (n_listeners == cap_listeners) {
        cap_listeners = cap_listeners ? cap_listeners * 2 : 64;
        listeners = realloc(listeners, cap_listeners * sizeof(listener_t));
    }
    listener_t *l = &listeners[n_listeners++];
    l->target = target;
    l->handle = handle;
    snprintf(l->name, sizeof l->name, "%s", cname);
    snprintf(l->sig, sizeof l->sig, "%s", csig);
    l->obj = (*env)->NewGlobalRef(env, obj);
    l->mid = mid;
    pthread_mutex_unlock(&listener_lock);
    return JNI_TRUE;
}

static jboolean remove_listeners(JNIEnv *env, int target, jobject obj) {
    int removed = 0;
    pthread_mutex_lock(&listener_lock);
    for (int i = 0; i < n_listeners;) {
        if (listeners[i].target == target && (*env)->IsSameObject(env, listeners[i].obj, obj)) {
            (*env)->DeleteGlobalRef(env, listeners[i].obj);
            listeners[i] = listeners[--n_listeners];
            removed++;
        } else {
            i++;
        }
    }
    pthread_mutex_unlock(&listener_lock);
    return removed > 0 ? JNI_TRUE : JNI_FALSE;
}

/*
 * Calls every listener of (target, name) with the value, converted to the registered signature.
 * The table lock is not held during the calls, so a callback may register or unregister.
 */
static void fire_full(JNIEnv *env, int target, const char *name, double value, const char *text,
        const void *data) {
    int n = 0;
    pthread_mutex_lock(&listener_lock);
    /* every matching listener is called, however many there are */
    jobject *objs = malloc((n_listeners + 1) * sizeof(jobject));
    jmethodID *mids = malloc((n_listeners + 1) * sizeof(jmethodID));
    char (*sigs)[64] = malloc((n_listeners + 1) * sizeof *sigs);
    (*env)->EnsureLocalCapacity(env, n_listeners + 16);
    for (int i = 0; i < n_listeners; i++) {
        listener_t *l = &listeners[i];
        if (l->target == target && strcmp(l->name, name) == 0) {
            objs[n] = (*env)->NewLocalRef(env, l->obj);
            mids[n] = l->mid;
            memcpy(sigs[n], l->sig, sizeof sigs[n]);
            n++;
        }
    }
    pthread_mutex_unlock(&listener_lock);
    for (int i = 0; i < n; i++) {
        const char *s = sigs[i];
        if (strcmp(s, "(D)V") == 0) {
            (*env)->CallVoidMethod(env, objs[i], mids[i], (jdouble) value);
        } else if (strcmp(s, "(I)V") == 0) {
            (*env)->CallVoidMethod(env, objs[i], mids[i], (jint) value);
        } else if (strcmp(s, "(F)V") == 0) {
            (*env)->CallVoidMethod(env, objs[i], mids[i], (jfloat) value);
        } else if (strcmp(s, "(J)V") == 0) {
            (*env)->CallVoidMethod(env, objs[i], mids[i], (jlong) value);
        } else if (strcmp(s, "(Ljava/lang/String;)V") == 0) {
            jstring str = (*env)->NewStringUTF(env, text ? text : "");
            (*env)->CallVoidMethod(env, objs[i], mids[i], str);
            (*env)->DeleteLocalRef(env, str);
        } else if (strcmp(s, "([BI)V") == 0) {
            /* a byte message of `value` bytes */
            jsize length = data ? (jsize) value : 0;
            jbyteArray array = (*env)->NewByteArray(env, length);
            if (length > 0) (*env)->SetByteArrayRegion(env, array, 0, length, data);
            (*env)->CallVoidMethod(env, objs[i], mids[i], array, (jint) length);
            (*env)->DeleteLocalRef(env, array);
        } else if (strcmp(s, "([FI)V") == 0) {
            /* `value` floats */
            jsize length = data ? (jsize) value : 0;
            jfloatArray array = (*env)->NewFloatArray(env, length);
            if (length > 0) (*env)->SetFloatArrayRegion(env, array, 0, length, data);
            (*env)->CallVoidMethod(env, objs[i], mids[i], array, (jint) length);
            (*env)->DeleteLocalRef(env, array);
        }
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteLocalRef(env, objs[i]);
    }
    free(objs);
    free(mids);
    free(sigs);
}

static void fire(JNIEnv *env, int target, const char *name, double value) {
    fire_full(env, target, name, value, NULL, NULL);
}

/* ---------------------------------------------------------------- engine state */

typedef struct {
    int loaded;
    int state;
    int cue;
    int error;
    double position;     /* ms */
    double duration;     /* ms, 0 when unknown */
    double pitch_value;  /* PITCH_VALUE, 0..1, 0.5 = no change */
    double pitch_range;  /* PITCH_RANGE */
    double bpm;
    double down_beat;
    double params[32];   /* by IMixPlayer.Parameters ordinal */
    double mix_in_pos, mix_in_length, mix_out_pos, mix_out_length;
    int analysis_pending;
} deck_t;

static pthread_mutex_t state_lock = PTHREAD_MUTEX_INITIALIZER;
static deck_t decks[MAX_DECKS];
static double mixer[32];            /* by IMixMixer.Parameters ordinal */
static int master_deck;

static struct {
    int sample_rate, buffer_size, fast_mixer, audio_out_off, outputs, ablink, decoder_option;
    int snap_quantize, sampler_quantize, sync_mode, master_limiter;
    double ablink_latency;
    int analysis_flags[8];
} engine;

static int fx_selected[2], fx_enabled[2];
static double fx_x[2], fx_y[2];

static struct {
    int state, current_deck, manual_mode, manual_transition, transition_mode;
} autodj;

static int analysis_pending;

static struct {
    int on;
    int start_pending, stop_pending;
    FILE *file;                /* Ogg recorder: the output file */
    jobject *buffers;          /* MediaCodec recorder: the encoder's input buffers */
    int n_buffers;
    int free_idx[64];
    int n_free;
    double frames_due;
} rec;

static pthread_t clock_thread;
static int clock_started;

/* Deck speed from the pitch slider: PITCH_VALUE 0.5 is 1.0, and with PITCH_RANGE 1.0 the value v
 * gives 2 - 2v, the ratio that PitchView reads back from the "pitch" callback. */
static double deck_speed(deck_t *d) {
    return 1.0 + (1.0 - 2.0 * d->pitch_value) * d->pitch_range;
}

static void reset_deck(deck_t *d) {
    memset(d, 0, sizeof *d);
    d->state = ST_STOP;
    d->pitch_value = 0.5;
    d->pitch_range = 1.0;
}

static void reset_state(void) {
    for (int i = 0; i < MAX_DECKS; i++) reset_deck(&decks[i]);
    memset(mixer, 0, sizeof mixer);
    mixer[0] = 1.0; /* MASTER_VOL */
    memset(&autodj, 0, sizeof autodj);
    analysis_pending = 0;
}

static deck_t *deck_at(int idx) {
    return (idx >= 0 && idx < MAX_DECKS) ? &decks[idx] : NULL;
}

static double now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

/* ---------------------------------------------------------------- recorder, on the clock thread */

static void put_le(unsigned char *p, unsigned long v, int n) {
    for (int i = 0; i < n; i++) p[i] = (unsigned char) (v >> (8 * i));
}

/* Writes the WAV header of the recorded stream at the file's start: 16-bit PCM at the engine's
 * rate, data_bytes long (0 while recording; completed when it stops). */
static void write_wav_header(FILE *f, unsigned long data_bytes) {
    unsigned char h[44];
    unsigned long rate = (unsigned long) engine.sample_rate;
    memcpy(h, "RIFF", 4);
    put_le(h + 4, 36 + data_bytes, 4);
    memcpy(h + 8, "WAVEfmt ", 8);
    put_le(h + 16, 16, 4);
    put_le(h + 20, 1, 2); /* PCM */
    put_le(h + 22, RECORD_CHANNELS, 2);
    put_le(h + 24, rate, 4);
    put_le(h + 28, rate * RECORD_CHANNELS * 2, 4);
    put_le(h + 32, RECORD_CHANNELS * 2, 2);
    put_le(h + 34, 16, 2);
    memcpy(h + 36, "data", 4);
    put_le(h + 40, data_bytes, 4);
    fseek(f, 0, SEEK_SET);
    fwrite(h, 1, sizeof h, f);
}

static void record_tick(JNIEnv *env, double elapsed_ms) {
    int start, stop, on;
    pthread_mutex_lock(&state_lock);
    start = rec.start_pending;
    stop = rec.stop_pending;
    on = rec.on;
    rec.start_pending = rec.stop_pending = 0;
    pthread_mutex_unlock(&state_lock);

    if (start) {
        fire(env, T_RECORDER, "state", 1);
    }
    if (on) {
        pthread_mutex_lock(&state_lock);
        rec.frames_due += elapsed_ms * engine.sample_rate / 1000.0;
        int frames = (int) rec.frames_due;
        pthread_mutex_unlock(&state_lock);
        if (frames > 0) {
            if (rec.file != NULL) {
                static const char zeros[4096];
                size_t bytes = (size_t) frames * RECORD_CHANNELS * 2;
                while (bytes > 0) {
                    size_t chunk = bytes < sizeof zeros ? bytes : sizeof zeros;
                    fwrite(zeros, 1, chunk, rec.file);
                    bytes -= chunk;
                }
                fflush(rec.file);
                pthread_mutex_lock(&state_lock);
                rec.frames_due -= frames;
                pthread_mutex_unlock(&state_lock);
                fire(env, T_RECORDER, "data_sent_to_encoder", frames);
            } else if (rec.n_buffers > 0) {
                int idx = -1;
                pthread_mutex_lock(&state_lock);
                if (rec.n_free > 0) idx = rec.free_idx[--rec.n_free];
                pthread_mutex_unlock(&state_lock);
                if (idx >= 0 && idx < rec.n_buffers) {
                    char *addr = (*env)->GetDirectBufferAddress(env, rec.buffers[idx]);
                    jlong capacity = (*env)->GetDirectBufferCapacity(env, rec.buffers[idx]);
                    long bytes = (long) frames * RECORD_CHANNELS * 2;
                    if (capacity > 0 && bytes > capacity) bytes = (long) (capacity / 4) * 4;
                    if (bytes > 0xFFFFFF) bytes = 0xFFFFFF & ~3L;
                    if (addr != NULL) memset(addr, 0, bytes);
                    pthread_mutex_lock(&state_lock);
                    rec.frames_due -= bytes / (RECORD_CHANNELS * 2);
                    pthread_mutex_unlock(&state_lock);
                    fire(env, T_RECORDER, "buffer_ready", (double) ((idx << 24) | (int) bytes));
                }
                fire(env, T_RECORDER, "get_free_buffer", 0);
            }
        }
    }
    if (stop) {
        if (rec.file != NULL) {
            long end = ftell(rec.file);
            write_wav_header(rec.file, end > 44 ? (unsigned long) (end - 44) : 0);
            fclose(rec.file);
            rec.file = NULL;
        } else if (rec.n_buffers > 0) {
            int idx = -1;
            pthread_mutex_lock(&state_lock);
            if (rec.n_free > 0) idx = rec.free_idx[--rec.n_free];
            pthread_mutex_unlock(&state_lock);
            if (idx >= 0 && idx < rec.n_buffers)
                fire(env, T_RECORDER, "buffer_ready", (double) (jint) (0x80000000u | (unsigned) (idx << 24)));
        }
        fire(env, T_RECORDER, "state", 0);
        pthread_mutex_lock(&state_lock);
        for (int i = 0; i < rec.n_buffers; i++) (*env)->DeleteGlobalRef(env, rec.buffers[i]);
        free(rec.buffers);
        rec.buffers = NULL;
        rec.n_buffers = 0;
        rec.n_free = 0;
        pthread_mutex_unlock(&state_lock);
    }
}

/* the sampler's pads, in their player slots: with DjMixSampler below */
static void sampler_tick(JNIEnv *env, double elapsed_ms);
static void sampler_track_set(JNIEnv *env, int slot, int was_playing);
static void sampler_state_set(JNIEnv *env, int slot, int was_playing);
static void sampler_loop_set(JNIEnv *env, int slot, double value);

/* ---------------------------------------------------------------- clock thread */

static void *clock_run(void *arg) {
    (void) arg;
    JNIEnv *env;
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL) != JNI_OK) return NULL;
    double last = now_ms();
    for (;;) {
        usleep(CLOCK_MS * 1000);
        double now = now_ms();
        double elapsed = now - last;
        last = now;
        if ((*env)->PushLocalFrame(env, 64) != 0) continue;

        double pos[2];
        int playing[2], ended[2], analysed[2], global_analysis;
        pthread_mutex_lock(&state_lock);
        for (int i = 0; i < 2; i++) {
            deck_t *d = &decks[i];
            playing[i] = d->loaded && d->state == ST_PLAY;
            ended[i] = 0;
            if (playing[i]) {
                d->position += elapsed * deck_speed(d);
                if (d->position < 0) d->position = 0;
                if (d->duration > 0 && d->position >= d->duration) {
                    d->position = d->duration;
                    d->state = ST_STOP;
                    ended[i] = 1;
                }
            }
            pos[i] = d->position;
            analysed[i] = d->analysis_pending;
            d->analysis_pending = 0;
        }
        global_analysis = analysis_pending;
        analysis_pending = 0;
        pthread_mutex_unlock(&state_lock);

        for (int i = 0; i < 2; i++) {
            if (playing[i]) fire(env, T_PLAYER_A + i, "position", pos[i]);
            if (ended[i]) fire(env, T_PLAYER_A + i, "play_state", 0);
            if (analysed[i]) {
                fire(env, T_ANALYSER_PLAYER_A + i, "end", 1);
                fire(env, T_ANALYSER, "end", 1);
            }
        }
        if (global_analysis) fire(env, T_ANALYSER, "end", 1);
        record_tick(env, elapsed);
        sampler_tick(env, elapsed);

        (*env)->PopLocalFrame(env, NULL);
    }
    return NULL;
}

static void ensure_clock(void) {
    pthread_mutex_lock(&state_lock);
    if (!clock_started) {
        clock_started = 1;
        pthread_create(&clock_thread, NULL, clock_run, NULL);
        pthread_detach(clock_thread);
    }
    pthread_mutex_unlock(&state_lock);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) reserved;
    g_vm = vm;
    engine.sample_rate = 44100;
    engine.buffer_size = 1024;
    reset_state();
    return JNI_VERSION_1_6;
}

/* ---------------------------------------------------------------- DjMixListening */

JNIEXPORT jboolean J(DjMixListening, registerListener)(JNIEnv *env, jobject thiz, jobject target, jstring name,
        jstring className, jstring method, jstring sig, jobject obj) {
    return add_listener(env, enum_ordinal(env, target), 0, name, method, sig, obj);
}

JNIEXPORT jboolean J(DjMixListening, unRegisterListener)(JNIEnv *env, jobject thiz, jobject target, jobject obj) {
    return remove_listeners(env, enum_ordinal(env, target), obj);
}

JNIEXPORT void J(DjMixListening, registerListenerToNativeHandler)(JNIEnv *env, jobject thiz, jlong handle, jstring name,
        jstring className, jstring method, jstring sig, jobject obj) {
    add_listener(env, T_NATIVE_HANDLE, handle, name, method, sig, obj);
}

/* ---------------------------------------------------------------- DjMixEngine */

JNIEXPORT jboolean J(DjMixEngine, initialize)(JNIEnv *env, jobject thiz, jint sampleRate, jint bufferSize,
        jstring outputAPI, jstring inputAPI, jstring outDev, jstring inDev, jboolean inputEnabled,
        jboolean processingEnabled, jobject e) {
    pthread_mutex_lock(&state_lock);
    engine.sample_rate = sampleRate > 0 ? sampleRate : 44100;
    engine.buffer_size = bufferSize;
    pthread_mutex_unlock(&state_lock);
    ensure_clock();
    return JNI_TRUE;
}

JNIEXPORT jboolean J(DjMixEngine, shutdown)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&state_lock);
    reset_state();
    if (rec.on) {
        rec.on = 0;
        rec.stop_pending = 1;
    }
    pthread_mutex_unlock(&state_lock);
    return JNI_TRUE;
}

#define ENGINE_SETTER(name, jtype, field) \
    JNIEXPORT void J(DjMixEngine, name)(JNIEnv *env, jobject thiz, jtype v) { \
        pthread_mutex_lock(&state_lock); engine.field = v; pthread_mutex_unlock(&state_lock); }

ENGINE_SETTER(useFastMixer, jboolean, fast_mixer)
ENGINE_SETTER(changeAudioOutState, jboolean, audio_out_off)
ENGINE_SETTER(setOutputsNumber, jint, outputs)
ENGINE_SETTER(enableABLink, jboolean, ablink)
ENGINE_SETTER(setABLinkLatency, jdouble, ablink_latency)
ENGINE_SETTER(setDecoderOption, jint, decoder_option)
ENGINE_SETTER(setSnapAndQuantize, jboolean, snap_quantize)
ENGINE_SETTER(setSamplerQuantize, jint, sampler_quantize)
ENGINE_SETTER(setSyncMode, jint, sync_mode)
ENGINE_SETTER(setMasterLimiter, jboolean, master_limiter)

/* Offline rendering renders the automix faster than real time; the stand-in renders nothing. */
JNIEXPORT void J(DjMixEngine, startOfflineRendering)(JNIEnv *env, jobject thiz, jstring path) {}

JNIEXPORT void J(DjMixEngine, stopOfflineRendering)(JNIEnv *env, jobject thiz) {}

JNIEXPORT jboolean J(DjMixEngine, hasNeon)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }

JNIEXPORT jlong J(DjMixEngine, getTotalMemoryUsedForCaching)(JNIEnv *env, jobject thiz) { return 0; }

/* ---------------------------------------------------------------- DjMixPlayer */

/* Track duration in ms from the app's own DjMixDroidDecoder.getTrackSize, or 0 when unknown. */
static double track_duration(JNIEnv *env, jstring path) {
    jclass cls = (*env)->FindClass(env, "com/evlevan/common/djmix/DjMixDroidDecoder");
    if (cls == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "getTrackSize", "(Ljava/lang/String;)J");
    jlong ms = m ? (*env)->CallStaticLongMethod(env, cls, m, path) : 0;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        ms = 0;
    }
    (*env)->DeleteLocalRef(env, cls);
    return ms > 0 ? (double) ms : 0;
}

/* ---------------------------------------------------------------- cue, loop and locators of decks A and B */

#define N_LOCATORS 8
#define LOOP_ID_MAX 10 /* DjMixPlayer.AutoLoopLengthId: 1/32 beat (0) to 32 beats (10) */
enum { LOC_TOUCHED_DOWN, LOC_TOUCHED_UP, LOC_REMOVE }; /* IMixPlayer.LocatorAction ordinals */

/* Cue and locators are shares of the track, the loop start is in ms; -1 is unset. The loop length
 * starts at 4 beats (AutoLoopLengthId.beat4, 7), as the deck screen's loop button does. */
typedef struct {
    double cue;
    double locators[N_LOCATORS];
    double loop_start;
    int loop_id;
    int loop_active;
} marks_t;

static marks_t marks[2] = {{.loop_id = 7}, {.loop_id = 7}};

static double deck_share(deck_t *d) {
    return d->duration > 0 ? d->position / d->duration : 0;
}

static void clear_marks(marks_t *m) {
    m->cue = -1;
    m->loop_start = -1;
    m->loop_active = 0;
    for (int i = 0; i < N_LOCATORS; i++) m->locators[i] = -1;
}

/* Calls the listeners of (target, name) with the n values, as ([FI)V. */
static void fire_floats(JNIEnv *env, int target, const char *name, const float *values, int n) {
    fire_full(env, target, name, n, NULL, values);
}

/* "cue_pos": {share, set}. "locator_state": {locator, share, set}. "loop": {start ms, length ms,
 * length id, active, set}; the length needs the tempo, so it is 0 while the BPM is unknown. */
static void report_cue(JNIEnv *env, int idx, double cue) {
    float v[2] = {(float) cue, cue >= 0};
    fire_floats(env, T_PLAYER_A + idx, "cue_pos", v, 2);
}

static void report_locator(JNIEnv *env, int idx, int locator, double share) {
    float v[3] = {(float) locator, (float) share, share >= 0};
    fire_floats(env, T_PLAYER_A + idx, "locator_state", v, 3);
}

static void report_loop(JNIEnv *env, int idx) {
    pthread_mutex_lock(&state_lock);
    marks_t m = marks[idx];
    double bpm = decks[idx].bpm;
    pthread_mutex_unlock(&state_lock);
    double beats = (double) (1 << m.loop_id) / 32;
    float v[5] = {(float) m.loop_start, (float) (bpm > 0 ? beats * 60000.0 / bpm : 0), (float) m.loop_id,
            m.loop_active, m.loop_start >= 0};
    fire_floats(env, T_PLAYER_A + idx, "loop", v, 5);
}

static void report_marks(JNIEnv *env, int idx) {
    pthread_mutex_lock(&state_lock);
    marks_t m = marks[idx];
    pthread_mutex_unlock(&state_lock);
    report_cue(env, idx, m.cue);
    for (int i = 0; i < N_LOCATORS; i++) report_locator(env, idx, i, m.locators[i]);
    report_loop(env, idx);
}

/* LOOP turns a loop at the deck's position on, or off again; LOOP_LENGTH picks its length. Called
 * with state_lock held; tells whether the loop changed. */
static int set_loop(deck_t *d, int idx, int length, double value) {
    if (idx >= 2) return 0;
    marks_t *m = &marks[idx];
    if (length) {
        if (value < 0 || value > LOOP_ID_MAX) return 0;
        m->loop_id = (int) value;
    } else {
        if (!d->loaded) return 0;
        m->loop_active = !m->loop_active;
        if (m->loop_active) m->loop_start = d->position;
    }
    return 1;
}

JNIEXPORT jboolean J(DjMixPlayer, setPlayerTrack)(JNIEnv *env, jobject thiz, jint idx, jstring path, jstring name,
        jint dataBufferId, jlong totalSampleCount) {
    deck_t *d = deck_at(idx);
    if (d == NULL) return JNI_FALSE;
    char cpath[1024];
    copy_jstring(env, path, cpath, sizeof cpath);
    int readable = cpath[0] != 0 && access(cpath, R_OK) == 0;
    double duration = readable ? track_duration(env, path) : 0;

    pthread_mutex_lock(&state_lock);
    int old_state = d->state;
    d->loaded = readable;
    d->position = 0;
    d->duration = duration;
    d->bpm = 0;
    d->down_beat = 0;
    d->cue = 0;
    d->state = readable ? ST_PAUSE : ST_STOP;
    d->error = (cpath[0] != 0 && !readable) ? ERROR_MISSING_FILE : 0;
    if (readable && idx < 2) d->analysis_pending = 1;
    if (idx < 2) clear_marks(&marks[idx]);
    pthread_mutex_unlock(&state_lock);

    if (idx < 2) {
        if (old_state == ST_PLAY) fire(env, T_PLAYER_A + idx, "play_state", 0);
        fire(env, T_PLAYER_A + idx, "position", 0);
        fire(env, T_PLAYER_A + idx, "peak_has_changed", 1);
        fire(env, T_PLAYER_A + idx, "beatgrid_bpm", 0);
        /* the file is read from storage, so it is all there at once */
        fire(env, T_PLAYER_A + idx, "caching_progress", readable ? 1.0 : 0);
        report_marks(env, idx);
    }
    if (idx >= 2) sampler_track_set(env, idx, old_state == ST_PLAY);
    if (readable) ensure_clock();
    return (cpath[0] == 0 || readable) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void J(DjMixPlayer, setPlayerParameter)(JNIEnv *env, jobject thiz, jint idx, jobject param, jdouble value) {
    deck_t *d = deck_at(idx);
    if (d == NULL) return;
    char pname[48];
    enum_name(env, param, pname, sizeof pname);
    int ord = enum_ordinal(env, param);
    const char *cb = NULL;
    double cb_value = value;
    int pitch_changed = 0, loop_changed = 0;
    double speed = 1.0;

    pthread_mutex_lock(&state_lock);
    if (ord >= 0 && ord < 32) d->params[ord] = value;
    if (strcmp(pname, "PITCH_VALUE") == 0) {
        d->pitch_value = value;
        pitch_changed = 1;
    } else if (strcmp(pname, "PITCH_RANGE") == 0) {
        d->pitch_range = value;
        pitch_changed = 1;
    } else if (strcmp(pname, "PITCH_MODE") == 0) {
        cb = "pitch_mode";
    } else if (strcmp(pname, "SEEK_TO") == 0) {
        d->position = value < 0 ? 0 : value;
        if (d->duration > 0 && d->position > d->duration) d->position = d->duration;
        cb = "position";
        cb_value = d->position;
    } else if (strcmp(pname, "LOOP") == 0 || strcmp(pname, "LOOP_LENGTH") == 0) {
        loop_changed = set_loop(d, idx, pname[4] != 0, value);
    } else if (strcmp(pname, "LOOP_MODE") == 0) {
        cb = "loop_mode";
    } else if (strcmp(pname, "BEATGRID_SET_BPM") == 0) {
        d->bpm = value;
        cb = "beatgrid_bpm";
    } else if (strcmp(pname, "BEATGRID_SET_MASTERDOWNBEAT") == 0) {
        d->down_beat = value;
    } else if (strcmp(pname, "BEATGRID_END_EDITING") == 0) {
        cb = "beatgrid_end"; /* an edit is over: the deck's index */
        cb_value = idx;
    }
    speed = deck_speed(d);
    double pitch_value = d->pitch_value;
    pthread_mutex_unlock(&state_lock);

    if (idx >= 2 && strcmp(pname, "LOOP_MODE") == 0) sampler_loop_set(env, idx, value);
    if (idx >= 2) return;
    if (pitch_changed) {
        fire(env, T_PLAYER_A + idx, "pitch", speed);
        fire(env, T_PLAYER_A + idx, "normalized_pitch", pitch_value);
    }
    if (cb != NULL) fire(env, T_PLAYER_A + idx, cb, cb_value);
    if (loop_changed) report_loop(env, idx);
}

#define MIX_SETTER(name, field, cb) \
    JNIEXPORT jdouble J(DjMixPlayer, name)(JNIEnv *env, jobject thiz, jint idx, jdouble value, jboolean isValue) { \
        deck_t *d = deck_at(idx); \
        if (d == NULL) return 0; \
        pthread_mutex_lock(&state_lock); d->field = value; pthread_mutex_unlock(&state_lock); \
        if (cb != NULL && idx < 2) fire(env, T_PLAYER_A + idx, cb, value); \
        return value; }

MIX_SETTER(setPlayerMixInPos, mix_in_pos, "mixInPosition")
MIX_SETTER(setPlayerMixInLength, mix_in_length, NULL)
MIX_SETTER(setPlayerMixOutPos, mix_out_pos, "mixOutPosition")
MIX_SETTER(setPlayerMixOutLength, mix_out_length, NULL)

JNIEXPORT jobject J(DjMixPlayer, getPlayerState)(JNIEnv *env, jobject thiz, jint idx) {
    deck_t *d = deck_at(idx);
    pthread_mutex_lock(&state_lock);
    int state = d ? d->state : ST_STOP;
    pthread_mutex_unlock(&state_lock);
    jclass cls = (*env)->FindClass(env, "com/evlevan/common/djmix/IMixPlayer$PlayerState");
    if (cls == NULL) return NULL;
    jmethodID values = (*env)->GetStaticMethodID(env, cls, "values", "()[Lcom/evlevan/common/djmix/IMixPlayer$PlayerState;");
    jobjectArray all = (jobjectArray) (*env)->CallStaticObjectMethod(env, cls, values);
    jobject result = (*env)->GetObjectArrayElement(env, all, state);
    (*env)->DeleteLocalRef(env, all);
    (*env)->DeleteLocalRef(env, cls);
    return result;
}

JNIEXPORT void J(DjMixPlayer, setMasterDownBeat)(JNIEnv *env, jobject thiz, jint idx) {
    pthread_mutex_lock(&state_lock);
    master_deck = idx;
    pthread_mutex_unlock(&state_lock);
}

JNIEXPORT jboolean J(DjMixPlayer, setCueState)(JNIEnv *env, jobject thiz, jint idx, jobject cueState) {
    deck_t *d = deck_at(idx);
    if (d == NULL) return JNI_FALSE;
    int cue = enum_ordinal(env, cueState);
    int set = 0, back = 0;
    pthread_mutex_lock(&state_lock);
    d->cue = cue;
    /* CUE on a paused deck sets the cue point where it stands; on a playing deck it goes back
     * there and pauses */
    if (cue == 1 && idx < 2 && d->loaded) {
        marks_t *m = &marks[idx];
        if (d->state != ST_PLAY) {
            m->cue = deck_share(d);
            set = 1;
        } else if (m->cue >= 0) {
            d->position = m->cue * d->duration;
            d->state = ST_PAUSE;
            back = 1;
        }
    }
    double cue_share = idx < 2 ? marks[idx].cue : -1, position = d->position;
    pthread_mutex_unlock(&state_lock);
    if (idx < 2) fire(env, T_PLAYER_A + idx, "cue_state", cue);
    if (set) report_cue(env, idx, cue_share);
    if (back) {
        fire(env, T_PLAYER_A + idx, "play_state", 0);
        fire(env, T_PLAYER_A + idx, "position", position);
    }
    return JNI_TRUE;
}

/* A deck plays only with a track loaded. The "play_state" callback tells whether the deck plays:
 * 1 when it starts, 0 when it stops. */
JNIEXPORT void J(DjMixPlayer, setPlayerState)(JNIEnv *env, jobject thiz, jint idx, jobject playerState) {
    deck_t *d = deck_at(idx);
    if (d == NULL) return;
    int state = enum_ordinal(env, playerState);
    if (state < ST_PLAY || state > ST_STOP) return;
    pthread_mutex_lock(&state_lock);
    int was_playing = d->state == ST_PLAY;
    if (state != ST_PLAY || d->loaded) d->state = state;
    int playing = d->state == ST_PLAY;
    pthread_mutex_unlock(&state_lock);
    if (playing != was_playing && idx < 2) fire(env, T_PLAYER_A + idx, "play_state", playing);
    if (idx >= 2) sampler_state_set(env, idx, was_playing);
    if (playing) ensure_clock();
}

JNIEXPORT void J(DjMixPlayer, scratchEvent)(JNIEnv *env, jobject thiz, jint idx, jobject param, jdouble x, jdouble y) {}

JNIEXPORT jint J(DjMixPlayer, getLoadingErrorCode)(JNIEnv *env, jobject thiz, jint idx) {
    deck_t *d = deck_at(idx);
    return d ? d->error : 0;
}

/* Syncing needs the BPM of both decks, which the stand-in doesn't know. */
JNIEXPORT void J(DjMixPlayer, syncPlayer)(JNIEnv *env, jobject thiz, jint idx) {}

/* A touched locator is set where the deck stands, or the deck goes to it when it is set already;
 * REMOVE clears it. */
JNIEXPORT void J(DjMixPlayer, locatorAction)(JNIEnv *env, jobject thiz, jint idx, jint locator, jobject action) {
    if (idx < 0 || idx >= 2 || locator < 0 || locator >= N_LOCATORS) return;
    deck_t *d = &decks[idx];
    int act = enum_ordinal(env, action), seek = 0;
    pthread_mutex_lock(&state_lock);
    double *share = &marks[idx].locators[locator];
    if (act == LOC_REMOVE) {
        *share = -1;
    } else if (act == LOC_TOUCHED_DOWN && d->loaded) {
        if (*share < 0) *share = deck_share(d);
        else {
            d->position = *share * d->duration;
            seek = 1;
        }
    }
    double value = *share, position = d->position;
    pthread_mutex_unlock(&state_lock);
    if (seek) fire(env, T_PLAYER_A + idx, "position", position);
    else if (act != LOC_TOUCHED_UP) report_locator(env, idx, locator, value);
}

/* The cue, loop and locators saved with the track (MvCollectionController.idCues order: main cue,
 * loop length id or -1 when the loop was off, loop start, locators 1 to 8), reported as on load. */
JNIEXPORT void J(DjMixPlayer, setDbParams)(JNIEnv *env, jobject thiz, jint idx, jdoubleArray params) {
    if (idx < 0 || idx >= 2 || params == NULL) return;
    double v[3 + N_LOCATORS];
    for (int i = 0; i < 3 + N_LOCATORS; i++) v[i] = -1;
    jsize n = (*env)->GetArrayLength(env, params);
    (*env)->GetDoubleArrayRegion(env, params, 0, n < 3 + N_LOCATORS ? n : 3 + N_LOCATORS, v);
    pthread_mutex_lock(&state_lock);
    marks_t *m = &marks[idx];
    m->cue = v[0];
    m->loop_active = v[1] >= 0 && v[1] <= LOOP_ID_MAX;
    if (m->loop_active) m->loop_id = (int) v[1];
    m->loop_start = v[2];
    for (int i = 0; i < N_LOCATORS; i++) m->locators[i] = v[3 + i];
    pthread_mutex_unlock(&state_lock);
    report_marks(env, idx);
}

JNIEXPORT jboolean J(DjMixPlayer, isPlaying)(JNIEnv *env, jobject thiz, jint idx) {
    deck_t *d = deck_at(idx);
    return (d && d->state == ST_PLAY) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray J(DjMixPlayer, getPlayerPeakArray)(JNIEnv *env, jobject thiz, jint idx, jint kind) {
    return (*env)->NewByteArray(env, 0);
}

JNIEXPORT jfloat J(DjMixPlayer, getPlayerBpm)(JNIEnv *env, jobject thiz, jint idx) {
    deck_t *d = deck_at(idx);
    return d ? (jfloat) d->bpm : 0;
}

JNIEXPORT jdouble J(DjMixPlayer, getPlayerDownBeat)(JNIEnv *env, jobject thiz, jint idx) {
    deck_t *d = deck_at(idx);
    return d ? d->down_beat : 0;
}

/* ---------------------------------------------------------------- DjMixMixer */

/* Listener name of each IMixMixer.Parameters ordinal; the last three have none. */
static const char *mixer_names[] = {
    "master_vol", "cross_fader", "volumeA", "volumeB", "gainA", "gainB", "bassA", "bassB", "midA", "midB",
    "trebleA", "trebleB", "cueMonitorA", "cueMonitorB", "monitorMix", "monitorVol", "samplerA_gain",
    "samplerB_gain", NULL, NULL, NULL
};

JNIEXPORT void J(DjMixMixer, setMixerParameter)(JNIEnv *env, jobject thiz, jobject param, jdouble value) {
    int ord = enum_ordinal(env, param);
    if (ord < 0 || ord >= 32) return;
    pthread_mutex_lock(&state_lock);
    mixer[ord] = value;
    pthread_mutex_unlock(&state_lock);
    if (ord < (int) (sizeof mixer_names / sizeof mixer_names[0]) && mixer_names[ord] != NULL)
        fire(env, T_MIXER, mixer_names[ord], value);
}

JNIEXPORT jdouble J(DjMixMixer, getMixerParameter)(JNIEnv *env, jobject thiz, jobject param) {
    int ord = enum_ordinal(env, param);
    if (ord < 0 || ord >= 32) return 0;
    pthread_mutex_lock(&state_lock);
    double v = mixer[ord];
    pthread_mutex_unlock(&state_lock);
    return v;
}

/* ---------------------------------------------------------------- DjMixAnalyser */

JNIEXPORT jint J(DjMixAnalyser, autocutTrack)(JNIEnv *env, jobject thiz, jstring in, jstring cues, jint forcePlayer,
        jstring artist, jstring title, jdouble interval, jdouble threshold) {
    return 0;
}

/* The analysis finds nothing; its end is reported from the clock thread, as an engine would. */
JNIEXPORT void J(DjMixAnalyser, analyseTrack)(JNIEnv *env, jobject thiz, jstring path, jstring uuid) {
    pthread_mutex_lock(&state_lock);
    analysis_pending = 1;
    pthread_mutex_unlock(&state_lock);
    ensure_clock();
}

JNIEXPORT void J(DjMixAnalyser, removeAnalysis)(JNIEnv *env, jobject thiz, jstring uuid) {}

JNIEXPORT jdoubleArray J(DjMixAnalyser, getAnalysedTransitionAreas)(JNIEnv *env, jobject thiz) {
    return (*env)->NewDoubleArray(env, 0);
}

JNIEXPORT jbyteArray J(DjMixAnalyser, getAnalysedPeakArray)(JNIEnv *env, jobject thiz, jint bins) {
    return (*env)->NewByteArray(env, 0);
}

JNIEXPORT void J(DjMixAnalyser, setAnalysisFlags)(JNIEnv *env, jobject thiz, jint flag, jint group, jboolean active) {
    pthread_mutex_lock(&state_lock);
    if (group >= 0 && group < 8) {
        if (active) engine.analysis_flags[group] |= flag;
        else engine.analysis_flags[group] &= ~flag;
    }
    pthread_mutex_unlock(&state_lock);
}

JNIEXPORT void J(DjMixAnalyser, cancelAnalysis)(JNIEnv *env, jobject thiz, jint reason) {
    pthread_mutex_lock(&state_lock);
    analysis_pending = 0;
    pthread_mutex_unlock(&state_lock);
}

JNIEXPORT jstring J(DjMixAnalyser, getAnalysedKey)(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, ""); }

JNIEXPORT jfloat J(DjMixAnalyser, getAnalysedBpm)(JNIEnv *env, jobject thiz) { return 0; }

JNIEXPORT jdouble J(DjMixAnalyser, getAnalysedDownBeat)(JNIEnv *env, jobject thiz) { return 0; }

/* ---------------------------------------------------------------- DjMixFx */

/* The effects the FX units offer, by native index; FxView knows each of these names. The stand-in
 * keeps the selection and state of each unit but applies no effect. */
static const char *fx_names[] = {
    "Bi-Filter", "Low-Pass", "Hi-Pass", "Delay", "Echo", "Brake", "Roll", "Chopper", "Cut", "Phaser",
    "X-Phaser", "Jet", "Flanger", "Crush", "Reverb", "Bliss"
};

JNIEXPORT jobjectArray J(DjMixFx, getFxList)(JNIEnv *env, jobject thiz) {
    int n = sizeof fx_names / sizeof fx_names[0];
    jclass string_cls = (*env)->FindClass(env, "java/lang/String");
    jobjectArray list = (*env)->NewObjectArray(env, n, string_cls, NULL);
    for (int i = 0; i < n; i++) {
        jstring s = (*env)->NewStringUTF(env, fx_names[i]);
        (*env)->SetObjectArrayElement(env, list, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return list;
}

JNIEXPORT void J(DjMixFx, selectFx)(JNIEnv *env, jobject thiz, jint unit, jint fx) {
    if (unit < 0 || unit > 1) return;
    pthread_mutex_lock(&state_lock);
    fx_selected[unit] = fx;
    pthread_mutex_unlock(&state_lock);
    fire(env, T_FX_A + unit, "selected_fx", fx);
}

JNIEXPORT void J(DjMixFx, setFxParam)(JNIEnv *env, jobject thiz, jint unit, jdouble x, jdouble y) {
    if (unit < 0 || unit > 1) return;
    pthread_mutex_lock(&state_lock);
    fx_x[unit] = x;
    fx_y[unit] = y;
    pthread_mutex_unlock(&state_lock);
}

JNIEXPORT void J(DjMixFx, activateFx)(JNIEnv *env, jobject thiz, jint unit, jboolean activate) {
    if (unit < 0 || unit > 1) return;
    pthread_mutex_lock(&state_lock);
    fx_enabled[unit] = activate ? 1 : 0;
    pthread_mutex_unlock(&state_lock);
    fire(env, T_FX_A + unit, "fx_enabled", activate ? 1 : 0);
}

/* ---------------------------------------------------------------- DjMixSampler */

/*
 * A pad of layer L (0 for deck A's sampler, 1 for deck B's) plays in the player slot
 * L + 2 + 2 * pad (DjMixSamplesManager.getSampleIndex). It plays one voice at a time, and its
 * sampler's listeners get {pad, value}: "num_playing_voices" when it starts or falls silent,
 * "actual_start" each time it starts, "is_looping" when its LOOP_MODE is set. A looped pad plays
 * until it is stopped; a one-shot pad stops at the end of its sample, when its length is known.
 */
static int pad_looping[MAX_DECKS];

/* Calls the listeners of `name` of the slot's sampler with {pad, value}. */
static void sampler_fire(JNIEnv *env, int slot, const char *name, double value) {
    int target = ((slot - 2) & 1) ? T_SAMPLER_B : T_SAMPLER_A;
    jfloat info[2] = {(jfloat) ((slot - 2) >> 1), (jfloat) value};
    fire_floats(env, target, name, info, 2);
}

/* A sample loaded into (or emptied from) a pad's slot: a pad that played falls silent. */
static void sampler_track_set(JNIEnv *env, int slot, int was_playing) {
    if (was_playing) sampler_fire(env, slot, "num_playing_voices", 0);
}

/* PLAY (re)starts a loaded pad's sample from its start, PAUSE and STOP silence it. */
static void sampler_state_set(JNIEnv *env, int slot, int was_playing) {
    pthread_mutex_lock(&state_lock);
    int playing = decks[slot].state == ST_PLAY;
    if (playing) decks[slot].position = 0;
    pthread_mutex_unlock(&state_lock);
    if (playing != was_playing) sampler_fire(env, slot, "num_playing_voices", playing);
    if (playing) sampler_fire(env, slot, "actual_start", 1);
}

static void sampler_loop_set(JNIEnv *env, int slot, double value) {
    pthread_mutex_lock(&state_lock);
    pad_looping[slot] = value != 0;
    pthread_mutex_unlock(&state_lock);
    sampler_fire(env, slot, "is_looping", value != 0);
}

/* On the clock thread: the playing pads' samples go on; a one-shot one ends at its length. */
static void sampler_tick(JNIEnv *env, double elapsed_ms) {
    int ended[MAX_DECKS] = {0};
    pthread_mutex_lock(&state_lock);
    for (int i = 2; i < MAX_DECKS; i++) {
        deck_t *d = &decks[i];
        if (!d->loaded || d->state != ST_PLAY) continue;
        d->position += elapsed_ms;
        if (d->duration <= 0 || d->position < d->duration) continue;
        if (pad_looping[i]) {
            while (d->position >= d->duration) d->position -= d->duration;
        } else {
            d->position = 0;
            d->state = ST_STOP;
            ended[i] = 1;
        }
    }
    pthread_mutex_unlock(&state_lock);
    for (int i = 2; i < MAX_DECKS; i++)
        if (ended[i]) sampler_fire(env, i, "num_playing_voices", 0);
}

JNIEXPORT void J(DjMixSampler, stopAllVoices)(JNIEnv *env, jobject thiz, jint sampler) {
    int stopped[MAX_DECKS] = {0};
    pthread_mutex_lock(&state_lock);
    for (int i = sampler ? 3 : 2; i < MAX_DECKS; i += 2) {
        stopped[i] = decks[i].state == ST_PLAY;
        if (stopped[i]) decks[i].state = ST_STOP;
    }
    pthread_mutex_unlock(&state_lock);
    for (int i = 2; i < MAX_DECKS; i++)
        if (stopped[i]) sampler_fire(env, i, "num_playing_voices", 0);
}

/* ---------------------------------------------------------------- DjMixAutoDj */

JNIEXPORT void J(DjMixAutoDj, start)(JNIEnv *env, jobject thiz, jboolean autoMix) {
    pthread_mutex_lock(&state_lock);
    autodj.state = 1;
    pthread_mutex_unlock(&state_lock);
    fire(env, T_AUTO_DJ, "state", 1);
}

JNIEXPORT void J(DjMixAutoDj, stop)(JNIEnv *env, jobject thiz, jboolean immediate) {
    pthread_mutex_lock(&state_lock);
    autodj.state = 0;
    pthread_mutex_unlock(&state_lock);
    fire(env, T_AUTO_DJ, "state", 0);
}

JNIEXPORT void J(DjMixAutoDj, nextTrack)(JNIEnv *env, jobject thiz, jboolean remove) {}

JNIEXPORT void J(DjMixAutoDj, prevTrack)(JNIEnv *env, jobject thiz) {}

JNIEXPORT void J(DjMixAutoDj, changeTransition)(JNIEnv *env, jobject thiz, jint deck) {}

JNIEXPORT void J(DjMixAutoDj, trackIsLoaded)(JNIEnv *env, jobject thiz, jint track, jint deck, jboolean failed) {}

JNIEXPORT void J(DjMixAutoDj, trackIsNotLoaded)(JNIEnv *env, jobject thiz, jint deck) {}

JNIEXPORT void J(DjMixAutoDj, setCurrentDeck)(JNIEnv *env, jobject thiz, jint deck) {
    pthread_mutex_lock(&state_lock);
    autodj.current_deck = deck;
    pthread_mutex_unlock(&state_lock);
    fire(env, T_AUTO_DJ, "current_deck", deck);
}

JNIEXPORT void J(DjMixAutoDj, setTransitionMode)(JNIEnv *env, jobject thiz, jobject mode) {
    int m = enum_ordinal(env, mode);
    pthread_mutex_lock(&state_lock);
    autodj.transition_mode = m;
    pthread_mutex_unlock(&state_lock);
}

JNIEXPORT jboolean J(DjMixAutoDj, isManualTransitionMode)(JNIEnv *env, jobject thiz) {
    return autodj.manual_mode ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobjectArray J(DjMixAutoDj, getTransitionList)(JNIEnv *env, jobject thiz) {
    jclass string_cls = (*env)->FindClass(env, "java/lang/String");
    return (*env)->NewObjectArray(env, 0, string_cls, NULL);
}

JNIEXPORT jint J(DjMixAutoDj, getManualTransition)(JNIEnv *env, jobject thiz) { return autodj.manual_transition; }

JNIEXPORT void J(DjMixAutoDj, setManualTransitionMode)(JNIEnv *env, jobject thiz, jboolean manual) {
    autodj.manual_mode = manual ? 1 : 0;
}

JNIEXPORT void J(DjMixAutoDj, selectManualTransition)(JNIEnv *env, jobject thiz, jint transition) {
    autodj.manual_transition = transition;
}

JNIEXPORT void J(DjMixAutoDj, reset)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&state_lock);
    autodj.state = 0;
    pthread_mutex_unlock(&state_lock);
}

/* There are no transitions, so none is best. */
JNIEXPORT jint J(DjMixAutoDj, getBestTransitionForLength)(JNIEnv *env, jobject thiz, jint deck, jdouble bpm, jdouble length) {
    return -1;
}

/* ---------------------------------------------------------------- DjMixCodec (the stand-in decodes nothing) */

JNIEXPORT void J(DjMixCodec, dataAvailable)(JNIEnv *env, jobject thiz, jlong handle, jint a, jint b, jint c) {}

JNIEXPORT void J(DjMixCodec, noMoreDataAvailable)(JNIEnv *env, jobject thiz, jlong handle) {}

JNIEXPORT void J(DjMixCodec, sendMediaInfoToNativeAudioFormat)(JNIEnv *env, jobject thiz, jlong handle, jint channels,
        jint sampleRate, jint bitDepth, jdouble maxDuration) {}

JNIEXPORT void J(DjMixCodec, sendBufferToNativeAudioFormat)(JNIEnv *env, jobject thiz, jlong handle, jobjectArray buffers) {}

/* ---------------------------------------------------------------- DjMixRecorder */

JNIEXPORT jboolean J(DjMixRecorder, openOggOutputFile)(JNIEnv *env, jobject thiz, jstring path, jint bitrate) {
    char cpath[1024];
    copy_jstring(env, path, cpath, sizeof cpath);
    pthread_mutex_lock(&state_lock);
    if (rec.file != NULL) fclose(rec.file);
    rec.file = cpath[0] ? fopen(cpath, "wb") : NULL;
    if (rec.file != NULL) write_wav_header(rec.file, 0);
    jboolean ok = rec.file != NULL ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&state_lock);
    return ok;
}

JNIEXPORT void J(DjMixRecorder, setNativeRecorderState)(JNIEnv *env, jobject thiz, jobject state) {
    int on = enum_ordinal(env, state) == 1;
    pthread_mutex_lock(&state_lock);
    if (on && !rec.on) {
        rec.on = 1;
        rec.frames_due = 0;
        rec.start_pending = 1;
    } else if (!on && rec.on) {
        rec.on = 0;
        rec.stop_pending = 1;
    }
    pthread_mutex_unlock(&state_lock);
    ensure_clock();
}

JNIEXPORT void J(DjMixRecorder, sendBufferToNativeRecorder)(JNIEnv *env, jobject thiz, jobjectArray buffers) {
    int n = buffers ? (*env)->GetArrayLength(env, buffers) : 0;
    jobject *refs = n > 0 ? malloc(n * sizeof(jobject)) : NULL;
    for (int i = 0; i < n; i++) {
        jobject b = (*env)->GetObjectArrayElement(env, buffers, i);
        refs[i] = (*env)->NewGlobalRef(env, b);
        (*env)->DeleteLocalRef(env, b);
    }
    pthread_mutex_lock(&state_lock);
    for (int i = 0; i < rec.n_buffers; i++) (*env)->DeleteGlobalRef(env, rec.buffers[i]);
    free(rec.buffers);
    rec.buffers = refs;
    rec.n_buffers = n;
    rec.n_free = 0;
    pthread_mutex_unlock(&state_lock);
}

JNIEXPORT void J(DjMixRecorder, sendEmptyBufferIndexToNativeRecorder)(JNIEnv *env, jobject thiz, jint index) {
    pthread_mutex_lock(&state_lock);
    if (rec.n_free < (int) (sizeof rec.free_idx / sizeof rec.free_idx[0])) rec.free_idx[rec.n_free++] = index;
    pthread_mutex_unlock(&state_lock);
}

/* ---------------------------------------------------------------- DjMixMidi */

/* The controllers that MidiDeviceManager and LegacyMidiDeviceManager name. */
static const char *midi_controllers[] = {
    "EvleVan U-MIX CONTROL", "EvleVan U-MIX CONTROL 2", "EvleVan U-MIX CONTROL PRO 2", "PIONEER DDJ-SB",
    "PIONEER DDJ-WeGO", "MIX2GO"
};

static int midi_device_open;

JNIEXPORT jboolean J(DjMixMidi, midiDeviceDetected)(JNIEnv *env, jobject thiz, jstring name) {
    char cname[128];
    copy_jstring(env, name, cname, sizeof cname);
    for (size_t i = 0; i < sizeof midi_controllers / sizeof midi_controllers[0]; i++) {
        if (strcmp(cname, midi_controllers[i]) == 0) {
            midi_device_open = 1;
            return JNI_TRUE;
        }
    }
    return JNI_FALSE;
}

JNIEXPORT void J(DjMixMidi, closeMidiDevice)(JNIEnv *env, jobject thiz) {
    midi_device_open = 0;
}

/* The callers pass the byte count first and the message's offset in the array last. */
JNIEXPORT jboolean J(DjMixMidi, midiMessageReceived)(JNIEnv *env, jobject thiz, jint count, jbyteArray msg, jint offset) {
    if (msg == NULL || count <= 0 || offset < 0 || offset + count > (*env)->GetArrayLength(env, msg)) return JNI_FALSE;
    jbyte *bytes = malloc(count);
    (*env)->GetByteArrayRegion(env, msg, offset, count, bytes);
    fire_full(env, T_MIDI, "msg_received", count, NULL, bytes);
    free(bytes);
    return JNI_TRUE;
}

/* ---------------------------------------------------------------- DjMixWaveforms (nothing is drawn) */

JNIEXPORT void J(DjMixWaveforms, createGlSession)(JNIEnv *env, jobject thiz) {}

JNIEXPORT void J(DjMixWaveforms, init)(JNIEnv *env, jobject thiz, jint w, jint h) {}

JNIEXPORT void J(DjMixWaveforms, draw)(JNIEnv *env, jobject thiz) {}

JNIEXPORT void J(DjMixWaveforms, pinch)(JNIEnv *env, jobject thiz, jfloat scale) {}

JNIEXPORT void J(DjMixWaveforms, resetScale)(JNIEnv *env, jobject thiz) {}

JNIEXPORT void J(DjMixWaveforms, setColours)(JNIEnv *env, jobject thiz, jint type, jbyte r, jbyte g, jbyte b,
        jbyte rb, jbyte gb, jbyte bb, jbyte rz, jbyte gz, jbyte bz) {}

/* ---------------------------------------------------------------- DjMixRemoteMedia (local sign-in and uploads) */

/*
 * No remote server is reached. ensureLogin hands DjMixJuce's URL handler a login URL under the
 * system property crossdj.remote.url (default http://localhost), whose redirect_uri is
 * REDIRECT_URI; the redirect that comes back to the app (anotherInstanceStarted) signs the service
 * in when it carries a code, and its query parameters are the user's properties. An upload copies
 * the mix file into <crossdj.uploads.dir>/<service>/ on a thread of its own, in UPLOAD_STEPS steps
 * of CLOCK_MS, with the details it was given in a .txt beside it.
 */
#include <sys/stat.h>

#define REDIRECT_URI "crossdj://oauth"
#define N_SERVICES 3
#define MAX_UPLOADS 16
#define UPLOAD_STEPS 100
#define T_UPLOAD_TASK 100 /* listener target of the upload in slot i: T_UPLOAD_TASK + i */

static const char *service_names[N_SERVICES] = {"SoundCloud", "Mixcloud", "Rdio"};

static pthread_mutex_t remote_lock = PTHREAD_MUTEX_INITIALIZER;
static char *auth_query[N_SERVICES]; /* the sign-in redirect's query, NULL while signed out */
static int login_pending = -1;       /* the service whose login URL went out */

typedef struct {
    int active, cancel, service;
    char key[1100], src[1024], dir[1100];
    char *details;
} upload_t;

static upload_t uploads[MAX_UPLOADS];
static char upload_src[1024];
static char *upload_details; /* the details of the next upload, one "name: value" a line */

static jstring empty_string(JNIEnv *env) { return (*env)->NewStringUTF(env, ""); }

static int service_index(JNIEnv *env, jobject service) {
    int ord = enum_ordinal(env, service);
    return ord >= 0 && ord < N_SERVICES ? ord : -1;
}

static void details_add(const char *name, const char *value) {
    size_t old = upload_details ? strlen(upload_details) : 0;
    upload_details = realloc(upload_details, old + strlen(name) + strlen(value) + 4);
    sprintf(upload_details + old, "%s: %s\n", name, value);
}

static void details_add_j(JNIEnv *env, const char *name, jstring value) {
    char c[2048];
    copy_jstring(env, value, c, sizeof c);
    details_add(name, c);
}

/* The value of a parameter of a URL query, %-decoded; 0 when the query has none. */
static int query_param(const char *query, const char *name, char *out, size_t size) {
    size_t len = strlen(name);
    for (const char *p = query; p != NULL && *p; p = strchr(p, '&'), p = p ? p + 1 : NULL) {
        if (strncmp(p, name, len) != 0 || p[len] != '=') continue;
        size_t n = 0;
        for (p += len + 1; *p && *p != '&' && *p != '#' && n + 1 < size; p++) {
            unsigned int c;
            if (*p == '%' && sscanf(p + 1, "%2x", &c) == 1) {
                out[n++] = (char) c;
                p += 2;
            } else {
                out[n++] = *p == '+' ? ' ' : *p;
            }
        }
        out[n] = 0;
        return 1;
    }
    return 0;
}

static void make_dir(const char *path) {
    char dir[1100];
    snprintf(dir, sizeof dir, "%s", path);
    for (char *p = dir + 1; *p; p++) {
        if (*p != '/') continue;
        *p = 0;
        mkdir(dir, 0755);
        *p = '/';
    }
    mkdir(dir, 0755);
}

static void system_property(JNIEnv *env, const char *name, const char *fallback, char *out, size_t size) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring jname = (*env)->NewStringUTF(env, name), jfallback = (*env)->NewStringUTF(env, fallback);
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, jname, jfallback);
    copy_jstring(env, value, out, size);
    (*env)->DeleteLocalRef(env, value);
    (*env)->DeleteLocalRef(env, jname);
    (*env)->DeleteLocalRef(env, jfallback);
    (*env)->DeleteLocalRef(env, system);
}

static upload_t *upload_by_key(JNIEnv *env, jstring key) {
    char ckey[1100];
    copy_jstring(env, key, ckey, sizeof ckey);
    for (int i = 0; i < MAX_UPLOADS; i++) {
        if (uploads[i].active && strcmp(uploads[i].key, ckey) == 0) return &uploads[i];
    }
    return NULL;
}

/* Copies the file a step each CLOCK_MS, reporting to the upload's listeners and the global ones. */
static void *upload_run(void *arg) {
    upload_t *u = arg;
    int target = T_UPLOAD_TASK + (int) (u - uploads);
    const char *service = service_names[u->service];
    JNIEnv *env;
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL) != JNI_OK) return NULL;
    fire_full(env, T_REMOTE_MEDIA, "upload_started", 0, u->key, NULL);
    fire_full(env, target, "upload_started", 0, service, NULL);

    const char *name = strrchr(u->src, '/') ? strrchr(u->src, '/') + 1 : u->src;
    char dst[2200];
    snprintf(dst, sizeof dst, "%s/%s", u->dir, name);
    make_dir(u->dir);
    FILE *in = fopen(u->src, "rb");
    FILE *out = in ? fopen(dst, "wb") : NULL;
    long size = 0, done = 0;
    if (in) {
        fseek(in, 0, SEEK_END);
        size = ftell(in);
        fseek(in, 0, SEEK_SET);
    }
    int cancelled = out == NULL;
    char buf[8192];
    for (int step = 1; !cancelled && step <= UPLOAD_STEPS; step++) {
        usleep(CLOCK_MS * 1000);
        pthread_mutex_lock(&remote_lock);
        cancelled = u->cancel;
        pthread_mutex_unlock(&remote_lock);
        if (cancelled) break;
        for (long due = size * step / UPLOAD_STEPS; done < due;) {
            size_t n = fread(buf, 1, due - done < (long) sizeof buf ? (size_t) (due - done) : sizeof buf, in);
            if (n == 0) break;
            fwrite(buf, 1, n, out);
            done += n;
        }
        fire(env, target, "upload_progress", 100.0 * step / UPLOAD_STEPS);
    }
    if (in) fclose(in);
    if (out) fclose(out);
    if (cancelled) {
        remove(dst);
    } else {
        strcat(dst, ".txt");
        FILE *txt = fopen(dst, "w");
        if (txt) {
            fputs(u->details ? u->details : "", txt);
            fclose(txt);
        }
    }
    const char *end = cancelled ? "upload_cancelled" : "upload_terminated";
    fire_full(env, T_REMOTE_MEDIA, end, 0, u->key, NULL);
    fire_full(env, target, end, 0, service, NULL);

    /* the upload's own listeners go with it */
    pthread_mutex_lock(&listener_lock);
    for (int i = 0; i < n_listeners;) {
        if (listeners[i].target == target) {
            (*env)->DeleteGlobalRef(env, listeners[i].obj);
            listeners[i] = listeners[--n_listeners];
        } else {
            i++;
        }
    }
    pthread_mutex_unlock(&listener_lock);
    pthread_mutex_lock(&remote_lock);
    free(u->details);
    u->details = NULL;
    u->active = 0;
    pthread_mutex_unlock(&remote_lock);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

/* The redirect back to the app: with a code, it signs in the service whose login is pending. */
JNIEXPORT jboolean J(DjMixRemoteMedia, anotherInstanceStarted)(JNIEnv *env, jobject thiz, jstring uuid) {
    char uri[4096], code[1024];
    copy_jstring(env, uuid, uri, sizeof uri);
    const char *query = strchr(uri, '?');
    pthread_mutex_lock(&remote_lock);
    int service = login_pending;
    int ok = service >= 0 && query != NULL && query_param(query + 1, "code", code, sizeof code) && code[0];
    if (ok) {
        free(auth_query[service]);
        auth_query[service] = strdup(query + 1);
        login_pending = -1;
    }
    pthread_mutex_unlock(&remote_lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean J(DjMixRemoteMedia, query)(JNIEnv *env, jobject thiz, jobject service, jstring query, jstring user,
        jint offset, jint size, jint type) {
    return JNI_FALSE;
}

JNIEXPORT jboolean J(DjMixRemoteMedia, callCallbackProgressMethod)(JNIEnv *env, jobject thiz, jlong obj, jlong key,
        jint total, jint current) {
    return JNI_FALSE;
}

JNIEXPORT jstring J(DjMixRemoteMedia, getServiceName)(JNIEnv *env, jobject thiz, jobject service) {
    int s = service_index(env, service);
    return (*env)->NewStringUTF(env, s >= 0 ? service_names[s] : "");
}

/* The arguments come as CrossSessionManager.preparedUpload passes them: the mix file, its title,
 * description and artwork, then the tags. */
JNIEXPORT void J(DjMixRemoteMedia, createUploadDetails)(JNIEnv *env, jobject thiz, jobject service, jstring path,
        jstring title, jstring description, jstring artwork, jstring tags) {
    pthread_mutex_lock(&remote_lock);
    copy_jstring(env, path, upload_src, sizeof upload_src);
    free(upload_details);
    upload_details = NULL;
    details_add_j(env, "title", title);
    details_add_j(env, "description", description);
    details_add_j(env, "tags", tags);
    details_add_j(env, "artwork", artwork);
    pthread_mutex_unlock(&remote_lock);
}

/* As ShareFragment passes them: the track list text, the privacy, and whether to post the list. */
JNIEXPORT void J(DjMixRemoteMedia, fillSoundCloudExtraUploadDetails)(JNIEnv *env, jobject thiz, jstring tracklist,
        jstring privacy, jboolean postTracklist) {
    pthread_mutex_lock(&remote_lock);
    details_add_j(env, "privacy", privacy);
    details_add("post track list", postTracklist ? "yes" : "no");
    pthread_mutex_unlock(&remote_lock);
}

JNIEXPORT void J(DjMixRemoteMedia, uploadTrack)(JNIEnv *env, jobject thiz, jobject service) {
    int s = service_index(env, service);
    char dir[1024];
    system_property(env, "crossdj.uploads.dir", "target/uploads", dir, sizeof dir);
    pthread_mutex_lock(&remote_lock);
    upload_t *u = NULL;
    for (int i = 0; i < MAX_UPLOADS && u == NULL; i++) {
        if (!uploads[i].active) u = &uploads[i];
    }
    if (s < 0 || u == NULL || upload_src[0] == 0) {
        pthread_mutex_unlock(&remote_lock);
        return;
    }
    u->active = 1;
    u->cancel = 0;
    u->service = s;
    snprintf(u->src, sizeof u->src, "%s", upload_src);
    /* the key that MixUploadLayout builds: "<service>:<file>" */
    snprintf(u->key, sizeof u->key, "%s:%s", service_names[s], upload_src);
    snprintf(u->dir, sizeof u->dir, "%s/%s", dir, service_names[s]);
    u->details = upload_details;
    upload_details = NULL;
    upload_src[0] = 0;
    pthread_mutex_unlock(&remote_lock);
    pthread_t thread;
    pthread_create(&thread, NULL, upload_run, u);
    pthread_detach(thread);
}

JNIEXPORT jstring J(DjMixRemoteMedia, getUrl)(JNIEnv *env, jobject thiz, jobject service, jstring key) { return empty_string(env); }

JNIEXPORT void J(DjMixRemoteMedia, queryCanceled)(JNIEnv *env, jobject thiz, jobject service, jboolean release) {}

/* Signed in: true. Otherwise the login URL goes to the URL handler, if one is set, and the sign-in
 * waits for the redirect. */
JNIEXPORT jboolean J(DjMixRemoteMedia, ensureLogin)(JNIEnv *env, jobject thiz, jobject service) {
    int s = service_index(env, service);
    if (s < 0) return JNI_FALSE;
    pthread_mutex_lock(&remote_lock);
    int signed_in = auth_query[s] != NULL;
    if (!signed_in) login_pending = s;
    pthread_mutex_unlock(&remote_lock);
    if (signed_in) return JNI_TRUE;

    char base[1024], url[2048];
    system_property(env, "crossdj.remote.url", "http://localhost", base, sizeof base);
    snprintf(url, sizeof url, "%s/%s/oauth/authorize?response_type=code&redirect_uri=%s", base,
            service_names[s], REDIRECT_URI);
    jclass juce = (*env)->FindClass(env, "com/evlevan/common/djmix/api/DjMixJuce");
    jfieldID field = (*env)->GetStaticFieldID(env, juce, "urlHandler", "Lcom/evlevan/common/djmix/api/DjMixJuce$UrlHandler;");
    jobject handler = (*env)->GetStaticObjectField(env, juce, field);
    if (handler != NULL) {
        jclass cls = (*env)->GetObjectClass(env, handler);
        jmethodID handle = (*env)->GetMethodID(env, cls, "handleURL", "(Ljava/lang/String;)V");
        jstring jurl = (*env)->NewStringUTF(env, url);
        (*env)->CallVoidMethod(env, handler, handle, jurl);
        (*env)->DeleteLocalRef(env, jurl);
        (*env)->DeleteLocalRef(env, cls);
        (*env)->DeleteLocalRef(env, handler);
    }
    (*env)->DeleteLocalRef(env, juce);
    return JNI_FALSE;
}

JNIEXPORT jstring J(DjMixRemoteMedia, getAuthUserName)(JNIEnv *env, jobject thiz, jobject service) { return empty_string(env); }

JNIEXPORT jstring J(DjMixRemoteMedia, getAuthAppClientId)(JNIEnv *env, jobject thiz, jobject service) { return empty_string(env); }

JNIEXPORT jstring J(DjMixRemoteMedia, getAuthAppClientSecret)(JNIEnv *env, jobject thiz, jobject service) { return empty_string(env); }

/* Signed in, the code that the redirect carried; there is no token exchange. */
JNIEXPORT jstring J(DjMixRemoteMedia, getAuthToken)(JNIEnv *env, jobject thiz, jobject service) {
    int s = service_index(env, service);
    char code[1024] = "";
    pthread_mutex_lock(&remote_lock);
    if (s >= 0 && auth_query[s] != NULL) query_param(auth_query[s], "code", code, sizeof code);
    pthread_mutex_unlock(&remote_lock);
    return (*env)->NewStringUTF(env, code);
}

JNIEXPORT jstring J(DjMixRemoteMedia, getAuthSecret)(JNIEnv *env, jobject thiz, jobject service) { return empty_string(env); }

JNIEXPORT jstring J(DjMixRemoteMedia, setRemoteMediaAuthCodeAndGetAccessToken)(JNIEnv *env, jobject thiz, jobject service,
        jstring code) {
    return empty_string(env);
}

JNIEXPORT void J(DjMixRemoteMedia, setRemoteMediaAccessToken)(JNIEnv *env, jobject thiz, jobject service, jstring token) {}

JNIEXPORT void J(DjMixRemoteMedia, setRemoteMediaLogout)(JNIEnv *env, jobject thiz, jobject service) {
    int s = service_index(env, service);
    if (s < 0) return;
    pthread_mutex_lock(&remote_lock);
    free(auth_query[s]);
    auth_query[s] = NULL;
    pthread_mutex_unlock(&remote_lock);
}

JNIEXPORT jboolean J(DjMixRemoteMedia, hasAuthInfo)(JNIEnv *env, jobject thiz, jobject service) {
    int s = service_index(env, service);
    pthread_mutex_lock(&remote_lock);
    int signed_in = s >= 0 && auth_query[s] != NULL;
    pthread_mutex_unlock(&remote_lock);
    return signed_in ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring J(DjMixRemoteMedia, getAuthUserImageUrl)(JNIEnv *env, jobject thiz, jobject service) { return empty_string(env); }

/* The parameter of that name in the sign-in redirect, or null. */
JNIEXPORT jstring J(DjMixRemoteMedia, getRemoteMediaUserProperty)(JNIEnv *env, jobject thiz, jobject service, jstring name) {
    int s = service_index(env, service);
    char cname[128], value[1024];
    copy_jstring(env, name, cname, sizeof cname);
    pthread_mutex_lock(&remote_lock);
    int found = s >= 0 && auth_query[s] != NULL && cname[0] && query_param(auth_query[s], cname, value, sizeof value);
    pthread_mutex_unlock(&remote_lock);
    return found ? (*env)->NewStringUTF(env, value) : NULL;
}

JNIEXPORT jstring J(DjMixRemoteMedia, getUrlHttpHeaders)(JNIEnv *env, jobject thiz, jobject service) { return empty_string(env); }

/* A listener of a running upload, by its key: the callers pass the key, the event, the class, the
 * method and its signature. */
JNIEXPORT jboolean J(DjMixRemoteMedia, registerListenerToUploadTask)(JNIEnv *env, jobject thiz, jstring key,
        jstring event, jstring className, jstring method, jstring sig, jobject obj) {
    pthread_mutex_lock(&remote_lock);
    upload_t *u = upload_by_key(env, key);
    int target = u ? T_UPLOAD_TASK + (int) (u - uploads) : -1;
    pthread_mutex_unlock(&remote_lock);
    return target >= 0 ? add_listener(env, target, 0, event, method, sig, obj) : JNI_FALSE;
}

JNIEXPORT void J(DjMixRemoteMedia, unRegisterListenerFromUploadTask)(JNIEnv *env, jobject thiz, jstring key, jobject obj) {
    pthread_mutex_lock(&remote_lock);
    upload_t *u = upload_by_key(env, key);
    int target = u ? T_UPLOAD_TASK + (int) (u - uploads) : -1;
    pthread_mutex_unlock(&remote_lock);
    if (target >= 0) remove_listeners(env, target, obj);
}

/* As CrossSessionManager.preparedUpload passes them: a played track's title, artist and start. */
JNIEXPORT void J(DjMixRemoteMedia, addTrackEntry)(JNIEnv *env, jobject thiz, jstring title, jstring artist, jlong start) {
    char ctitle[512], cartist[512], line[1100];
    copy_jstring(env, title, ctitle, sizeof ctitle);
    copy_jstring(env, artist, cartist, sizeof cartist);
    snprintf(line, sizeof line, "%s - %s @ %lld ms", ctitle, cartist, (long long) start);
    pthread_mutex_lock(&remote_lock);
    details_add("track", line);
    pthread_mutex_unlock(&remote_lock);
}

JNIEXPORT void J(DjMixRemoteMedia, cancelUpload)(JNIEnv *env, jobject thiz, jstring key) {
    pthread_mutex_lock(&remote_lock);
    upload_t *u = upload_by_key(env, key);
    if (u) u->cancel = 1;
    pthread_mutex_unlock(&remote_lock);
}

JNIEXPORT jbyteArray J(DjMixRemoteMedia, getQueryResultPropertyB)(JNIEnv *env, jobject thiz, jstring key) { return NULL; }

/* ---------------------------------------------------------------- MusicService$MusicDjMixInitializer */

JNIEXPORT jstring JNICALL Java_com_evlevan_crossdj_services_MusicService_00024MusicDjMixInitializer_getUniqueAppId(JNIEnv *env, jobject thiz) {
    return empty_string(env);
}

JNIEXPORT jobjectArray JNICALL Java_com_evlevan_crossdj_services_MusicService_00024MusicDjMixInitializer_getRemoteMediaConfiguration(JNIEnv *env, jobject thiz) {
    jclass row_cls = (*env)->FindClass(env, "[Ljava/lang/String;");
    return (*env)->NewObjectArray(env, 0, row_cls, NULL);
}
