/*
 * Records that a content URI changed so a caller can poll once per change whether to reload.
 * Polling clears the change flag but leaves the first-load flag set.
 */
package com.dj.mixer.providers;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public class CrossContentObserver extends ContentObserver {

	boolean shouldResync = false;
	boolean mFirstLoad = true;
	
	public CrossContentObserver(Handler handler) {
		super(handler);
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		shouldResync = true;
		super.onChange(selfChange, uri);
	}

	/**
	 * Keeps returning true on every call until isFirstLoad runs, even when nothing changed.
	 */
	public boolean shouldResync() {
		boolean shouldResync = this.shouldResync;
		this.shouldResync = false;
		
		return shouldResync || mFirstLoad ? true : false;
	}

	public boolean isFirstLoad() {
		boolean mFirstLoad = this.mFirstLoad;
		this.mFirstLoad = false;
		return mFirstLoad;
	}
}
