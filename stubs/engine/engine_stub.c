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
 *  - records the mix it plays, which is silence: while recording, 16-bit stereo PCM silence is
 *    written as it comes, as a WAV stream whose header is completed when recording stops, to the
 *    file that openOggOutputFile opened, or handed to the Java encoder through the buffers that
 *    sendBufferToNativeRecorder gave;
 *  - accepts the MIDI controllers that the Java side names, and reports each message a controller
 *    sends through the "msg_received" callback; it maps no control to an action;
 *  - answers plainly what it can't know: BPM 0, no key, empty peaks, no transitions, not signed in
 *    to any remote service, queries find nothing, uploads are refused.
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
        const jbyte *bytes) {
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
            jsize length = bytes ? (jsize) value : 0;
            jbyteArray array = (*env)->NewByteArray(env, length);
            if (length > 0) (*env)->SetByteArrayRegion(env, array, 0, length, bytes);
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
    pthread_mutex_unlock(&state_lock);

    if (idx < 2) {
        if (old_state == ST_PLAY) fire(env, T_PLAYER_A + idx, "play_state", 0);
        fire(env, T_PLAYER_A + idx, "position", 0);
        fire(env, T_PLAYER_A + idx, "peak_has_changed", 1);
        fire(env, T_PLAYER_A + idx, "beatgrid_bpm", 0);
    }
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
    int pitch_changed = 0;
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
    } else if (strcmp(pname, "LOOP_MODE") == 0) {
        cb = "loop_mode";
    } else if (strcmp(pname, "BEATGRID_SET_BPM") == 0) {
        d->bpm = value;
        cb = "beatgrid_bpm";
    } else if (strcmp(pname, "BEATGRID_SET_MASTERDOWNBEAT") == 0) {
        d->down_beat = value;
    }
    speed = deck_speed(d);
    double pitch_value = d->pitch_value;
    pthread_mutex_unlock(&state_lock);

    if (idx >= 2) return;
    if (pitch_changed) {
        fire(env, T_PLAYER_A + idx, "pitch", speed);
        fire(env, T_PLAYER_A + idx, "normalized_pitch", pitch_value);
    }
    if (cb != NULL) fire(env, T_PLAYER_A + idx, cb, cb_value);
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
    pthread_mutex_lock(&state_lock);
    d->cue = cue;
    pthread_mutex_unlock(&state_lock);
    if (idx < 2) fire(env, T_PLAYER_A + idx, "cue_state", cue);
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
    if (playing) ensure_clock();
}

JNIEXPORT void J(DjMixPlayer, scratchEvent)(JNIEnv *env, jobject thiz, jint idx, jobject param, jdouble x, jdouble y) {}

JNIEXPORT jint J(DjMixPlayer, getLoadingErrorCode)(JNIEnv *env, jobject thiz, jint idx) {
    deck_t *d = deck_at(idx);
    return d ? d->error : 0;
}

/* Syncing needs the BPM of both decks, which the stand-in doesn't know. */
JNIEXPORT void J(DjMixPlayer, syncPlayer)(JNIEnv *env, jobject thiz, jint idx) {}

JNIEXPORT void J(DjMixPlayer, locatorAction)(JNIEnv *env, jobject thiz, jint idx, jint locator, jobject action) {}

JNIEXPORT void J(DjMixPlayer, setDbParams)(JNIEnv *env, jobject thiz, jint idx, jdoubleArray params) {}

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

JNIEXPORT void J(DjMixSampler, stopAllVoices)(JNIEnv *env, jobject thiz, jint sampler) {}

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

/* ---------------------------------------------------------------- DjMixRemoteMedia (not signed in anywhere) */

static jstring empty_string(JNIEnv *env) { return (*env)->NewStringUTF(env, ""); }

JNIEXPORT jboolean J(DjMixRemoteMedia, anotherInstanceStarted)(JNIEnv *env, jobject thiz, jstring uuid) { return JNI_FALSE; }

JNIEXPORT jboolean J(DjMixRemoteMedia, query)(JNIEnv *env, jobject thiz, jobject service, jstring query, jstring user,
        jint offset, jint size, jint type) {
    return JNI_FALSE;
}

JNIEXPORT jboolean J(DjMixRemoteMedia, callCallbackProgressMethod)(JNIEnv *env, jobject thiz, jlong obj, jlong key,
        jint total, jint current) {
    return JNI_FALSE;
}

JNIEXPORT jstring J(DjMixRemoteMedia, getServiceName)(JNIEnv *env, jobject thiz, jobject service) {
    static const char *names[] = {"SoundCloud", "Mixcloud", "Rdio"};
    int ord = enum_ordinal(env, service);
    return (*env)->NewStringUTF(env, ord >= 0 && ord < 3 ? names[ord] : "");
}

