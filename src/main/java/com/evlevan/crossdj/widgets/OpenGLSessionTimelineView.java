/*
 * Hosts the native waveform renderer on a GLES 2.0 surface and re-initialises it when the mix
 * session's mode changes. Visibility requests are ignored until the first surface exists, and then
 * the GL thread posts a hide to the main thread. The renderer stores the surface size, and
 * initWaveformGLContext creates the native GL session once, sizes it and pushes both players'
 * colours. It then clears the stored width, so later calls do nothing until the next surface
 * change, while mShouldDraw holds off onDrawFrame until that setup is complete.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixWaveforms;
import com.evlevan.crossdj.utils.ThemeUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLSessionTimelineView extends GLSurfaceView implements MixSession.ModeListener {

    private GLWaveformRenderer renderer;

    /**
     * This flag is read on the main thread in setVisibility and written on the GL thread in
     * onSurfaceCreated.
     */
    private boolean mFirstLayout = true;

    private boolean createNewGLContext = false;
    private volatile boolean mShouldDraw = false;
    private Handler mMainThreadHandler;

    public OpenGLSessionTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        mMainThreadHandler = new Handler();
        renderer = new GLWaveformRenderer();
        setRenderer(renderer);
        // The first init that gets past its checks calls createGlSession once, and later inits
        // reuse that session.
        createNewGLContext = true;
    }

    @Override
    public void setVisibility(int visibility) {
        if (mFirstLayout) {
            return;
        }

        super.setVisibility(visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MixSession.unRegisterModeListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MixSession.registerModeListener(this);
    }


    @Override
    public void modeWillChange() {

    }

    @Override
    public void modeHasChanged() {
        // The native GL calls need the GL thread, where the surface's context is current.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.initWaveformGLContext();
            }
        });
    }

    public class GLWaveformRenderer implements Renderer {

        private int mWidth = -1;
        private int mHeight = -1;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            if (mFirstLayout) {
                mFirstLayout = false;
                // setVisibility must run on the main thread, so the hide is posted there, and
                // mFirstLayout is cleared first so the posted call is not dropped.
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(View.GONE);
                    }
                });
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            mWidth = width;
            mHeight = height;
            // Drawing stops until initWaveformGLContext finishes for the new size.
            mShouldDraw = false;
            initWaveformGLContext();
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glClearColor(0.121f, 0.121f, 0.137f, 1f);
            MixSession mixSession = MixSession.getDjMixInstance();
            if (mixSession != null && mShouldDraw) {
                DjMixWaveforms waveforms = mixSession.waveforms();
                if (waveforms != null) {
                    waveforms.draw();
                } else {
                    Log.i("Test", "wave null");
                }
            }
        }

        private void initWaveformGLContext() {
            // mWidth is -1 both before the first surface change and after a successful init, so a
            // mode change re-inits only if an earlier attempt returned early because the session
            // or its waveforms were missing.
            if (mWidth > 0) {
                final MixSession djMixInstance = MixSession.getDjMixInstance();
                if (djMixInstance != null) {
                    if (djMixInstance.waveforms() == null) {
                        return;
                    }
                    if (createNewGLContext) {
                        createNewGLContext = false;
                        djMixInstance.waveforms().createGlSession();
                    }
                    djMixInstance.waveforms().init(mWidth, mHeight);
                    int colorPlayerA = ThemeUtils.getPlayerColor(0);
                    int colorPlayerB = ThemeUtils.getPlayerColor(1);
                    int notPlayedPlayerA = ThemeUtils.getBrighterPlayerColor(0, 0.35f);
                    int playedPlayerA = ThemeUtils.getBrighterPlayerColor(0, 1f);
                    int notPlayedPlayerB = ThemeUtils.getBrighterPlayerColor(1, 0.35f);
                    int playedPlayerB = ThemeUtils.getBrighterPlayerColor(1, 1f);
                    // Each colour int is ARGB, so the shifts by 16 and 8 and the plain cast take
                    // red, green and blue, and alpha is dropped. Each player gets its base colour,
                    // a shade from getBrighterPlayerColor with 0.35 for the not-played part and
                    // one with 1 for the played part.
                    djMixInstance.waveforms().setColours(0,
                            (byte) (colorPlayerA >> 16), (byte) (colorPlayerA >> 8), (byte) colorPlayerA,
                            (byte) (notPlayedPlayerA >> 16), (byte) (notPlayedPlayerA >> 8), (byte) notPlayedPlayerA,
                            (byte) (playedPlayerA >> 16), (byte) (playedPlayerA >> 8), (byte) playedPlayerA);
                    djMixInstance.waveforms().setColours(1,
                            (byte) (colorPlayerB >> 16), (byte) (colorPlayerB >> 8), (byte) colorPlayerB,
                            (byte) (notPlayedPlayerB >> 16), (byte) (notPlayedPlayerB >> 8), (byte) notPlayedPlayerB,
                            (byte) (playedPlayerB >> 16), (byte) (playedPlayerB >> 8), (byte) playedPlayerB);

                    // Resetting the width marks setup as done, and mShouldDraw is set last so
                    // onDrawFrame only draws a fully initialised session.
                    mWidth = -1;
                    mShouldDraw = true;
                }
            }
        }
    }
}
