/*
 * Decodes a compressed audio file into 16-bit PCM for a native audio engine. MediaExtractor pulls
 * encoded packets from the first track and MediaCodec decodes them. createDecoderForFile must run
 * first: it picks a codec, primes it until the first output event, reports the buffers and format
 * to the native side, and registers read_request, seek_request and releaseDecoder as callbacks
 * tied to the native handle. After that the native side drives the object: read_request hands out
 * decoded frames by buffer index and offset, and keeps a partly read output buffer in
 * currentBufferIndex and bufferInfo between calls. seek_request flushes the codec and moves the
 * extractor, and fillDecoderWithEncodedData keeps the codec's input queue filled between these
 * steps.
 */
package com.evlevan.common.djmix;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.evlevan.common.djmix.api.DjMixCodec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class DjMixDroidDecoder extends DjMixCodec {
    /**
     * When set, createDecoderForFile first tries the codec name that preferedCodec gives for the
     * track's MIME type. It falls back to createDecoderByType if there is no entry or if creation
     * throws.
     */
    public static boolean shouldUseGoogleDecoder = false;
    /**
     * When set, each codec input buffer may carry up to six extractor samples instead of one. The
     * field is static, so it applies to every instance.
     */
    public static boolean highSpeedDecoding = false;
    /**
     * Maps a MIME type to a codec name. Only createDecoderForFile reads it, and only when
     * shouldUseGoogleDecoder is set.
     */
    static Map<String, String> preferedCodec = new HashMap<String, String>(4);
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private MediaCodec decoder = null;
    private MediaExtractor extractor = new MediaExtractor();
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Index of an output buffer that still holds undelivered frames after a read_request, or a
     * negative value when none is held. While an index is held, bufferInfo describes its remaining
     * offset and size.
     */
    private int currentBufferIndex;
    /**
     * Bytes of decoded output to skip after a seek, because the extractor lands on the sync sample
     * at or before the requested time. sendDataToNativeAudioReader consumes it.
     */
    private long seekOffsetInBytes;
    private int sampleRate;
    private int channelCount;
    private int bytesPerSample;
    /**
     * Track duration in microseconds, taken from the input format. It sets the length reported to
     * the native side and marks the last two seconds while input is filled.
     */
    private long duration;
    private long nativeHandler;
    /**
     * When true, read_request waits up to 200 ms per output dequeue instead of 10 ms.
     */
    private boolean dataLossForbidden = false;
    /**
     * Handler on the looper of the thread that created the decoder, if that thread had one.
     * releaseDecoder uses it to tear down on that thread.
     */
    private Handler decoderHandler;

    static {
        preferedCodec.put("audio/vorbis", "OMX.google.vorbis.decoder");
        preferedCodec.put("audio/mpeg", "OMX.google.mp3.decoder");
        preferedCodec.put("audio/mp4a-latm", "OMX.google.aac.decoder");
        preferedCodec.put("audio/mp4a-aacextended", "OMX.google.aac.decoder");
    }

    /**
     * Logs every decoder that supports an audio MIME type: the codec name once, then each audio
     * type.
     */
    public static void listCodecs() {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
            if (mediaCodecInfo.isEncoder()) {
                continue;
            }
            String types[] = mediaCodecInfo.getSupportedTypes();
            boolean printed = false;
            for (String type : types) {
                if (type.startsWith("audio")) {
                    if (!printed) {
                        Log.i("AudioCodec", mediaCodecInfo.getName());
                        printed = true;
                    }
                    Log.i("AudioCodec", type);
                }
            }
        }
    }

    /**
     * Estimates the decoded size of track 0 in bytes from its header as frames times 2 bytes times
     * channels, with frames = sampleRate * durationUs / 1000000. For example, 44100 Hz, 10000000
     * us and stereo give 441000 frames and 1764000 bytes. Any failure, including a missing format
     * key, returns -1, and the extractor is released in every case.
     */
    public static long getTrackSizeInBytes(String filePath) {

        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(filePath);

            MediaFormat trackFormat = extractor.getTrackFormat(0);

            if (trackFormat == null) {
                return -1;

            }
            int sampleRate = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channelNum = trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // Multiplying before dividing keeps sub-second precision; 44100 * 10000000 still fits
            // easily in a long.
            long durationSample = sampleRate * trackFormat.getLong(MediaFormat.KEY_DURATION) / 1000000;
            // this is a track in bytes (2 bytes per sample = 16 bit samples)
            long actualTrackSize = 2 * durationSample * channelNum;
            return actualTrackSize; /* converted into bytes */
        } catch (Throwable thr) {
            thr.printStackTrace();
            return -1;
        } finally {
            extractor.release();
        }
    }

    /**
     * Returns the duration of track 0 in milliseconds (the format stores microseconds), or -1 on
     * any failure. The temporary extractor is always released.
     */
    public static long getTrackSize(String filePath) {

        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(filePath);

            MediaFormat trackFormat = extractor.getTrackFormat(0);

            if (trackFormat == null) {
                return -1;

            }

            long actualTrackSize = trackFormat.getLong(MediaFormat.KEY_DURATION) / 1000;
            return actualTrackSize;
        } catch (Throwable thr) {
            thr.printStackTrace();
            return -1;
        } finally {
            extractor.release();
        }
    }

    /**
     * Opens filePath, selects track 0, then creates and starts a decoder for it. It returns false,
     * after releasing the extractor and codec, if the file has no track, no codec can be created,
     * or any later step throws. On success the first decoded output has been awaited, the native
     * side knows the buffers and media format, and the three callbacks are registered, so
     * read_request can be served.
     */
    public boolean createDecoderForFile(String filePath, long nativeHandler, boolean dataLossForbidden) {

        this.dataLossForbidden = dataLossForbidden;

        // Set only when the calling thread has a looper; without it, releaseDecoder always
        // releases on whatever thread calls it.
        if (Looper.myLooper() != null) {
            decoderHandler = new Handler(Looper.myLooper());
        }

        try {
            extractor.setDataSource(filePath);

            int track_count = extractor.getTrackCount();
            if (track_count < 1) {
                extractor.release();
                extractor = null;
                return false;
            } /* If the file does not have valid tracks */
        } catch (IOException e) {
            e.printStackTrace();
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            return false; /* If audio cannot be decoded */
        }

        // if there are audio tracks
        MediaFormat format = extractor.getTrackFormat(0);
        // Only track 0 is read and selected; any other tracks are ignored.
        String mime = format.getString(MediaFormat.KEY_MIME);
        extractor.selectTrack(0);

        /* Create decoder */
        decoder = null;

        // First choice: the preferred codec name for this MIME type. A creation failure is
        // swallowed so the generic lookup below can still run.
        if (shouldUseGoogleDecoder) {
            String prefered = preferedCodec.get(mime);
            if (prefered != null) {
                try {
                    decoder = MediaCodec.createByCodecName(prefered);
                } catch (Throwable thr) {
                    decoder = null;
                }
            }
        }


        // Fallback: let the platform pick any decoder for the MIME type.
        if (decoder == null) {
            try {
                decoder = MediaCodec.createDecoderByType(mime);
            } catch (Throwable thr) {
                decoder = null;
            }
        }

        if (decoder == null) {
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            return false;
        } // can't find a decoder


        MediaFormat outputFormat;

        try {
            // Stored before configure because initFormat and the listener registrations below read
            // this field.
            this.nativeHandler = nativeHandler;
            decoder.configure(format, null, null, 0);
            decoder.start();
            inputBuffers = decoder.getInputBuffers();
            outputBuffers = decoder.getOutputBuffers();
            duration = format.getLong(MediaFormat.KEY_DURATION);
            // feed the decoder until the first output buffer or format change is available
            do {
                fillDecoderWithEncodedData();
                // Each pass queues more encoded input, then waits up to 10 ms for output. Timeouts
                // and buffer-set changes repeat the loop, and a buffer-set change also refreshes
                // outputBuffers. A non-negative index that ends the loop stays in
                // currentBufferIndex, so the first read_request delivers that buffer before it
                // dequeues more.
                currentBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 10000);
                if (currentBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                    outputBuffers = decoder.getOutputBuffers();
            } while (currentBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER
                    || currentBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED);

            if (currentBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                outputFormat = decoder.getOutputFormat();
            } else {
                outputFormat = decoder.getOutputFormat();
            }

            // If the codec gives no output format, the input track format is kept and supplies the
            // sample rate and channel count.
            if (outputFormat == null)
                Log.e("Decoder Format", "output format not known");
            else format = outputFormat;

            // The native side receives the output ByteBuffer array, so later dataAvailable calls
            // can refer to buffers by index and byte offset.
            sendBufferToNativeAudioFormat(this.nativeHandler, outputBuffers);
            // Reports the sample rate, channel count and length in frames from whichever format
            // was chosen above.
            initFormat(format);
            // REQUEST_DECODED_DATA code = jni, REQUEST_DECODED_DATA listenableParam = java code to call
            registerListener(this.nativeHandler, DjMixCodec.ListenableParam.REQUEST_DECODED_DATA, "read_request", this);
            // REQUEST_SEEK code = jni, REQUEST_SEEK listenableParam = java code to call
            registerListener(this.nativeHandler, DjMixCodec.ListenableParam.REQUEST_SEEK, "seek_request", this);
            // RELEASE_DECODER code = jni, RELEASE_DECODER listenableParam = java code to call
            registerListener(this.nativeHandler, DjMixCodec.ListenableParam.RELEASE_DECODER, "releaseDecoder", this);
            /* All is fine, we preload the decoded datas*/
            fillDecoderWithEncodedData();
            return true;
        } catch (Throwable ignored) {
            // Any failure after codec creation releases both objects and sets them to null, so
            // later read_request and seek_request calls return at once.
            if (decoder != null) {
                decoder.release();
                decoder = null;
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            return false;
        }
    }

    /**
     * Fixes output at 2 bytes per sample and reports the length in frames as sampleRate *
     * durationUs / 1000000, computed in double. For example, 48000 Hz and 3000000 us give
     * 144000.0.
     */
    private void initFormat(MediaFormat format) {
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        bytesPerSample = 2;
        sendMediaInfoToNativeAudioFormat(nativeHandler, channelCount, sampleRate, bytesPerSample, (double) sampleRate * duration / 1000000.0);
    }

    /**
     * Called by the native side; the int argument is not used. If the decoder was created on a
     * looper thread and this call comes from another thread, the release is posted to the creating
     * thread. Otherwise it runs at once.
     */
    public void releaseDecoder(int nativeHandler) {
        if (decoderHandler == null || decoderHandler.getLooper() == Looper.myLooper()) {
            internalReleaseDecoder();
        } else {
            decoderHandler.post(new Runnable() {
                @Override
                public void run() {
                    internalReleaseDecoder();
                }
            });
        }
    }

    /**
     * Stops the codec, then releases it and the extractor and sets both to null, so the other
     * entry points return early. An IllegalStateException from stop is only printed; the releases
     * still run in finally.
     */
    private void internalReleaseDecoder() {
        try {
            if (decoder != null) decoder.stop();
        } catch (IllegalStateException stateException) {
            stateException.printStackTrace();
        } finally {
            if (decoder != null) {
                decoder.release();
                decoder = null;
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
        }
    }

    /**
     * Moves encoded samples from the extractor into free codec input buffers without waiting
     * (timeout 0). It stops as soon as no input buffer is free or the extractor reaches the end.
     * Each buffer gets one sample, or up to six when highSpeedDecoding is set, packed back to back
     * and stamped with the time of the first one. Exceptions are printed and swallowed, so callers
     * never see a failure from here.
     */
    private void fillDecoderWithEncodedData() {
        boolean sawInputEOS = false;

        int numOfPacketToFill = highSpeedDecoding ? 6 : 1;

        try {
            do {
                int inputBufIndex = decoder.dequeueInputBuffer(0);
                if (inputBufIndex < 0) {
                    //there isn't input buffer available
                    break;
                }

                long pos = extractor.getSampleTime();

                ByteBuffer dstBuf = inputBuffers[inputBufIndex];
                // fill less buffer position if it's the last chunk of the song
                if (pos > duration - 2000000) {
                    numOfPacketToFill = 1;
                }

                // Holds the buffer flags passed to queueInputBuffer, not a position.
                int writePosition = 0;
                int capacityBytes = dstBuf.capacity();
                int offset = 0;
                int sampleSize = 0;
                for (int i = 0; i < numOfPacketToFill; i++) {

                    // Writes the current sample into the destination buffer starting at offset.
                    sampleSize = extractor.readSampleData(dstBuf, offset);

                    // A failed advance marks end of stream: the buffer is queued with the
                    // end-of-stream flag, and the outer loop ends after that.
                    if (!extractor.advance()) {
                        sawInputEOS = true;
                        if (sampleSize > 0) {
                            offset += sampleSize;
                        }
                        writePosition |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                        break;
                    }

                    // Sets the key-frame flag when the extractor reports a sync sample at its
                    // current position.
                    if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                        writePosition |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
                    }

                    // check if there is room for a next packet
                    offset += sampleSize;
                    // Stops packing when two more samples the size of the last one would overflow
                    // the buffer. For example, with capacity 8192, offset 6000 after a 1500-byte
                    // sample gives 6000 + 3000 > 8192, so packing stops.
                    if (offset + 2 * sampleSize > capacityBytes) {
                        // there is no room for an additional packet (assume a packet is at worst equal to
                        // the one just read, which is totally arbitrary !!)
                        break;
                    }
                }

                // Queued from byte 0 for the packed length; pos is the presentation time of the
                // first packed sample.
                decoder.queueInputBuffer(inputBufIndex,
                        0,
                        offset,
                        pos,
                        writePosition);


            } while (!sawInputEOS);
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    /**
     * Called by the native side with a frame position. It flushes the codec, converts frames to
     * microseconds (88200 at 44100 Hz gives 2000000 us), and seeks to the sync sample at or before
     * that time. It then records how many output bytes come before the target, and refills input
     * so the next read_request finds data.
     */
    public void seek_request(long samplePos)/** in sample */ {

        if (decoder == null) return;

        decoder.flush();
        // forget the pending output buffer
        if (currentBufferIndex >= 0) {
            // A buffer index from before the flush can no longer be used, so it is dropped rather
            // than released.
            currentBufferIndex = -1;
        }

        // first seek to the most closed position
        long seekTimeUs = samplePos * 1000000 / sampleRate;
        // Example for the skip below: the target is 44150 frames at 44100 Hz, stereo 16-bit, and
        // the sync sample is at 1000000 us (44100 frames). The skip is then 50 frames * 4 = 200
        // bytes.
        extractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        //then compute the offset to add for the getDecodeDataRate callback
        seekOffsetInBytes = (samplePos - (extractor.getSampleTime() * sampleRate / 1000000)) * (channelCount * bytesPerSample);

        // then load data to prepare the first real read_request
        fillDecoderWithEncodedData();
    }

    /**
     * Reports all frames of one output buffer to the native side by index and byte offset, and
     * returns samplesLeft minus that frame count. A result of zero or more means the buffer is
     * used up, so it is released to the codec. A negative result means the buffer held more than
     * was asked for, so it is kept with bufferInfo moved to the unread part. Example, stereo
     * 16-bit: 1024 frames with 300 requested gives -724, offset += 300 * 4 = 1200, size = 724 * 4
     * = 2896.
     */
    private int sendDataToNativeAudioReader(int outIndex, int samplesLeft) {
        // check if there are drop to perform
        if (seekOffsetInBytes > 0) {
            int skip = (int) Math.min(seekOffsetInBytes, bufferInfo.size);
            bufferInfo.offset += skip;
            bufferInfo.size -= skip;
            seekOffsetInBytes -= skip;
        }
        int numFramesInBuffer = bufferInfo.size / (channelCount * bytesPerSample);
        if (numFramesInBuffer > 0) {
            dataAvailable(nativeHandler, outIndex, bufferInfo.offset, numFramesInBuffer);
            samplesLeft -= numFramesInBuffer;
        }

        if (samplesLeft >= 0) {
            // the request is enough
            currentBufferIndex = -1;

            try {
                // Returned to the codec without rendering; an IllegalStateException here is only
                // logged.
                decoder.releaseOutputBuffer(outIndex, false);
            } catch (IllegalStateException ignored) {
                Log.i("AudioCodec", "releaseOutputBuffer just did an IllegalStateException : " + ignored.getMessage());
            }
        } else {
            // the request is too big, lets save the index buffer to wait
            currentBufferIndex = outIndex;
            // update the offset to read and the size of the data available
            bufferInfo.offset += (numFramesInBuffer + samplesLeft) * (channelCount * bytesPerSample);
            bufferInfo.size = -samplesLeft * (channelCount * bytesPerSample);
        }
        return samplesLeft;
    }

    /**
     * Called by the native side to obtain samplesRequested frames. It first delivers any buffer
     * held from the previous call, then dequeues output until the request is met, end of stream is
     * flagged, or an unexpected index ends the loop; timeouts just retry. If frames are still
     * owed, noMoreDataAvailable is sent. If dequeue throws, the method returns at once with
     * neither that notice nor the final refill.
     */
    public void read_request(int samplesRequested) {

        if (decoder == null) return;

        int samplesLeft = samplesRequested;

        boolean sawOutputEOS = false;
        long timeoutUs = 10000;
        if (dataLossForbidden) {
            timeoutUs = 200000;
        }


        if (currentBufferIndex >= 0) {
            //there is a buffer to read
            samplesLeft = sendDataToNativeAudioReader(currentBufferIndex, samplesLeft);
        }
        // then fill encoded Data
        fillDecoderWithEncodedData();

        // compteur counts dequeue attempts so encoded input is refilled on every fourth pass,
        // which keeps the codec fed during long requests.
        int compteur = 0;
        while (samplesLeft > 0 && !sawOutputEOS) {
            compteur++;
            int outputBufIndex;
            try {
                outputBufIndex = decoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
            } catch (Throwable ignored) {
                return;
            }

            if (compteur == 4) {
                compteur = 0;
                fillDecoderWithEncodedData();
            }
            // The end-of-stream flag ends the loop after the buffer below is delivered.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                sawOutputEOS = true;
                Log.i("AudioCodec", "End of stream.");
            }
            // send the output buffer to the native decoder
            if (outputBufIndex >= 0) {
                samplesLeft = sendDataToNativeAudioReader(outputBufIndex, samplesLeft);
            } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // get new output buffers
                outputBuffers = decoder.getOutputBuffers();
                // The native side must receive the new array, because later dataAvailable indices
                // refer to it.
                sendBufferToNativeAudioFormat(nativeHandler, outputBuffers);

            } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // subsequent data will conform to new format.
                Log.i("Decoder Format", "output format has changed");
                // Reports the sample rate and channel count again; duration keeps its value from
                // the input track.
                initFormat(decoder.getOutputFormat());

            } else if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                Log.i("Decoder Time out", "time out");
            } else {
                // no need to wait for another buffer, I will fill them later
                break;
            }
        }

        // if there isn't enough data
        if (samplesLeft > 0) {
            // Sent whenever the request is not fully met, whether by end of stream or by timeouts.
            // The log below covers only the case without end of stream.
            noMoreDataAvailable(nativeHandler);
            if (!sawOutputEOS) {

                Log.i("Data Loss", "loss " + samplesLeft);
                if (dataLossForbidden) {
                    Log.e("VERY BAD !!!!", "VERY BAD !!!! Data Loss in dataLossForbidden case ");
                }
            }
        }

        fillDecoderWithEncodedData();
    }

    /**
     * Timing harness. A local subclass stubs out every native callback except media info, which
     * captures the length in frames. The whole track is then decoded in one read_request, and both
     * wall-clock and thread CPU milliseconds are logged. If creation fails, read_request returns
     * at once because decoder is null.
     */
    public static void testDecoder(String filename) {
        class TestAudioCodec extends DjMixDroidDecoder {

            public int mLenghthInSample = 0;

            @Override
            protected void sendMediaInfoToNativeAudioFormat(long nativeHandler, int channelNum, int sampleRate, int bytesPerSample, double mLenghthInSample) {
                // Truncates the reported length to an int frame count, which is used as the single
                // read size.
                this.mLenghthInSample = (int) mLenghthInSample;
            }

            @Override
            protected void sendBufferToNativeAudioFormat(long nativeHandler, ByteBuffer[] outputBuffers) {

            }

            @Override
            protected void dataAvailable(long nativeHandler, int outIndex, int offset, int numFramesInBuffer) {

            }

            @Override
            protected void noMoreDataAvailable(long nativeHandler) {

            }

            @Override
            protected void registerListenerToNativeHandler(long nativeHandler, String className, String methodName, String eventCode, String listenableParam, Object receiver) {

            }
        }

        TestAudioCodec audioCodec = new TestAudioCodec();
        audioCodec.createDecoderForFile(filename, 0, false);

        long startTime = System.currentTimeMillis();
        long startThreadTime = SystemClock.currentThreadTimeMillis();

        audioCodec.read_request(audioCodec.mLenghthInSample);

        long elapsedJavaThread = System.currentTimeMillis() - startTime;
        long elapsedThread = SystemClock.currentThreadTimeMillis() - startThreadTime;

        Log.i("Java decoder", String.valueOf(elapsedJavaThread));
        Log.i("Java decoder thread", String.valueOf(elapsedThread));
        audioCodec.releaseDecoder(0);

    }

}
