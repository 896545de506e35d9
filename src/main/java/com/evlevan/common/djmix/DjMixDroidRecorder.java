/*
 * Encodes PCM from a native mixer to AAC-LC and writes it into an MP4 file using MediaCodec and
 * MediaMuxer. The native side does the filling: on start it receives the encoder's input buffers
 * and the free input indices. It then calls bufferFilled when a buffer holds data, and
 * checkEmptyInputBuffer when it needs more free indices. Each bufferFilled queues input and drains
 * encoded output. The muxer track is added and started only when the encoder announces its output
 * format, so nothing is written before then. recordDidStop drains, releases the encoder, stops the
 * muxer if it started and got data, then releases it.
 */
package com.evlevan.common.djmix;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import com.evlevan.common.djmix.api.DjMixRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(18)
public class DjMixDroidRecorder extends DjMixAbstractRecorder {

    /**
     * Extension returned by getRecordedFileExtension, matching the MPEG-4 muxer format used in
     * OpenOutputFile.
     */
    private final String Record_File_Ext = new String(".mp4");
    private MediaCodec encoder = null;
    private MediaMuxer mediaMuxer = null;
    private ByteBuffer[] outputBuffers;
    private MediaFormat outputFormat;
    /**
     * Set once the encoder's output format has been added as a muxer track. Sample writes and the
     * muxer stop both depend on it.
     */
    private boolean muxerStarted = false;
    private int audioTrackIdx = 0;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();


    /**
     * Registers the two native callbacks by method name; the encoder itself is created later, in
     * concreteStartRecording.
     */
    public DjMixDroidRecorder(Context context, String filePath, int channelNum, int recordBitRate) {
        super(context, filePath, channelNum, recordBitRate);

        encoder = null;
        registerListener(DjMixRecorder.ListenableParam.BUFFER_READY, "bufferFilled", this);
        registerListener(DjMixRecorder.ListenableParam.GET_FREE_BUFFER, "checkEmptyInputBuffer", this);

    }

