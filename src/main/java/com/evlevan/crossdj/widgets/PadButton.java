/*
 * Sampler pad button that keeps empty, playing and looping flags and mirrors the last two into its
 * background when that background is a SamplerPadDrawable. The setters may be called from any
 * thread: they redraw directly on the main thread and post the redraw otherwise.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import com.evlevan.crossdj.BlinkingCentral;

/**
 * Extended {@link Button} offering to the sampler some easy to use methods
 */
public class PadButton extends Button {

    private boolean emptyPad = true;
    private boolean padPlaying = false, padLooping = false;

    public PadButton(Context context) {
        super(context);
    }

    public PadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PadButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEmpty(boolean isEmpty) {
        emptyPad = isEmpty;
    }

    public boolean isEmpty() {
        return emptyPad;
    }

    public boolean isPlaying() {
        return padPlaying;
    }

    public boolean isLooping() {
        return padLooping;
    }

    public void resetPadState() {
        // Clears looping before playing, and each call triggers its own redraw.
        setLooping(false);
        setPlaying(false);
    }

    public void setBlink(boolean b) {
        // Blinking needs the pad drawable, so any other background is left alone; turning blinking
        // on registers the drawable as a fast client of BlinkingCentral.
        if (!(this.getBackground() instanceof SamplerPadDrawable)) {
            return;
        }
        SamplerPadDrawable padDrawable = (SamplerPadDrawable) this.getBackground();
        if (b) {
            BlinkingCentral.blinkingCentral.registerFastClient(padDrawable);
        } else {
            BlinkingCentral.blinkingCentral.unRegisterClient(padDrawable);
        }
    }

    public void setLooping(boolean looping) {
        // The flag is stored before the background check, so isLooping reflects the call even when
        // there is no pad drawable.
        padLooping = looping;
        if (!(this.getBackground() instanceof SamplerPadDrawable)) {
            return;
        }
        SamplerPadDrawable padDrawable = (SamplerPadDrawable) this.getBackground();
        padDrawable.setShouldDrawActiveLoop(looping);

        // invalidate may only be called on the UI thread, so from any other thread postInvalidate
        // queues the redraw instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            this.invalidate();
        } else {
            this.postInvalidate();
        }
    }

    public void setPlaying(boolean isPlaying) {
        padPlaying = isPlaying;
        Drawable background = this.getBackground();
        if (!(background instanceof SamplerPadDrawable)) {
            return;
        }
        SamplerPadDrawable padDrawable = (SamplerPadDrawable) background;
        padDrawable.setPlayingState(isPlaying);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            this.invalidate();
        } else {
            this.postInvalidate();
        }
    }

}
