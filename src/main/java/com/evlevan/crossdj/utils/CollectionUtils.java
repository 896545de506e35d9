/*
 * Static helpers for the media collection. They cover a natural-order string comparator, and a
 * builder for the SQL selection and arguments that limit a media query to one library folder, with
 * an optional text filter. Other helpers map content URIs to table names, decode album art either
 * from the media store or over HTTP with power-of-two subsampling, and format durations and track
 * counts. ImageUrlRetrieverTask combines getArtworkFromUri with an ImageView: it decodes the cover
 * off the main thread and then swaps it into the view.
 */
package com.evlevan.crossdj.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.widget.ImageView;

import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public final class CollectionUtils {
	public static int numberOfFreeTracksAvailable = 20;
    public static String[] songsColumnsProjection = new String[]{
            "_id",
            "track_id",
            "title",
            "album",
            "album_id",
            "artist",
            "album_id",
            "_data",
            "duration",
            "cue_loops",
            "bpm",
            "harmonic_key"
    };

	/**
	 * Distinct ids, 0 to 6, for context menu entries.
	 */
	public static class ContextMenuItems {
		//Item ID for context menu
		public static final int PLAY_SONG_ID = 0;
		public static final int ADD_TO_PLAYLIST_ID = 1;
		public static final int PLAYLIST_SELECTED_ID = 2;
		public static final int CREATE_NEW_PLAYLIST_ID = 3;
		public static final int REMOVE_FROM_PLAYLIST_ID = 4;
		public static final int DELETE_SONG_ID = 5;
		public static final int DELETE_PLAYLIST_ID = 6;
	}

	public static final AlphaNumericComparator alphaNumericComparator = new AlphaNumericComparator();

    /**
     * Orders strings so that digit runs compare by value. For example "TRACK9" sorts before
     * "track10", because the chunks "TRACK" are equal and then 9 is less than 10; plain string
     * order would put "track10" first.
     */
    public static class AlphaNumericComparator implements Comparator<String> {
		@Override
        public final int compare(String s1, String s2) {
            // A null on either side makes the pair compare as equal.
            if (s1 == null || s2 == null) {
                return 0;
            }

            int thisMarker = 0;
            int thatMarker = 0;
            // Uppercasing with a fixed locale makes letter case irrelevant, independent of the
            // device language.
            s1 = s1.toUpperCase(Locale.ENGLISH);
            s2 = s2.toUpperCase(Locale.ENGLISH);
            int s1Length = s1.length();
            int s2Length = s2.length();

            while (thisMarker < s1Length && thatMarker < s2Length) {
                char c1 = s1.charAt(thisMarker);
                char c2 = s2.charAt(thatMarker);
                // Each buffer is sized to the whole string; only the filled slots are used for
                // the chunk string built below.
                char[] thisChunk = new char[s1Length];
                char[] thatChunk = new char[s2Length];

                int thisChunkLength = 0;
                // Gathers a maximal run of characters that are all digits or all non-digits,
                // starting at the marker and stopping when the kind changes or the string ends.
                do {
					thisChunk[thisChunkLength++] = c1;
                    // No character limit until the end is reached or
                    // the current character type (alpha or digit) changes
                    thisMarker++;
                    if (thisMarker >= s1Length) {
                        break;
                    }
                    c1 = s1.charAt(thisMarker);
                } while (Character.isDigit(c1) == Character.isDigit(thisChunk[0]));

                int thatChunkLength = 0;
				do {
					thatChunk[thatChunkLength++] = c2;
					thatMarker++;
					if (thatMarker >= s2Length) {
						break;
					}
					c2 = s2.charAt(thatMarker);
				} while (Character.isDigit(c2) == Character.isDigit(thatChunk[0]));

                String thisStr = new String(thisChunk, 0, thisChunkLength);
                String thatStr = new String(thatChunk, 0, thatChunkLength);

                int result;
				// A digit chunk against a letter chunk falls to string order, so "1A" sorts before
				// "A" because '1' is less than 'A'.
				if (Character.isDigit(thisChunk[0]) && Character.isDigit(thatChunk[0])) {
					// Digit runs of any length are compared by numeric value.
					BigInteger thisChunkInt = new BigInteger(thisStr.trim());
					BigInteger thatChunkInt = new BigInteger(thatStr.trim());
					result = thisChunkInt.compareTo(thatChunkInt);
				} else {
					result = thisStr.compareTo(thatStr);
				}

				if (result != 0) {
					return result;
				}
			}

			// When every compared chunk matched, the shorter string sorts first. For example "007"
			// and "7" are numerically equal, then 3 - 1 = 2 puts "007" after "7".
			return s1Length - s2Length;
        }
    }

	/**
	 * Writes into queryMediaInfo a selection and matching arguments for the _data column. Without
	 * a filter, it matches only files directly inside the library folder; with a filter, it
	 * matches anything under the folder whose title, album or artist contains the filter. The
	 * canonical path is preferred so the stored paths match; if resolving it fails, the plain path
	 * is used.
	 */
	public static void generateFilterForDataPath(LocalQueryMediaInfo queryMediaInfo, File inLibFilesPath, String filter) {
		String libFilesPathStr = inLibFilesPath.getPath();
		try {
			libFilesPathStr = inLibFilesPath.getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// "/%.%" requires a dot after the folder, and excluding "/%/%" drops entries in
		// subfolders.
		String selection = "_data LIKE ? AND _data NOT LIKE ?";
		String[] argsAsArray = new String[] {
			libFilesPathStr + "/%.%",
			libFilesPathStr + "/%/%",
		};

		String newPathStr = "nothing";
		try {
			newPathStr = Environment.getExternalStorageDirectory().getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
			newPathStr = null;
		}

		// Builds the same folder under the other emulated storage name. For example, with external
		// storage "/storage/emulated/0", the folder "/storage/emulated/0/Music" maps to
		// "/storage/emulated/legacy/Music" and the reverse; any other folder gets no alternate.
		String legacyLongPathStr = null;
		if (newPathStr != null) {
			int indexOfSlash = newPathStr.lastIndexOf("/");
			if (indexOfSlash >= 0) {
				legacyLongPathStr = "emulated" + newPathStr.substring(indexOfSlash);
				if (libFilesPathStr.contains(legacyLongPathStr)) {
					legacyLongPathStr = libFilesPathStr.replace(legacyLongPathStr, "emulated/legacy");
				} else if (libFilesPathStr.contains("emulated/legacy")) {
					legacyLongPathStr = libFilesPathStr.replace("emulated/legacy", legacyLongPathStr);
				} else {
					legacyLongPathStr = null;
				}
			}
		}


		if (legacyLongPathStr != null) {
			// SQL binds AND tighter than OR, so this reads as (folder match) OR (alternate folder
			// match).
			selection = "_data LIKE ? AND _data NOT LIKE ?" +
					" OR " +
					"_data LIKE ? AND _data NOT LIKE ?";
			String legacyLongPathStrLike = legacyLongPathStr + "/%.%";
			String legacyLongPathStrLike2 = legacyLongPathStr + "/%/%";
			argsAsArray = new String[] {
					libFilesPathStr + "/%.%",
					libFilesPathStr + "/%/%",
					legacyLongPathStrLike,
					legacyLongPathStrLike2
			};
		}



		// The filter replaces the folder-only selection. A plain prefix LIKE is used here, so
		// files in subfolders match too.
		if (!TextUtils.isEmpty(filter)) {
			final String normalizedUTF8String = Normalizer.normalize(filter, Normalizer.Form.NFD);
			String sanitizedVolumePath = " (_data LIKE ? ";
			String[] volumePathArgs = new String[] {
					libFilesPathStr + "%"
			};
			
			if (legacyLongPathStr != null) {
				sanitizedVolumePath = " (_data LIKE ? " +
						" OR _data LIKE ? ";
				volumePathArgs = new String[] {
						libFilesPathStr + "%",
						legacyLongPathStr + "%"
				};
			}
			
			sanitizedVolumePath += ")";
			
			selection = sanitizedVolumePath +
					" AND (" + 
					"title" + 
					" LIKE ? OR " + "title" +
					" LIKE ? OR " + "album" + 
					" LIKE ? OR " + "album" +
					" LIKE ? OR " + "artist" + 
					" LIKE ? OR " + "artist" +
					" LIKE ?)";
			// Each column is tested against both the NFD-normalized and the raw filter, in the
			// same pairs as the placeholders above.
			final String[] filterArgs = new String[] {
					"%" + normalizedUTF8String + "%",
					"%" + filter + "%",
					"%" + normalizedUTF8String + "%",
					"%" + filter + "%",
					"%" + normalizedUTF8String + "%",
					"%" + filter + "%"
			};
			// Folder arguments come first and filter arguments second, which is the order of the
			// placeholders in the selection.
			argsAsArray = new String[volumePathArgs.length + filterArgs.length];
	        System.arraycopy(volumePathArgs, 0, argsAsArray, 0, volumePathArgs.length);
	        System.arraycopy(filterArgs, 0, argsAsArray, volumePathArgs.length, filterArgs.length);
		}
		
		queryMediaInfo.selectionAndFilterStr = selection;
		queryMediaInfo.selectionAndFilterArgs = argsAsArray;
	}
	
	
	/**
	 * Maps the three known content URIs to their table names; any other string, or null, gives
	 * null.
	 */
	public static String getTableNameFromUri(String uriStr) {
		if (uriStr == null) {
			return null;
		}
		String tableName;
		if (uriStr.equals(CrossMediaStore.Collection.CONTENT_URI.toString())) {
			tableName = "collection";
		} else if (uriStr.equals(CrossMediaStore.CollectionCloud.CONTENT_URI.toString())) {
			tableName = "collectionCloud";
		} else if (uriStr.equals(CrossMediaStore.MyMixes.CONTENT_URI.toString())) {
			tableName = "myMixes";
		} else {
			tableName = null;
		}
		return tableName;
	}

	/*
	   Compute sample size used for Bitmap subsampling.
	   Calculate the largest inSampleSize value that is a power of 2 and keeps both
	   height and width larger than the requested height and width.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
											int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			// The counter is a shift count. For a 1000x800 image and a 100x100 request, shifts 1
			// and 2 keep both sides above 100, while shift 3 gives a width of 100 and stops the
			// loop at 3. The result is then 1 << 2 = 4, which decodes at 250x200.
			for (; (height >> inSampleSize) > reqHeight
					&& (width >> inSampleSize) > reqWidth;
				 inSampleSize++);
		}

		return 1 << (inSampleSize - 1);
	}

	/**
	 * Formats as [h:]m:ss, showing hours only when nonzero. For example 3723000 ms becomes
	 * "1:02:03" with the leading zero and "1:2:03" without it; 65000 ms becomes "01:05" or "1:05".
	 */
	public static String convertTimeToPresentableString(long timeTempInMillis, boolean useLeadingZeroForMinutes) {
		int timeTemp = ((int)timeTempInMillis)/1000;
		String timeText;
		int hours = 0, minutes = 0, seconds = 0;

		seconds = timeTemp % 60;
		minutes = (timeTemp/60) % 60;
		hours = timeTemp/3600;

		timeText = "";

		if(hours > 0) {
			timeText += hours + ":";
		}

		if(useLeadingZeroForMinutes && minutes < 10) {
			timeText += "0";
		}
		timeText += minutes + ":";

		if(seconds < 10) {
			timeText += "0";
		}
		timeText += seconds;

		return timeText;
	}

	/**
	 * Sums the character codes, so an empty path gives 0 and paths with the same characters in any
	 * order, such as "ab" and "ba", get the same id.
	 */
	public static long computeFakeTrackId(String filepath) {
		long retVal = 0;

		for(int i = 0; i < filepath.length(); i++) {
			retVal += filepath.charAt(i);
		}

		return retVal;
	}

	public static boolean isNumeric(String str) 
	{
	  // Whole-string match: "-12.5" and "3" pass; "1.", ".5", "+1" and "1e3" do not.
	  return str==null?false:str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
	}
	
	public static <T> T[] concat(T[] first, T[] second) {
		// The result keeps the runtime array type of first, so elements of second must fit that
		// type.
		T[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * Loads the media store album art for album_id in two passes: first only the bounds, then a
	 * decode subsampled for the target size. A missing descriptor or any exception gives null.
	 */
	public static Bitmap getAlbumArt(long album_id, Context context, int viewWidth, int viewHeight)
	{
		Bitmap bitmapImage = null;
		final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
		try {

			Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
			ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");

			if (pfd == null)
				return null;

			FileDescriptor fd = pfd.getFileDescriptor();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFileDescriptor(fd, null, options);

			if(viewWidth > 0 && viewHeight > 0) {
				options.inSampleSize = calculateInSampleSize(options, viewWidth, viewHeight);
			}
			else {
				// Without a known view size it targets a square of 100 density-independent pixels,
				// e.g. 200 px at density 2.
				final float density = context.getResources().getDisplayMetrics().density;
				final int maxViewWidthHeight = (int) (100 * density);
				options.inSampleSize = calculateInSampleSize(options, maxViewWidthHeight, maxViewWidthHeight);
			}
			options.inJustDecodeBounds = false;
			bitmapImage = BitmapFactory.decodeFileDescriptor(fd, null, options);

			try {
				pfd.close();
			} catch (Exception ex) {
				// closing failure does not affect the decoded bitmap
			}
		}
		catch (Exception ex) {
			bitmapImage = null;
		}
		
		return bitmapImage;
	}

	/**
	 * Downloads and decodes an image from coverUri, subsampled for the target size. Any exception
	 * is logged and gives null; the finally block closes whatever connection and stream are still
	 * open.
	 */
	public static Bitmap getArtworkFromUri(String coverUri, Context context, int viewWidth, int viewHeight) {

		HttpURLConnection conn = null;
		BufferedInputStream buf_stream = null;
		Bitmap bitmapImage = null;
		try {
			final URL url = new URL(coverUri);

			conn = (HttpURLConnection)url.openConnection();
			conn.connect();
			buf_stream = new BufferedInputStream(conn.getInputStream(), 8192);
			
			// First pass only reads the image bounds to compute the sample size
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			decodeOptions.inJustDecodeBounds = true;
			bitmapImage = BitmapFactory.decodeStream(buf_stream, null, decodeOptions);

			if(viewWidth > 0 && viewHeight > 0) {
				decodeOptions.inSampleSize = calculateInSampleSize(decodeOptions, viewWidth, viewHeight);
			}
			else {
				final float density = context.getResources().getDisplayMetrics().density;
				final int maxViewWidthHeight = (int) (100 * density);
				decodeOptions.inSampleSize = calculateInSampleSize(decodeOptions, maxViewWidthHeight, maxViewWidthHeight);
			}

			decodeOptions.inJustDecodeBounds = false;
			buf_stream.close();
			conn.disconnect();
			// The bounds pass consumed the stream, so the image is requested a second time for the
			// real decode.
			conn = (HttpURLConnection)url.openConnection();
			conn.connect();
			buf_stream = new BufferedInputStream(conn.getInputStream(), 8192);
			bitmapImage = BitmapFactory.decodeStream(buf_stream, null, decodeOptions);

		} catch (Exception ex) {
			ex.printStackTrace();
			bitmapImage = null;
		} finally {
			if(conn != null)
				conn.disconnect();

			if(buf_stream != null) {
				try {
					buf_stream.close();
				} catch (IOException e) {
					// closing failure does not affect the decoded bitmap
				}
			}
		}

		return bitmapImage;
	}

	public static final String getNumberOfTracksString(int numberOfTracks, Resources resources) {
		// Zero or a negative count uses the no-tracks string; otherwise the count both selects the
		// plural form and fills the format argument.
		if(numberOfTracks <= 0)
		    return resources.getString(R.string.no_tracks);
		else {
			return resources.getQuantityString(R.plurals.number_of_tracks, numberOfTracks, numberOfTracks);
        }
	}

	/**
	 * Loads a cover from a URL into an ImageView: it downloads on the background thread, sized to
	 * the view's current width and height, and sets the image on the main thread.
	 */
	public static class ImageUrlRetrieverTask extends AsyncTask<Void, Void, Drawable> {

        Context mContext;
        ImageView mCoverImageView;
        String mCoverUrlStr;

		public ImageUrlRetrieverTask(Context context, ImageView coverImageView, String coverUrlStr) {
			mContext = context;
			mCoverImageView = coverImageView;
			mCoverUrlStr = coverUrlStr;
		}

		@Override
		protected Drawable doInBackground(Void... params) {
			Bitmap bitmapImage = null;
			if(mContext != null && mCoverImageView != null && mCoverUrlStr != null) {
				bitmapImage = getArtworkFromUri(mCoverUrlStr, mContext, mCoverImageView.getWidth(), mCoverImageView.getHeight());
				if(bitmapImage != null) {
					return new BitmapDrawable(mContext.getResources(), bitmapImage);
				}
			}
			else {
				// With any input missing, the task cancels itself, so onPostExecute does not run.
				cancel(false);
			}
			return null;
		}

		@Override
		protected synchronized void onPostExecute(Drawable coverDrawable) {
			if(coverDrawable != null && mCoverImageView != null && mCoverUrlStr != null) {
				// When the view holds a TransitionDrawable, the new cover replaces layer id 1 and
				// fades in over 400 ms; otherwise it is set directly. In both cases the URL is
				// then stored as the view's tag.
				if (mCoverImageView.getDrawable() instanceof TransitionDrawable) {
					TransitionDrawable cross = (TransitionDrawable) mCoverImageView.getDrawable();
					cross.setDrawableByLayerId(1, coverDrawable);
					cross.startTransition(400);
				} else {
					mCoverImageView.setImageDrawable(coverDrawable);
				}
				mCoverImageView.setTag(mCoverUrlStr);
			}
		}
	}
}
