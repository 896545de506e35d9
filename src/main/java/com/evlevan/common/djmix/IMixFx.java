package com.evlevan.common.djmix;

/**
 * FX contract of a mix session: two FX units (0 and 1), each with a selected effect, an XY
 * position and an enabled state.
 */
public interface IMixFx {

    public enum ListenableParam {
        XY,
        SELECTED_FX,
        FX_ENABLED
    }

    public String[] getFxList();

    public void selectFx(int fxIndex, int fx);

    public void setFxParam(int fxIndex, double x, double y);

    public void activateFx(int fxIndex, boolean activate);

    public boolean registerListener(int fxIndex, ListenableParam param, String callBackName, Object object);

    public boolean unRegisterListener(int fxIndex, Object object);
}
