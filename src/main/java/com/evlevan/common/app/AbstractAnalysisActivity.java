/*
 * Analyses the audio rows of a content query one at a time on a background thread, showing
 * per-track and overall progress bars. onCreate builds the thread, onStart starts it, and the
 * thread hands each track to the shared MixSession analyser and then waits on its own monitor. The
 * analyser reports back through analysisProgression and analysisDone, which it finds by the method
 * names registered at each step. analysisDone wakes the waiting thread so it moves on.
 * cancelAnalysis and onDestroy end the run early, and the thread then posts RESULT_OK and
 * finishes.
 */
package com.evlevan.common.app;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlevan.common.djmix.IMixAnalyser;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.mvlib.R;

public abstract class AbstractAnalysisActivity extends AppCompatActivity {
	public static final String ANALYSIS_INFO_KEY = "analysis_info_key";
	public static final String ANALYSIS_INFO_USE_SRC_TYPE = "analysis_info_use_src_type";

	/**
	 * Cursor columns are read by position, so the query's columnNames must list id, path, title,
	 * duration and source type in exactly this order.
	 */
	private static final int TRACK_ID_COL_INDEX = 0;
	private static final int TRACK_PATH_COL_INDEX = 1;
	private static final int TRACK_TITLE_COL_INDEX = 2;
	private static final int TRACK_DURATION_COL_INDEX = 3;
	private static final int TRACK_SRC_TYPE_COL_INDEX = 4;

	protected String mCurrentAnalysisAudioId = null;
	protected int mTotalTracksToAnalyse = 0;
	protected boolean mCanceledByUser = false;
	/**
	 * Set when another analysis is already running. The first progress callback then swaps the
	 * wait texts for this title and clears it.
	 */
	protected String mWaitingTrackName;

	protected LocalQueryMediaInfo mAnalysisQueryInfo;

	protected Thread mAnalysisThread = null;
	private final Handler mGUIHandler = new Handler(Looper.getMainLooper());

    protected ProgressBar mTrackBar, mGlobalBar;
	protected TextView mAnalysisTitleTextView, mAnalysisTotalTextView;

    /**
     * if set to true, when retrieving the LocalQueryMediaInfo, it will append src type
     * (ie. "-" + SRC_TYPE) to the track id so that there is not collision between sound_id when
     * viewing two different sources
     */
    private boolean mUseSrcType = false;

	@Override
	protected void onDestroy() {
		if (!mCanceledByUser)
			cancelAnalysis();
		final MixSession instance = MixSession.getInstance();
		if (instance != null) {
			instance.analyser().unRegisterListener(this);
		}
		super.onDestroy();
	}

