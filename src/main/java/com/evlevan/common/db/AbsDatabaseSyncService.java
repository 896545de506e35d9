/*
 * Runs a database-maintenance service. onCreate first lets the subclass build its ContentObserver
 * on a main-thread Handler. It then starts a background HandlerThread whose MediaSyncHandler
 * passes each message to onSyncMessage while holding syncLock. onDestroy unregisters the observer
 * stored in mContentObserver, if any, and quits the background looper.
 */
package com.evlevan.common.db;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * This is a basic implementation of a service able to manage a database. It creates a
 * contentObserver and a thread always reachable to take messages.
 */
public abstract class AbsDatabaseSyncService extends Service {

	protected ContentObserver mContentObserver;

	protected MediaSyncHandler mSyncHandler;
	protected volatile Looper mServiceLooper;

	protected Object syncLock = new Object();

	protected static int ROW_LIMIT = 1000;

	protected abstract void onSyncMessage(Message msg);

	protected abstract void createAndConfigureContentObserver(Handler handler);

	@Override
	public void onCreate() {
		super.onCreate();

		createAndConfigureContentObserver(new Handler(Looper.getMainLooper()));

		final HandlerThread thread = new HandlerThread("DatabaseSyncService");
		thread.start();
		mServiceLooper = thread.getLooper();
		mSyncHandler = new MediaSyncHandler(mServiceLooper);
	}

	@Override
	public void onDestroy() {
		if (mContentObserver != null) {
			getContentResolver().unregisterContentObserver(mContentObserver);
		}

		mServiceLooper.quit();

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	protected class MediaSyncHandler extends Handler {
		public MediaSyncHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Holding syncLock serialises onSyncMessage with any other code that locks the same
			// object.
			synchronized (syncLock) {
				onSyncMessage(msg);
			}
		}
	}
}
