/*
 * Exposes the two native effect units through IMixFx. Listener registration maps an fx index to
 * the FX_A or FX_B target and maps the ListenableParam ordinal to a callback name and JNI
 * signature. Effect selection and control go straight to native methods.
 */
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.IMixFx;

public class DjMixFx extends DjMixListening implements IMixFx {


    private static final String[] ListenableParamName =
            {
                    "xy",
                    "selected_fx",
                    "fx_enabled"
            };

    // JNI type signatures of the callbacks
    private static final String[] callbackSignature =
            {
                    "([FI)V",
                    "(I)V",
                    "(I)V",
            };

    @Override
    public boolean registerListener(int fxIndex, ListenableParam lParameter, String callbackMethodName, Object object) {
        String className = getClassName(object);
        // Index 0 selects FX_A; any other index, such as 1 or 5, selects FX_B.
        return registerListener((fxIndex == 0) ? CBTarget.FX_A : CBTarget.FX_B,
                ListenableParamName[lParameter.ordinal()],
                className,
                callbackMethodName,
                callbackSignature[lParameter.ordinal()],
                object);
    }

    @Override
    public boolean unRegisterListener(int fxIndex, Object object) {
        return unRegisterListener((fxIndex == 0) ? CBTarget.FX_A : CBTarget.FX_B, object);
    }

    @Override
    public native String[] getFxList();

    @Override
    public native void selectFx(int fxIndex, int fx);

    @Override
    public native void setFxParam(int fxIndex, double x, double y);

    @Override
    public native void activateFx(int fxIndex, boolean activate);

}