	/**
	 * The thread is built in onCreate but started only here. The NEW-state check keeps a later
	 * onStart, after stop and restart, from calling start twice, which Thread rejects with
	 * IllegalThreadStateException.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Calling start a second time during the lifetime of the thread is a bad idea
		if (!mAnalysisThread.isAlive() && mAnalysisThread.getState() == Thread.State.NEW)
			mAnalysisThread.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Must come before the findViewById calls below, because the subclass layout supplies
        // every view id they look up.
        setMainContentView();

		Intent intent = getIntent();
		mAnalysisQueryInfo = intent.getParcelableExtra(ANALYSIS_INFO_KEY);
        mUseSrcType = intent.getBooleanExtra(ANALYSIS_INFO_USE_SRC_TYPE, false);

		mGlobalBar = (ProgressBar) findViewById(R.id.analysis_global_progress_bar);
		mTrackBar = (ProgressBar) findViewById(R.id.analysis_track_progress_bar);
		mAnalysisTitleTextView = (TextView) findViewById(R.id.analysis_track_text_view);
		mAnalysisTotalTextView = (TextView) findViewById(R.id.analysis_global_text_view);

		final Button view = (Button) findViewById(R.id.analysis_stop_button);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.analysis_stop_button)
					cancelAnalysis();
			}
		});

		mAnalysisThread = new Thread() {
			@Override
			public void run() {

				// Without query info or a cursor, the thread returns without posting finish, so
				// the screen stays open until the user cancels.
				if (mAnalysisQueryInfo == null)
					return;

				mCanceledByUser = false;
				final Cursor cursor = getContentResolver().query(mAnalysisQueryInfo.contentMediaUri, mAnalysisQueryInfo.columnNames,
						mAnalysisQueryInfo.selectionAndFilterStr, mAnalysisQueryInfo.selectionAndFilterArgs, mAnalysisQueryInfo.sortOrder);
				if (cursor == null)
					return;

				// The count includes zero-duration rows that are skipped later. With 10 rows, 2 of
				// them empty, the global bar's max is 10 and its progress ends at 8.
				mTotalTracksToAnalyse = cursor.getCount();
				mGUIHandler.post(new Runnable() {
					@Override
					public void run() {
						mGlobalBar.setMax(mTotalTracksToAnalyse);
					}
				});
				int analysedCount = 0;
				String trackTitle;
				Long trackDuration;
                String targetPath;
				while (cursor.moveToNext() && !mCanceledByUser) {
					trackDuration = cursor.getLong(TRACK_DURATION_COL_INDEX);
					// Skip sample with no duration for bpm and key analysis
					if (trackDuration <= 0)
						continue;
					analysedCount += 1;
					trackTitle = cursor.getString(TRACK_TITLE_COL_INDEX);
					mCurrentAnalysisAudioId = cursor.getString(TRACK_ID_COL_INDEX);
					final int progressStatus = analysedCount;
					final String trackTitleFinal = trackTitle;
					Runnable trackRunnable = new Runnable() {
						@Override
						public void run() {
							final MixSession mixSession = MixSession.getInstance();
							if (mixSession == null)
								return;
							// If the media loader is already analysing, wait texts are shown and
							// the title is kept for analysisProgression to show once progress
							// arrives.
							if (mixSession.mediaLoader().isRunningAnalysis()) {
								mWaitingTrackName = trackTitleFinal;

								mAnalysisTotalTextView.setText(getAnalysisCurrentlyRunningTextRes());

								mAnalysisTitleTextView.setText(getAnalysisPleaseWaitTextRes());
							} else {
								String currentProcesText = getString(getCurrentAnalysisTextRes(), trackTitleFinal);
								mAnalysisTitleTextView.setText(currentProcesText);

								String totalProcessText = getString(getTotalProgressAnalysisTextRes(), progressStatus, mTotalTracksToAnalyse);
								mAnalysisTotalTextView.setText(totalProcessText);
							}

						}
					};
					mGUIHandler.post(trackRunnable);

					// Inside the thread, "this" is the thread itself, the same monitor that
					// analysisDone and cancelAnalysis lock through mAnalysisThread. Holding it
					// from the cancel check through wait() means a notify or cancel cannot slip in
					// before the wait starts, because wait() releases the monitor.
					synchronized (this) {
						if (mCanceledByUser) // cancelled while waiting for running analysis to end
							break;
						final MixSession mixSession = MixSession.getInstance();
						if (mixSession != null) {
							// These strings must match the method names analysisProgression and
							// analysisDone below.
							mixSession.analyser().registerListener(IMixAnalyser.ListenableParam.POSITION, "analysisProgression", AbstractAnalysisActivity.this);
							mixSession.analyser().registerListener(IMixAnalyser.ListenableParam.END, "analysisDone", AbstractAnalysisActivity.this);
						} else {
							break;
						}

                        targetPath = cursor.getString(TRACK_PATH_COL_INDEX);
                        if (mUseSrcType) {
                            // For id "42" and source type "1", the analyser gets "42-1", so the
                            // same id from two sources stays distinct.
                            String targetId = cursor.getString(TRACK_ID_COL_INDEX) + "-" + cursor.getString(TRACK_SRC_TYPE_COL_INDEX);
                            mixSession.analyser().analyseTrack(targetPath, targetId);
                        }
                        else
                            mixSession.analyser().analyseTrack(targetPath, cursor.getString(TRACK_ID_COL_INDEX));

						// Wait for current track to finish analysis
						try {
							// Blocks until analysisDone calls notify on this thread.
							wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (isInterrupted())
						break;
					// Posted only after the wait returns, so the global bar counts finished tracks
					// rather than started ones.
					final int progressCount = analysedCount;
					mGUIHandler.post(new Runnable() {
						@Override
						public void run() {
							mGlobalBar.setProgress(progressCount);
						}
					});
				}
				cursor.close();
				mGUIHandler.post(new Runnable() {
					@Override
					public void run() {
						setResult(RESULT_OK, getIntent());
						finish();
					}
				});
			}
		};
	}//OnCreate

	/**
	 * f is the track's progress fraction. For example, 0.425 becomes 42, because the cast
	 * truncates toward zero.
	 */
	public void analysisProgression(double f) {
		final int pos = (int) (f * 100);
		mGUIHandler.post(new Runnable() {
			@Override
			public void run() {
				mTrackBar.setProgress(pos);
				if (mWaitingTrackName != null) {
					String currentProcesText = getString(getCurrentAnalysisTextRes(), mWaitingTrackName);
					mAnalysisTitleTextView.setText(currentProcesText);

					String totalProcessText = getString(getTotalProgressAnalysisTextRes(), 1, mTotalTracksToAnalyse);
					mAnalysisTotalTextView.setText(totalProcessText);

					mWaitingTrackName = null;
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home/up button cancels the analysis instead of navigating.
		if (item.getItemId() == android.R.id.home) {
			cancelAnalysis();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A value of 2 only wakes the waiting thread, so it can leave the loop; a 1 also reports the
	 * analysed track.
	 */
	protected void analysisDone(int succeeded) {
		// 2: analysis canceled
		if (succeeded == 2) {
			synchronized (mAnalysisThread) {
				mAnalysisThread.notify();
			}
			return;
		}
		// The subclass hook runs while the monitor is held, so the waiting thread cannot resume
		// until it returns. Values other than 1 and 2 only wake the thread.
		synchronized (mAnalysisThread) {
			// 1: analysis succeeded
			if (succeeded == 1) {
				onBpmAndKeyAnalyzed();
			}
			// Wake the analysis thread so it moves on to the next track
			mAnalysisThread.notify();
		}
	}

	abstract public int getAnalysisCurrentlyRunningTextRes();

	abstract public int getAnalysisPleaseWaitTextRes();

	/**
	 * Used as a format string with one argument, the track title.
	 */
	abstract public int getCurrentAnalysisTextRes();

	/**
	 * Used as a format string with two arguments, the current track count and the total row count.
	 */
	abstract public int getTotalProgressAnalysisTextRes();

	/**
	 * Runs on whatever thread calls analysisDone, while the analysis thread's monitor is held.
	 */
	abstract public void onBpmAndKeyAnalyzed();

	abstract public void setMainContentView();

	/**
	 * Setting the flag under the thread's monitor means the loop sees it at its next in-lock check
	 * before it starts another track. Code 2 matches the cancel value that analysisDone handles.
	 */
	protected void cancelAnalysis() {
		synchronized (mAnalysisThread) {
			mCanceledByUser = true;
			if (MixSession.getInstance() != null)
				MixSession.getInstance().analyser().cancelAnalysis(2);
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