    /**
     * Logs every encoder that supports an audio type: the codec name once, then each audio type.
     */
    public static void listCodecs() {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!mediaCodecInfo.isEncoder()) {
                continue;
            }
            String types[] = mediaCodecInfo.getSupportedTypes();
            boolean printed = false;
            for (String type : types) {
                if (type.startsWith("audio")) {
                    if (!printed) {
                        Log.i("Recorder", mediaCodecInfo.getName());
                        printed = true;
                    }
                    Log.i("Recorder", type);
                }
            }
        }

    }

    /**
     * Needs API 18 for MediaMuxer and refuses to start while a muxer already exists. It opens the
     * output file, then configures an AAC-LC encoder at the session sample rate with channelNum
     * channels and RecordBitRate * 1024 bits per second (128 gives 131072). If configuration
     * fails, the encoder is released and false is returned.
     */
    @Override
    protected boolean concreteStartRecording() {


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }
        if (mediaMuxer != null) {
            return false;
        }

        String mime = new String("audio/mp4a-latm");
        boolean outputFileOpen = OpenOutputFile();
        if (!outputFileOpen) {
            return false;
        }

        outputFormat = MediaFormat.createAudioFormat(mime, DjMixSession.sampleRate, channelNum);

        String madeMime = outputFormat.getString(MediaFormat.KEY_MIME);

        try {
            encoder = MediaCodec.createEncoderByType(madeMime);

            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, RecordBitRate * 1024);
            outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Throwable thr) {
            if (encoder != null) {
                encoder.release();
            }
            encoder = null;
            mediaMuxer.release();
            mediaMuxer = null;
            return false;
        }
        encoder.start();

        ByteBuffer[] inputBuffers = encoder.getInputBuffers();
        outputBuffers = encoder.getOutputBuffers();

        // The native side gets the input buffer array so it can write PCM straight into buffers by
        // index.
        sendBufferToNativeRecorder(inputBuffers);
        // init the buffer list by fill it with empty buffers index
        checkEmptyInputBuffer(50000);

        return true;
    }

    /**
     * Only reports whether an encoder exists; the teardown itself happens in recordDidStop.
     */
    @Override
    protected boolean concreteStopRecording() {
        return encoder != null;
    }

    /**
     * Creates a new MP4 muxer at recordFilePath and clears muxerStarted; returns false if the file
     * cannot be created.
     */
    public boolean OpenOutputFile() {
        muxerStarted = false;

        try {
            mediaMuxer = new MediaMuxer(recordFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return (mediaMuxer != null);

    }

    @Override
    protected void recordDidStop() {

        if (muxerStarted) {
            // drain the encoder until end of stream, at most 5 times
            int limitCounter = 5;
            while ((limitCounter-- > 0) && !writeEncodedDataToOutputStream()){}
        }
        if (encoder != null) {
            encoder.flush();
            encoder.release();
            encoder = null;
        }
        // The muxer is stopped only if its track started and some bytes reached the encoder. It is
        // released either way, and then the base class finishes.
        if (muxerStarted && totalBytesSentToEncoder > 0) {
            mediaMuxer.stop();
            muxerStarted = false;
        }

        if (mediaMuxer != null) {
            mediaMuxer.release();
            mediaMuxer = null;
        }
        super.recordDidStop();
    }


    /**
     * Native callback that packs three values into one int: bit 31 is end of stream, bits 24-30
     * are the input buffer index, and bits 0-23 are the byte count. For example, 0x83000400 means
     * end of stream, index 3, 1024 bytes. The timestamp is the byte total through the end of this
     * buffer times byteToUsFactor. The buffer is queued and ready output drained before the
     * running byte total is updated.
     */
    public void bufferFilled(int inputIndexAndBufferFilledSize) {
        // decode the command which tells that a buffer is filled and ready to be add to the muxer
        boolean isEOS = (inputIndexAndBufferFilledSize & 0x80000000) != 0;
        int inpIndex = (inputIndexAndBufferFilledSize & 0x7FFFFFFF) >> 24;
        int sizeFilled = (inputIndexAndBufferFilledSize & 0xFFFFFF);

        int flags = isEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;

        long positionUs = (long) ((totalBytesSentToEncoder + sizeFilled) * byteToUsFactor);

        encoder.queueInputBuffer(inpIndex, 0, sizeFilled,
                positionUs,
                flags);

        writeEncodedDataToOutputStream();
        amountOfdataSentToEncoder(sizeFilled);
    }

    /**
     * Pulls every ready output buffer without waiting until the codec reports none is left.
     * Returns true if one buffer's flags were exactly end of stream. Codec-config buffers, and any
     * output before the muxer starts, are released without being written.
     */
    private boolean writeEncodedDataToOutputStream() {

        if (encoder == null) {
            return false;
        }

        boolean hasReachEndStream = false;
        int outputBufferIndex;

        do {
            outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);

            if (outputBufferIndex >= 0) {

                if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    hasReachEndStream = true;
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && muxerStarted) {
                    // Position and limit mark the valid bytes for writeSampleData; clear
                    // afterwards resets the buffer for reuse.
                    outputBuffers[outputBufferIndex].position(bufferInfo.offset);
                    outputBuffers[outputBufferIndex].limit(bufferInfo.offset + bufferInfo.size);
                    mediaMuxer.writeSampleData(audioTrackIdx, outputBuffers[outputBufferIndex], bufferInfo);
                    outputBuffers[outputBufferIndex].clear();
                }
                encoder.releaseOutputBuffer(outputBufferIndex, false);
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = encoder.getOutputBuffers();
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                outputFormat = encoder.getOutputFormat();
                // The first format change adds the single audio track and starts the muxer; sample
                // writes are possible only after this.
                audioTrackIdx = mediaMuxer.addTrack(outputFormat);
                mediaMuxer.start();
                muxerStarted = true;
            }
        } while (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER);
        return hasReachEndStream;
    }


    /**
     * Hands every free input index to the native side, waiting up to timeOutInMicrosecond for each
     * one, and stops at the first timeout. Start-up calls it with 50000 us.
     */
    private void checkEmptyInputBuffer(int timeOutInMicrosecond) {
        int inputBufferIndex;
        do {
            inputBufferIndex = encoder.dequeueInputBuffer(timeOutInMicrosecond);
            // check if there are still empty buffers
            if (inputBufferIndex >= 0) {
                sendEmptyBufferIndexToNativeRecorder(inputBufferIndex);
            }
        } while (inputBufferIndex >= 0);
    }

    @Override
    public String getRecordedFileExtension() {
        return Record_File_Ext;
    }


}
