/*
 * Walks a folder tree on a background thread, collecting the paths of files accepted by
 * FileLoader.SoundtrackFilter and skipping any folder that holds a .nomedia file. It then passes
 * those paths to MediaScannerConnection and, when the last scan callback arrives, shows a toast
 * and starts a SongsSynchronizer run. A ProgressDialog built in the constructor is shown in
 * onPreExecute and dismissed on cancellation, on an empty result or when scanning ends. Because
 * its dismiss listener calls cancel(false), closing the dialog by any means asks the task to stop.
 */
package com.evlevan.crossdj.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.SongsSynchronizer;
import com.evlevan.crossdj.loaders.FileLoader;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class ScanFoldersTask extends AsyncTask<File, Void, String[]> {

	private final Context mContext;

	/**
	 * Bound to the Looper of the thread that constructs the task, so work posted here runs on that
	 * thread rather than on the scanner's callback thread.
	 */
	private Handler mMainThreadHandler = new Handler();


	ProgressDialog scanDialog;

	public ScanFoldersTask(Context context) {
		super();
		mContext = context;
		scanDialog = new ProgressDialog(mContext, R.style.CrossDJDialogSpecial);
		scanDialog.setMessage(context.getString(R.string.scanning_files_it_can_take_time));
		scanDialog.setCanceledOnTouchOutside(false);
		scanDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		scanDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// cancel(false) does not interrupt the worker; computeFiles polls isCancelled()
				// and unwinds, and AsyncTask then calls onCancelled instead of onPostExecute.
				cancel(false);
			}
		});
	}

	@Override
	protected void onPreExecute() {
		if (scanDialog != null) scanDialog.show();
	}

	@Override
	protected String[] doInBackground(File... files) {
		if (files != null && files.length > 0) {
			File scanningFolder = files[0];
			List<String> songs = new ArrayList<>();
			computeFiles(scanningFolder, songs, new FileLoader.SoundtrackFilter());
			final int size = songs.size();

			// Paths gathered before a cancellation are discarded rather than scanned.
			if (isCancelled()) return null;

			return songs.toArray(new String[size]);

		} else return null;
	}


	private void computeFiles(File pDossier, List<String> pFileList, FileFilter pFilter) {
		// Folders marked with .nomedia are skipped entirely
		if (new File(pDossier, ".nomedia").exists())
			return;

		// listFiles returns null when the path is not a readable directory; subfolders reach the
		// recursion only if the filter accepts them.
		File[] content = pDossier.listFiles(pFilter);
		if (content != null && content.length > 0) {
			for (int i = 0; i < content.length; i++) {
				// Checked once per entry, so a cancel stops the walk at every depth of the
				// recursion.
				if (isCancelled())
					return;
				if (content[i].isDirectory())
					computeFiles(content[i], pFileList, pFilter);
				else
					pFileList.add(content[i].getPath());
			}
		} else {
			return;
		}
	}

	@Override
	protected void onCancelled() {
		if (scanDialog != null) scanDialog.dismiss();
		Toast.makeText(mContext, R.string.folder_scan_has_been_cancelled, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onPostExecute(String[] songNames) {
		// Both a null result (cancelled or no folder given) and an empty one end with the failure
		// toast.
		if (songNames != null && songNames.length > 0) {
			launchMediaScanner(songNames);
		} else {
			if (scanDialog != null) scanDialog.dismiss();
			Toast.makeText(mContext, R.string.folder_scan_has_failed_try_later, Toast.LENGTH_SHORT).show();
		}
	}

	private void launchMediaScanner(String[] songNames) {
		final int fileSize = songNames.length;
		MediaScannerConnection.scanFile(mContext.getApplicationContext(), songNames, null, new MediaScannerConnection.OnScanCompletedListener() {

			// Counts down one per callback; only the callback that brings it to zero acts. For
			// example, with 3 paths the third callback finishes, and its uri alone decides success
			// or failure.
			private int progressionIndex = fileSize;

			@Override
			public void onScanCompleted(String path, Uri uri) {
				if(mContext == null)
					return;
				progressionIndex--;
				if (progressionIndex > 0) {
					return;
				}

				if (scanDialog != null) scanDialog.dismiss();
				if (uri == null) {
					// onScanCompleted runs off the main thread, so toasts and the synchronizer
					// start are posted through the handler.
					mMainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								Toast.makeText(mContext, R.string.folder_scan_has_failed_try_later, Toast.LENGTH_SHORT).show();
							} catch (Throwable e) {e.printStackTrace();}
						}
					});
				} else {
					mMainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								Toast.makeText(mContext, R.string.file_scanning_completed, Toast.LENGTH_SHORT).show();

								SongsSynchronizer synchronizer = new SongsSynchronizer(mContext);
								synchronizer.setFullSync(false);
								// THREAD_POOL_EXECUTOR lets the synchronizer run in parallel
								// instead of queuing behind other AsyncTasks on the default serial
								// executor.
								synchronizer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} catch (Throwable e) {e.printStackTrace();}
						}
					});
				}
			}
		});
	}
}
