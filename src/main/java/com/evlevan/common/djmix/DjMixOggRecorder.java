/*
 * Records the mix as an Ogg file: starting opens the Ogg output at the set bit rate, stopping
 * needs no extra step, and encoder progress is converted from samples to bytes.
 */
package com.evlevan.common.djmix;

import android.content.Context;

import com.evlevan.common.djmix.api.DjMixRecorder;

public class DjMixOggRecorder extends DjMixAbstractRecorder {
    public DjMixOggRecorder(Context context, String recordFilePath, int RecordBitRate, int channelNum) {
        super(context, recordFilePath, RecordBitRate, channelNum);
        registerListener(DjMixRecorder.ListenableParam.DATA_SENT_TO_ENCODER, "dataSentToEncoder", this);
    }

    @Override
    protected boolean concreteStartRecording() {
        return openOggOutputFile(recordFilePath, RecordBitRate);
    }

    public void dataSentToEncoder(int amountOfDataSentToEncoder) {
        // 2 bytes per 16-bit sample times the channel count, e.g. 1024 with 2 channels gives 4096
        // bytes.
        amountOfdataSentToEncoder(amountOfDataSentToEncoder * 2/*pcm depth 16bits*/ * channelNum);
    }

    @Override
    protected boolean concreteStopRecording() {
        return true;
    }

    @Override
    public String getRecordedFileExtension() {
        return ".ogg";
    }
}
