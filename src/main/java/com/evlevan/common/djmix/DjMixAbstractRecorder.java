/*
 * Records the mixed audio into a fixed temporary file in recordDirectory and renames it to a
 * timestamped track when recording ends. The flow runs from startRecording through initRecord,
 * creation of the temporary file, concreteStartRecording and the native state ON. The native
 * recorder then calls nativeRecorderStateChanged, and state 0 leads to finishRecord and saveTrack.
 * Subclasses report each chunk they encode through amountOfdataSentToEncoder, which counts the
 * bytes and triggers the periodic free-space and maximum-duration checks. totalBytesSentToEncoder
 * doubles as the recording state: -1 means idle, 0 means just started, and a positive value means
 * data is being recorded.
 */
package com.evlevan.common.djmix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.evlevan.common.db.SessionManager;
import com.evlevan.common.djmix.api.DjMixRecorder;
import com.evlevan.common.utils.MemoryUtils;
import com.evlevan.mvlib.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class DjMixAbstractRecorder extends DjMixRecorder implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Microseconds of audio per byte of 16-bit PCM, set in setSampleRate and used by
	 * getRecordTime.
	 */
	protected double byteToUsFactor = 0.0;
	/**
	 * in byte
	 */
	protected long totalBytesSentToEncoder = -1;


    /**
     * Byte limit derived from the "preference_record_time" seconds; the warning threshold is 90%
     * of it.
     */
    private long maxTotalBytesRecordable = 0;
    private long maxTotalBytesWarning = 0;
	/**
	 * Base name of the temporary file; the subclass extension is appended every time it is used.
	 */
	protected final String Record_Tmp_File_Name = new String("____recordTMP");
	protected String recordDirectory = null;
	private Context applicationContext;
	protected int channelNum;

	protected int RecordBitRate = 128;
	/**
	 * Byte counters since the last free-space check and the last duration check; both are reset in
	 * initRecord and whenever a check fires.
	 */
	protected long accumBytesNum = 0;
	protected long accumBytesNumForDuration = 0;
	protected String recordFilePath = null;
	private boolean limitDuration = false;

	public DjMixAbstractRecorder(Context context, String recordDirectory,
			int minBufSize, int channelNum) {

		this.channelNum = channelNum;
		applicationContext = context;

		this.recordDirectory = recordDirectory;

		// check if record folder exists
		if (!TextUtils.isEmpty(this.recordDirectory)) {
			File file = new File(this.recordDirectory);
			if (!file.exists()) {
				file.mkdirs();
			}
		}

        setSampleRate(minBufSize);

		// Registers for STATE changes by passing the handler's method name as a string.
		registerListener(ListenableParam.STATE, "nativeRecorderStateChanged",
				this);
		PreferenceManager.getDefaultSharedPreferences(applicationContext)
				.registerOnSharedPreferenceChangeListener(this);
        // Calling the listener once here sets the byte limits before any recording starts, instead
        // of waiting for the preference to change.
        onSharedPreferenceChanged(PreferenceManager.getDefaultSharedPreferences(applicationContext),"preference_record_time");
	}

    public void setSampleRate(int sampleRate) {
        // Example with 44100 and stereo: 1,000,000 / (2 * 2 * 44100) is about 5.67 µs per byte.
        this.byteToUsFactor = ((double) 1000 * 1000) / ((double) channelNum * 2 * sampleRate); // Micro
        // Free space is checked about every 20 seconds of audio, for example 44100 * 20 * 2 * 2 =
        // 3,528,000 bytes.
        this.checkSpacePeriodInBytes = (long) (sampleRate * 20*2)*channelNum;
        // The duration limit is checked about every second of audio, for example 176,400 bytes at
        // 44100 stereo.
        this.checkMaxDurationPeriodInBytes  = (sampleRate*1*2)*channelNum;
    }

	@Override
	protected void finalize() throws Throwable {
		PreferenceManager.getDefaultSharedPreferences(applicationContext)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.finalize();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equals("preference_record_time")) {

            // Seconds with a default of 3600. Example at 44100 stereo: 3600 * 44100 * 2 * 2 =
            // 635,040,000 bytes, with the warning at 571,536,000. The calculation uses
            // DjMixSession.sampleRate, not the value given to setSampleRate.
            long value = sharedPreferences.getInt(key,3600);
            maxTotalBytesRecordable = value*DjMixSession.sampleRate*2*channelNum;
            maxTotalBytesWarning =
                    maxTotalBytesRecordable -
                    (maxTotalBytesRecordable /10);
        }
	}

	/*-------------------------------------*/
	/* DjMixRecorder interface definition */
	/*-----------------------------------*/
	public boolean startRecording(Context context) {
		// initRecord resets the counters and returns false when recording is disabled or storage
		// is too low.
		if (!initRecord(context))
			return false;

        // The temporary name is fixed, so an existing temporary file is reused as is rather than
        // created again.
        String trackFileName = Record_Tmp_File_Name.concat(getRecordedFileExtension());
		File trackFile = new File(recordDirectory, trackFileName);
        recordFilePath = trackFile.getAbsolutePath();

		// create new file on disk
		if (!trackFile.exists()) {
			boolean ret = false;
			try {
				ret = trackFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (!ret) {

				return false;
			}
		}

		// The native state is set to ON only after the subclass start succeeds, so a failed start
		// never reaches nativeRecorderStateChanged.
		if (concreteStartRecording()) {
			setNativeRecorderState(RecorderState.ON);
            return true;
        }
		return false;
	}

	public void stopRecording() {
		if (concreteStopRecording())
			setNativeRecorderState(RecorderState.OFF);
	}

	public void nativeRecorderStateChanged(int state) {
		// 0 means the recorder turned off, which saves the track; 1 means it started.
		if (state == 0) {
			recordDidStop();
			finishRecord();
		}

		else if (state == 1) {
			recordDidStart();
            SessionManager.getInstance(applicationContext).startRecordingSession();
		}
	}

	private String getDefaultTrackName() {
		// hh is a 12-hour clock, and the trailing "a" adds the AM/PM marker that keeps names
		// distinct.
		SimpleDateFormat timeStampFormat = new SimpleDateFormat(
				"yyyy_MM_dd - hh_mm_ss a", Locale.US);
		String filenameBase = timeStampFormat.format(new Date());
		String filename = new String(filenameBase);
		// Adds _02, _03 and so on until a name is free, for example "2024_01_05 - 03_10_00 PM_02"
		// when the plain name exists.
		for (int i = 2; new File(recordDirectory, filename
				.concat(getRecordedFileExtension())).exists(); i++) {
			filename = String.format(Locale.US, "%s_%02d", filenameBase, i);
		}

		return filename;
	}

	protected boolean saveTrack() {
		boolean success = true;
		String trackName = getDefaultTrackName();
		String trackFileName = trackName.concat(getRecordedFileExtension());
		File fileRecord = new File(recordDirectory, trackFileName);
		// getDefaultTrackName already picked a free name, so this only fails if the file appeared
		// in the meantime.
		if (fileRecord.exists())
			return false;

		File trackFileTMP = new File(recordDirectory, Record_Tmp_File_Name
				.concat(getRecordedFileExtension()));
		success = trackFileTMP.renameTo(fileRecord);
		// Try to rename again with different filename
		if (!success) {
			trackName = trackName.replace(':', '.');
			fileRecord = new File(recordDirectory, trackName
					.concat(getRecordedFileExtension()));
			success = trackFileTMP.renameTo(fileRecord);
		}

		if (success) {
            // The recording session is finished only with the final renamed file.
            SessionManager.getInstance(applicationContext).finishRecordingSession(fileRecord);
		}

		return success;
	}

	public boolean renameTrack(String oldName, String newName) {
		boolean success = true;
		File fileRecord = new File(recordDirectory, newName
				.concat(getRecordedFileExtension()));
		// Refuses to overwrite an existing track.
		if (fileRecord.exists())
			return false;

		File trackFileOld = new File(recordDirectory, oldName
				.concat(getRecordedFileExtension()));
		success = trackFileOld.renameTo(fileRecord);

		return success;
	}

	public boolean deleteTrack(String trackName) {
		File trackFile = new File(recordDirectory, trackName
				.concat(getRecordedFileExtension()));
		return trackFile.delete();
	}

	/*-------------------------------------------------*/
	/* Public interface implementation for recorders */
	/*-----------------------------------------------*/

	public boolean isRecording() {
		// Returns false both when idle (-1) and just after start (0), before any byte has been
		// encoded.
		return totalBytesSentToEncoder > 0;
	}

	/**
	 * @return time in millisecond
	 */
	public long getRecordTime() {
		// Dividing by 1000 gives milliseconds per byte, so 176,400 bytes at 44100 stereo gives
		// 1000 ms.
		long recordingTime = (long) (((byteToUsFactor / 1000) * totalBytesSentToEncoder));

		return recordingTime;
	}

	public String getRecordDirectory() {
		return recordDirectory;
	}

	private boolean initRecord(Context context) {
        if (disable) {
            Toast.makeText(applicationContext, context.getString(
                    R.string.record_is_not_available_in_external_mixer_mode),
                    Toast.LENGTH_LONG).show();
            return false;
        }

		totalBytesSentToEncoder = 0;
		accumBytesNumForDuration = 0;
		accumBytesNum = 0;
		// Passing true shows the low-space toast directly on the calling thread instead of
		// stopping the recording.
		boolean enoughSpace = checkFreeSpace(true);
		if (!enoughSpace)
			return false;

		RecordBitRate = PreferenceManager.getDefaultSharedPreferences(
				context).getInt("rec_bit_rate", 128);

		return true;
	}

	public void finishRecord() {
		this.recordFilePath = null;

		// A track is saved only if at least one byte was encoded. Afterwards the state returns to
		// -1 (idle).
		if (totalBytesSentToEncoder > 0) {
			saveTrack();
		}

		totalBytesSentToEncoder = -1;
	}

    /**
     * Disable or enable record.
     * Note : disabling also stops record
     * @param disable true to disable and false to enable
     */
	public void disableRecord(boolean disable) {
		// initRecord checks this flag, so later startRecording calls fail with a toast until
		// recording is enabled again.
		this.disable = disable;
        if (this.disable)
            stopRecording();
	}

	public boolean isLimitDuration() {
		return limitDuration;
	}

	public void setLimitDuration(boolean limitDuration) {
		this.limitDuration = limitDuration;
	}

	private long checkSpacePeriodInBytes= 0;
	private long checkMaxDurationPeriodInBytes = 0;
	private boolean memoryAlerted = false;
    private boolean maxDurationWarningSent = false;
	private boolean disable = false;

	/**
	 * @param num amount of data in Byte
	 */
	protected void amountOfdataSentToEncoder(int num) {
		// in byte
		totalBytesSentToEncoder += num;

		accumBytesNum =  accumBytesNum + num;

        // Uses strictly greater than, so a check fires once the counter passes one full period.
        if (accumBytesNum > checkSpacePeriodInBytes) {

            accumBytesNum = 0;
            checkFreeSpace(false);

        }

		// The duration counter grows only while the limit is on, so switching it on mid-recording
		// starts the count from where it left off.
		if (limitDuration) {
			accumBytesNumForDuration = accumBytesNumForDuration + num;
		    if (accumBytesNumForDuration > checkMaxDurationPeriodInBytes)  {
			    accumBytesNumForDuration  = 0;
                checkMaxDuration();
		    }
		}

	}

	private boolean checkMaxDuration() {
        // Past the limit, a toast and stopRecording are posted to the main looper on each duration
        // check. The 90% warning is posted only once per recording.
        if (totalBytesSentToEncoder > maxTotalBytesRecordable) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(applicationContext, R.string.recording_reached_max_duration,
                            Toast.LENGTH_LONG).show();
                    stopRecording();
                }
            });
        } else if (totalBytesSentToEncoder > maxTotalBytesWarning && !maxDurationWarningSent) {
            maxDurationWarningSent = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(applicationContext, R.string.recording_soon_to_reach_max_duration,
                            Toast.LENGTH_LONG).show();
                }
            });
        }

        return true;
	}

	private boolean checkFreeSpace(boolean warnOnToast) {
		long availableSpace = MemoryUtils.getAvailableExternalMemorySize();
        // Below 60 (in MemoryUtils units) the recording fails or is stopped; below 100 the user is
        // warned once per recording.
        if (availableSpace < 60) {
            // warnOnToast is true only from initRecord. Periodic checks post stopRecording to the
            // main looper.
            if (warnOnToast)
                Toast.makeText(applicationContext, R.string.cross_dj_saturated_storage_not_enough_free_space_to_record_your_mix,
                        Toast.LENGTH_LONG).show();
            else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        stopRecording();
                    }
                });
            }
            return false;
        } else if (availableSpace < 100) {
            if (!memoryAlerted) {
                memoryAlerted = true;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(applicationContext,
                                R.string.cross_dj_saturated_storage_your_recording_might_stop_soon_because_no_more_free_space_is_available,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
		return true;
	}

	protected void recordDidStop() {
        // Clearing these flags lets the next recording warn again.
        maxDurationWarningSent = false;
		memoryAlerted = false;
	}

	protected void recordDidStart() {

	}

    protected abstract boolean concreteStartRecording();

	protected abstract boolean concreteStopRecording();

	public abstract String getRecordedFileExtension();
}
