/*
 * Native sampler control with listener registration for two samplers, A and B; each listenable
 * parameter maps, by ordinal, to a native name and a callback signature before registration
 * through DjMixListening.
 */
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.IMixSampler;

public class DjMixSampler extends DjMixListening implements IMixSampler {

    private String[] ListenableParamName = {
            "num_playing_voices",
            "is_looping",
            "actual_start"
    };

    /**
     * Every callback receives a float array and an int and returns void.
     */
    private String[] callbackSignature = {
            "([FI)V",
            "([FI)V",
            "([FI)V"
    };

    public native void stopAllVoices(int sampler);

    /**
     * Sampler 0 selects SAMPLER_A; any other number, not only 1, selects SAMPLER_B.
     */
    public boolean registerListener(int sampler, ListenableParam paramCallbackToRegister, String instanceUUID, Object obj) {
        String paramHash = getClassName(obj);
        return registerListener(
                sampler == 0 ? CBTarget.SAMPLER_A : CBTarget.SAMPLER_B, ListenableParamName[paramCallbackToRegister.ordinal()],
                paramHash, instanceUUID, callbackSignature[paramCallbackToRegister.ordinal()], obj);
    }

    public boolean unRegisterListener(int sampler, Object obj) {
        return unRegisterListener(sampler == 0 ? CBTarget.SAMPLER_A : CBTarget.SAMPLER_B, obj);
    }
}