JNIEXPORT void J(DjMixRemoteMedia, createUploadDetails)(JNIEnv *env, jobject thiz, jobject service, jstring title,
        jstring description, jstring tags, jstring sharing, jstring genre) {}

JNIEXPORT void J(DjMixRemoteMedia, fillSoundCloudExtraUploadDetails)(JNIEnv *env, jobject thiz, jstring url,
        jstring podName, jboolean downloadable) {}

JNIEXPORT void J(DjMixRemoteMedia, uploadTrack)(JNIEnv *env, jobject thiz, jobject service) {}

JNIEXPORT jstring J(DjMixRemoteMedia, getUrl)(JNIEnv *env, jobject thiz, jobject service, jstring key) { return empty_string(env); }

JNIEXPORT void J(DjMixRemoteMedia, queryCanceled)(JNIEnv *env, jobject thiz, jobject service, jboolean release) {}

JNIEXPORT jboolean J(DjMixRemoteMedia, ensureLogin)(JNIEnv *env, jobject thiz, jobject service) { return JNI_FALSE; }

JNIEXPORT jstring J(DjMixRemoteMedia, getAuthUserName)(JNIEnv *env, jobject thiz, jobject service) { return empty_string(env); }

JNIEXPORT jstring J(DjMixRemoteMedia, getAuthAppClientId)(JNIEnv *env, jobject thiz, jobject service) { return empty_string(env); }

JNIEXPORT jstring J(DjMixRemoteMedia, getAuthAppClientSecret)(JNIEnv *env, jobject thiz, jobject service) { return empty_string(env); }

JNIEXPORT jstring J(DjMixRemoteMedia, getAuthToken)(JNIEnv *env, jobject thiz, jobject service) { return empty_string(env); }

JNIEXPORT jstring J(DjMixRemoteMedia, getAuthSecret)(JNIEnv *env, jobject thiz, jobject service) { return empty_string(env); }

JNIEXPORT jstring J(DjMixRemoteMedia, setRemoteMediaAuthCodeAndGetAccessToken)(JNIEnv *env, jobject thiz, jobject service,
        jstring code) {
    return empty_string(env);
}

JNIEXPORT void J(DjMixRemoteMedia, setRemoteMediaAccessToken)(JNIEnv *env, jobject thiz, jobject service, jstring token) {}

JNIEXPORT void J(DjMixRemoteMedia, setRemoteMediaLogout)(JNIEnv *env, jobject thiz, jobject service) {}

JNIEXPORT jboolean J(DjMixRemoteMedia, hasAuthInfo)(JNIEnv *env, jobject thiz, jobject service) { return JNI_FALSE; }

JNIEXPORT jstring J(DjMixRemoteMedia, getAuthUserImageUrl)(JNIEnv *env, jobject thiz, jobject service) { return empty_string(env); }

JNIEXPORT jstring J(DjMixRemoteMedia, getRemoteMediaUserProperty)(JNIEnv *env, jobject thiz, jobject service, jstring name) {
    return empty_string(env);
}

JNIEXPORT jstring J(DjMixRemoteMedia, getUrlHttpHeaders)(JNIEnv *env, jobject thiz, jobject service) { return empty_string(env); }

JNIEXPORT jboolean J(DjMixRemoteMedia, registerListenerToUploadTask)(JNIEnv *env, jobject thiz, jstring dataId,
        jstring dataType, jstring fileId, jstring param, jstring sig, jobject obj) {
    return JNI_FALSE;
}

JNIEXPORT void J(DjMixRemoteMedia, unRegisterListenerFromUploadTask)(JNIEnv *env, jobject thiz, jstring fileId, jobject obj) {}

JNIEXPORT void J(DjMixRemoteMedia, addTrackEntry)(JNIEnv *env, jobject thiz, jstring objectId, jstring title, jlong duration) {}

JNIEXPORT void J(DjMixRemoteMedia, cancelUpload)(JNIEnv *env, jobject thiz, jstring fileId) {}

JNIEXPORT jbyteArray J(DjMixRemoteMedia, getQueryResultPropertyB)(JNIEnv *env, jobject thiz, jstring key) { return NULL; }

/* ---------------------------------------------------------------- MusicService$MusicDjMixInitializer */

JNIEXPORT jstring JNICALL Java_com_evlevan_crossdj_services_MusicService_00024MusicDjMixInitializer_getUniqueAppId(JNIEnv *env, jobject thiz) {
    return empty_string(env);
}

JNIEXPORT jobjectArray JNICALL Java_com_evlevan_crossdj_services_MusicService_00024MusicDjMixInitializer_getRemoteMediaConfiguration(JNIEnv *env, jobject thiz) {
    jclass row_cls = (*env)->FindClass(env, "[Ljava/lang/String;");
    return (*env)->NewObjectArray(env, 0, row_cls, NULL);
}
