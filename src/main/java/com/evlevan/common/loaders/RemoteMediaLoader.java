/*
 * Loads one page of remote media entries for a service, a folder path or search URI, and a query,
 * in the background. loadInBackground registers this loader as a listener and runs a query for up
 * to TRACK_LIMIT items starting at the index offset. Each result callback appends a
 * RemoteMediaDesc to a list that is kept across loads. onStartLoading decides whether that list is
 * cleared first, so offsets below TRACK_LIMIT add to earlier results while offset zero or a
 * full-page offset starts over. Each load hands back a copy of the list.
 */
package com.evlevan.common.loaders;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.objects.RemoteMediaDesc;
import com.evlevan.common.utils.Connectivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteMediaLoader extends AsyncTaskLoader<List<RemoteMediaDesc>> {

	/**
	 * Page size sent with each query, and also the offset at or above which onStartLoading drops
	 * earlier results.
	 */
	public final static int TRACK_LIMIT = 100;

	int mIndexOffset;

	/**
	 * Accumulated results, filled by remoteMediaItemReceived and kept between loads unless
	 * onStartLoading clears them.
	 */
	private List<RemoteMediaDesc> mRemoteMediaDescList = new ArrayList<RemoteMediaDesc>();

	final DjMixRemoteMedia.RemoteServices mService;
	String mSearchQuery;
	String mPath;
	boolean mShouldLoadForwardItems;

	public RemoteMediaLoader(Context context, DjMixRemoteMedia.RemoteServices service, String parentPath, String searchQuery, int indexOffest, boolean shouldLoadForwardItems) {
		super(context);
		mService = service;
		mIndexOffset = indexOffest;
		mShouldLoadForwardItems = shouldLoadForwardItems;
		mPath = parentPath;
		mSearchQuery = searchQuery;
	}

	/**
	 * Same as the other constructor, but the path sent to the query is the search URI's string
	 * form.
	 */
	public RemoteMediaLoader(Context context, DjMixRemoteMedia.RemoteServices service, Uri searchUri, String searchQuery, int indexOffest, boolean shouldLoadForwardItems) {
		super(context);
		mService = service;
		mIndexOffset = indexOffest;
		mShouldLoadForwardItems = shouldLoadForwardItems;
		mPath = searchUri.toString();
		mSearchQuery = searchQuery;
	}

	@Override
	public List<RemoteMediaDesc> loadInBackground() {
		// When offline or without a session, no query is made and whatever was already gathered is
		// returned.
		if (!Connectivity.isConnected(getContext())) {
			return new ArrayList<RemoteMediaDesc>(mRemoteMediaDescList);
		}
		if (MixSession.getInstance() == null) {
			return new ArrayList<RemoteMediaDesc>(mRemoteMediaDescList);
		}
		// results are delivered synchronously to remoteMediaItemReceived during the query
		MixSession.getInstance().remoteMedia().registerListener(DjMixRemoteMedia.ListenableParam.REMOTE_ITEM, "remoteMediaItemReceived", this);
		// This loader's hashCode serves as the caller id, which remoteMediaItemReceived checks so
		// that results meant for another loader are skipped.
		MixSession.getInstance().remoteMedia().query(mService, mPath, mSearchQuery, mIndexOffset, TRACK_LIMIT, this.hashCode());
		MixSession.getInstance().remoteMedia().unRegisterListener(this);
		// A copy is returned so the delivered list does not change when later pages are appended.
		return new ArrayList<RemoteMediaDesc>(mRemoteMediaDescList);
	}

	@Override
	protected void onStartLoading() {
		// Offset 0 starts fresh, and offsets 1 to 99 keep earlier items so the new page is
		// appended. An offset of 100 or more clears the list, so it holds only that page.
		if (mIndexOffset == 0) {
			mRemoteMediaDescList.clear();
		} else {
			if (mIndexOffset >= TRACK_LIMIT) {
				mRemoteMediaDescList.clear();
			}
		}
		// forceLoad runs on every start, even when results were already loaded.
		forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	/**
	 * Handles one delivered result by reading the current result's properties and turning them
	 * into one list entry.
	 */
	private void remoteMediaItemReceived(int callerId) {
		if (callerId != this.hashCode()) {
			return;
		}
		DjMixRemoteMedia djMixRemoteMedia = MixSession.getInstance().remoteMedia();
		final String title = djMixRemoteMedia.getQueryResultProperty("name");
		final String downloadUrl = djMixRemoteMedia.getQueryResultProperty("downloadID");
		final String fullPath = djMixRemoteMedia.getQueryResultProperty("trackUniqueID");
		final String fullPathOrFileName = djMixRemoteMedia.getQueryResultProperty("fullpath");
		// Boolean.parseBoolean yields false for null or for any text other than "true" in any
		// case, so missing flags read as false.
		final boolean mightContainSubItems = Boolean.parseBoolean(djMixRemoteMedia.getQueryResultProperty("mightContainSubItems"));
		final boolean mightContainSubFolders = Boolean.parseBoolean(djMixRemoteMedia.getQueryResultProperty("mightContainSubFolders"));
		final Map<String, String> metaData = new HashMap<String, String>();
		// Only RDIO and SOUNDCLOUD add service-specific metadata; other services get an empty map.
		switch (mService) {
			case RDIO:
				metaData.put("artist", djMixRemoteMedia.getQueryResultProperty("artist"));
				metaData.put("title", djMixRemoteMedia.getQueryResultProperty("title"));
				metaData.put("album", djMixRemoteMedia.getQueryResultProperty("album"));
				metaData.put("albumID", djMixRemoteMedia.getQueryResultProperty("albumID"));
				metaData.put("duration", djMixRemoteMedia.getQueryResultProperty("duration"));
				metaData.put("permalink", djMixRemoteMedia.getQueryResultProperty("permalink"));
				metaData.put("artworkUrl", djMixRemoteMedia.getQueryResultProperty("artworkUrl"));
				metaData.put("artworkUrl-big", djMixRemoteMedia.getQueryResultProperty("artworkUrl-big"));
				metaData.put("content_description", djMixRemoteMedia.getQueryResultProperty("content_description"));
				break;
			case SOUNDCLOUD:
				metaData.put("artist", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("artist"));
				metaData.put("title", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("title"));
				metaData.put("duration", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("duration"));
				metaData.put("bpm", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("bpm"));
				metaData.put("key", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("key"));
				metaData.put("genre", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("genre"));
				metaData.put("id", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("id"));
				metaData.put("permalink", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("permalink"));
				metaData.put("artworkUrl", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("artworkUrl"));
				metaData.put("year", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("year"));
				metaData.put("label", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("label"));
				metaData.put("dateCreated", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("dateCreated"));
				break;
			default:
				break;
		}
		RemoteMediaDesc remoteMediaDesc = new RemoteMediaDesc(title, downloadUrl, fullPath, fullPathOrFileName, mightContainSubItems, mightContainSubFolders, metaData);
		mRemoteMediaDescList.add(remoteMediaDesc);
	}

	public int getIndexOffset() {
		return mIndexOffset;
	}
}
