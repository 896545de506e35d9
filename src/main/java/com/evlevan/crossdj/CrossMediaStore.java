/*
 * Builds and migrates the app's SQLite database holding local and cloud track collections,
 * recorded mixes, play history, sample packs and an auto-mix queue. It also defines the content
 * URIs, MIME types and column names that reach these tables through the content provider.
 * SQLiteOpenHelper calls onCreate for a new database, which runs every table builder and the two
 * history triggers, or onUpgrade for an older one, which adds what each later version introduced.
 * The table builders take their column names from the nested constant classes, so a renamed
 * constant changes the SQL too. Loading the class also registers the auto-mix queue URI and a
 * playlist manager factory with shared classes.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.dj.mixer.providers.CrossContentProvider;
import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.crossdj.db.CrossPlaylistManager;
import com.evlevan.crossdj.utils.CollectionUtils;

public class CrossMediaStore extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "CrossDJCollection.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each increase
	 * needs a matching step there.
	 */
	private static final int DATABASE_VERSION = 9;
	
	/**
	 * Maps a numeric source type to the table URI that holds its tracks: 0 gives the local
	 * collection, 1 the recorded mixes, and both 2 and 3 the cloud collection. Any other value
	 * throws IllegalArgumentException rather than returning null.
	 */
	public static Uri getUriFromSourceType(int sourceType){
		switch (sourceType) {
		case 0:
			return CrossMediaStore.Collection.CONTENT_URI;
		case 1:
			return CrossMediaStore.MyMixes.CONTENT_URI;
		case 2:
		case 3:
			return CrossMediaStore.CollectionCloud.CONTENT_URI;
		default:
			throw new IllegalArgumentException("Cannot retrieve the correct uri");
		}
	}
	static{
		// Runs once, when the class is first initialized, so these shared settings are in place
		// only after something has touched CrossMediaStore.
		MediaQueue.MEDIA_QUEUE_URI = AutomixQueue.CONTENT_URI;
		PlaylistManager.setFactory(new CrossPlaylistManager.CrossPlaylistManagerFactory());
	}
	
    public CrossMediaStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Called only when the database file does not exist yet, so the builders produce the full
     * current schema and onUpgrade is not run for it.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        
        //Create all the tables
    	createCollectionTable(db);
    	createMyMixesTable(db);
    	createCollectionCloudTable(db);
        createHistoryTables(db);
        createSamplePacksTable(db);
        createAutomixQueueTable(db);
    }

    /**
     * Track rows are keyed by a unique track_id, so inserting a second row with the same id fails.
     * The key column defaults to -1 when no key has been set.
     */
    protected void createCollectionTable(SQLiteDatabase db){
        String createCollection = "Create table if not exists collection (_id integer primary key autoincrement, ";
        createCollection += Collection.MediaColumns.TRACK_ID + " integer unique,";
        createCollection += Collection.MediaColumns.BPM+ " integer, ";
        createCollection += Collection.MediaColumns.KEY + " INTEGER DEFAULT -1, ";
        createCollection += Collection.MediaColumns.CUE_LOOPS +" VARCHAR(255),";
        createCollection += Collection.MediaColumns.DATA + " TEXT,";
        createCollection += Collection.MediaColumns.DISPLAY_NAME+" TEXT,";
        createCollection += Collection.MediaColumns.TITLE +" TEXT,";
        createCollection += Collection.MediaColumns.DATE_ADDED+" INTEGER,";
        createCollection += Collection.MediaColumns.DATE_MODIFIED +" INTEGER,";
        createCollection += Collection.MediaColumns.DURATION+" INTEGER,";
        createCollection += Collection.MediaColumns.ARTIST_ID + " INTEGER,";
        createCollection += Collection.MediaColumns.ARTIST +" TEXT,";
        createCollection += Collection.MediaColumns.COMPOSER+" TEXT,";
        createCollection += Collection.MediaColumns.ALBUM_ID+" INTEGER,";
        createCollection += Collection.MediaColumns.ALBUM +" TEXT,";
        createCollection += Collection.MediaColumns.YEAR +" INTEGER,";
        createCollection += Collection.MediaColumns.TRACK +" INTEGER";

        createCollection += ");";
        db.execSQL(createCollection);
    }
    
    /**
     * Unlike the local collection, cloud rows are identified by a required unique text track code,
     * and the key is stored as text. This builder already includes cover_art, which older cloud
     * tables lack.
     */
    protected void createCollectionCloudTable(SQLiteDatabase db){
        String createCollection = "Create table if not exists "+CollectionCloud.TABLE_NAME+" (_id integer primary key autoincrement, ";
        createCollection += CollectionCloud.MediaColumns.TRACK_CODE_ID + " TEXT not null unique,";
        createCollection += CollectionCloud.MediaColumns.BPM + " integer, ";
        createCollection += CollectionCloud.MediaColumns.KEY + " VARCHAR(255), ";
        createCollection += CollectionCloud.MediaColumns.CUE_LOOPS +" VARCHAR(255),";
        createCollection += CollectionCloud.MediaColumns.DATA + " TEXT,";
        createCollection += CollectionCloud.MediaColumns.DISPLAY_NAME+" TEXT,";
        createCollection += CollectionCloud.MediaColumns.TITLE +" TEXT,";
        createCollection += CollectionCloud.MediaColumns.DATE_ADDED+" INTEGER,";
        createCollection += CollectionCloud.MediaColumns.DATE_MODIFIED +" INTEGER,";
        createCollection += CollectionCloud.MediaColumns.DURATION+" INTEGER,";
        createCollection += CollectionCloud.MediaColumns.ARTIST_ID + " INTEGER,";
        createCollection += CollectionCloud.MediaColumns.ARTIST +" TEXT,";
        createCollection += CollectionCloud.MediaColumns.COMPOSER+" TEXT,";
        createCollection += CollectionCloud.MediaColumns.ALBUM_ID+" INTEGER,";
        createCollection += CollectionCloud.MediaColumns.ALBUM +" TEXT,";
        createCollection += CollectionCloud.MediaColumns.YEAR +" INTEGER,";
        createCollection += CollectionCloud.MediaColumns.TRACK +" INTEGER, ";
        createCollection += CollectionCloud.MediaColumns.COVER_ART + " TEXT";

        createCollection += ");";
        db.execSQL(createCollection);
    }
    
    protected void createMyMixesTable(SQLiteDatabase db){

        String createMyMixes = "Create table if not exists myMixes (_id integer primary key autoincrement, ";
        createMyMixes += MyMixes.MediaColumns.TITLE +" VARCHAR(255), ";
        createMyMixes += MyMixes.MediaColumns.DATA + " VARCHAR(255), ";
        createMyMixes += MyMixes.MediaColumns.DURATION + " INTEGER, ";
        createMyMixes += MyMixes.MediaColumns.COVER_ART + " VARCHAR(255), ";
        createMyMixes += MyMixes.MediaColumns.COMMENTS + " VARCHAR(255)";

        createMyMixes += ");";
        db.execSQL(createMyMixes);
    }
    
    /**
     * Builds the history table and its per-entry track list, then the triggers that keep
     * track_number a running sequence within each history entry. Each track points at its source
     * row through ref_id and ref_table, and rows of one history share a history_id.
     */
    protected void createHistoryTables(SQLiteDatabase db){
        String createHistory = "Create table if not exists history(_id integer primary key autoincrement, ";
        createHistory += History.Columns.NAME+" TEXT, ";
        createHistory += History.Columns.CREATION_TIME + " TEXT NOT NULL, ";
        createHistory += History.Columns.RECORD_ID+" INTEGER UNIQUE";
        createHistory += ");";
        db.execSQL(createHistory);

        String createHistoryTracks = "Create table if not exists historyTracks(_id integer primary key autoincrement, ";
        createHistoryTracks += HistoryTracks.Columns.TRACK_NUMBER+" INTEGER DEFAULT 0, ";
        createHistoryTracks += HistoryTracks.Columns.HISTORY_ID +" INTEGER, ";
        createHistoryTracks += HistoryTracks.Columns.REF_ID +" TEXT NOT NULL, ";
        createHistoryTracks += HistoryTracks.Columns.REF_TABLE +" TEXT NOT NULL, ";
        createHistoryTracks += HistoryTracks.Columns.START_TIME +" INTEGER, ";
        createHistoryTracks += HistoryTracks.Columns.END_TIME +" INTEGER, ";
        createHistoryTracks += "FOREIGN KEY ("+HistoryTracks.Columns.REF_ID+") REFERENCES "
        		+Collection.TABLE_NAME+"("+Collection.MediaColumns._ID+") ON DELETE CASCADE, ";
        createHistoryTracks += "FOREIGN KEY ("+HistoryTracks.Columns.REF_ID+") REFERENCES "
        		+CollectionCloud.TABLE_NAME+"("+CollectionCloud.MediaColumns._ID+") ON DELETE CASCADE, ";
        createHistoryTracks += "FOREIGN KEY ("+HistoryTracks.Columns.HISTORY_ID+") REFERENCES "
        		+History.TABLE_NAME+"("+History.Columns._ID+") ON DELETE CASCADE";
        createHistoryTracks += ");";
        db.execSQL(createHistoryTracks);
        
        // Both triggers must exist for the numbering to stay gap-free: one numbers rows as they
        // are inserted, the other closes the gap when a row is deleted.
        createIncreaseTrackNumberTrigger(db);
        createDecreaseTrackNumberTrigger(db);
    }
    
	/**
	 * product_id is unique, so each product maps to at most one local_path row.
	 */
	private void createSamplePacksTable(SQLiteDatabase db) {
		String createQuery = "Create table if not exists "+SamplePacks.TABLE_NAME+" (_id integer primary key autoincrement, ";
        createQuery += SamplePacks.Columns.PRODUCT_ID + " TEXT not null unique,";
        createQuery += SamplePacks.Columns.LOCAL_PATH + " TEXT not null";
        
        createQuery += ");";
        db.execSQL(createQuery);
	}

	/**
	 * Each queue entry refers to a track by ref_id and ref_table instead of copying its data;
	 * play_order defaults to 1 when not given.
	 */
	private void createAutomixQueueTable(SQLiteDatabase db) {
		String creationQuery = "Create table if not exists "+AutomixQueue.TABLE_NAME+" (_id integer primary key autoincrement, ";
		creationQuery += AutomixQueue.Columns.PLAY_ORDER+" INTEGER DEFAULT 1,";
		creationQuery += AutomixQueue.Columns.REF_ID + " TEXT NOT NULL, ";
		creationQuery += AutomixQueue.Columns.REF_TABLE + " TEXT NOT NULL ";
		creationQuery += ");";
		db.execSQL(creationQuery);
		
	}
	
    /**
     * After each insert, sets the new row's track_number to one more than the largest number in
     * its history. The new row is already inside the subquery with the default 0, so the first
     * track of history 5 gets 1, and a fourth after tracks 1, 2 and 3 gets 4. A number supplied by
     * the caller is overwritten the same way.
     */
    public void createIncreaseTrackNumberTrigger(SQLiteDatabase db){
        String increaseTrackNumber = "create trigger if not exists increment_track_number after insert on "+HistoryTracks.TABLE_NAME+" ";
        increaseTrackNumber +=" Begin ";
        increaseTrackNumber += " Update "+ HistoryTracks.TABLE_NAME + " SET "+HistoryTracks.Columns.TRACK_NUMBER
        		+" = ( 1 + ";
        increaseTrackNumber += " (Select Max("+HistoryTracks.Columns.TRACK_NUMBER+
        						") from "+HistoryTracks.TABLE_NAME+" Where ";
        increaseTrackNumber += HistoryTracks.Columns.HISTORY_ID+" = new."+HistoryTracks.Columns.HISTORY_ID+") ) ";
        increaseTrackNumber += " Where _id = new._id;";
        increaseTrackNumber += " End; ";  
        db.execSQL(increaseTrackNumber);
    }

    /**
     * Before a row is deleted, shifts down every later track in the same history. Deleting track 2
     * of tracks 1, 2 and 3 turns track 3 into 2, so numbering stays continuous.
     */
    public void createDecreaseTrackNumberTrigger(SQLiteDatabase db){
        String decreaseTrackNumber = "create trigger if not exists decrease_track_number before delete on "
        		+HistoryTracks.TABLE_NAME+" ";
        decreaseTrackNumber +=" Begin ";
        decreaseTrackNumber += " Update "+ HistoryTracks.TABLE_NAME + " SET "+HistoryTracks.Columns.TRACK_NUMBER
        		+" = "+HistoryTracks.Columns.TRACK_NUMBER+" - 1";
        decreaseTrackNumber += " Where "+HistoryTracks.Columns.TRACK_NUMBER+"> old."+HistoryTracks.Columns.TRACK_NUMBER;
        decreaseTrackNumber += " AND "+
        		HistoryTracks.Columns.HISTORY_ID+" =  old."+HistoryTracks.Columns.HISTORY_ID+";";
        decreaseTrackNumber += " End; ";
        
        db.execSQL(decreaseTrackNumber);
    }
    
	/**
	 * Each step tests oldVersion on its own, so one call from version 3 to 9 runs every step in
	 * order. The builders use "if not exists", so repeating one is harmless.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(oldVersion < 4 && newVersion >= 4){
			createCollectionCloudTable(db);
		}
		if(oldVersion < 5 && newVersion >= 5){
			createHistoryTables(db);
			if(oldVersion == 4) {
				//Upgrading from 4 to 5, check if cover art column exists
				boolean doesExists = false;
				String pragmaQuery = "PRAGMA table_info("+CollectionCloud.TABLE_NAME+");";
				Cursor pragmaCursor = db.rawQuery(pragmaQuery, null);
				
				if(pragmaCursor != null){
					int columnNamePosition = pragmaCursor.getColumnIndex("name");
					if(columnNamePosition < 0){
						Log.w("DB Upgrade", "Cannot retrieve Column Name");
						return;
					}
					
					while(pragmaCursor.moveToNext()){
						String columnName = pragmaCursor.getString(columnNamePosition);
						if(CollectionCloud.MediaColumns.COVER_ART.equals(columnName)){
							doesExists = true;
							break;
						}
					}
					pragmaCursor.close();
				}
				else{
					Log.w("DB Upgrade", "Pragma table_info was NULL");
				}
				if(!doesExists){
					db.execSQL(" ALTER TABLE "+ CollectionCloud.TABLE_NAME
							+" ADD COLUMN "+CollectionCloud.MediaColumns.COVER_ART+" TEXT;");
				}
			}
		}
		if(oldVersion < 6){
			// Adds the integer key column that Collection.MediaColumns.KEY now names, with the
			// same -1 default as a new table.
			db.execSQL(" ALTER TABLE collection ADD COLUMN harmonic_key INTEGER DEFAULT -1;");
		}
		
		if(oldVersion < 7){
			// The trigger is dropped first because "if not exists" would otherwise keep the old
			// definition in place.
			db.execSQL("Drop trigger if exists decrease_track_number");
			createDecreaseTrackNumberTrigger(db);
		}
		
		if(oldVersion < 8){
			createSamplePacksTable(db);
		}
		
		if(oldVersion < 9){
			createAutomixQueueTable(db);
		}

	}
    
    /**
     * SQLiteOpenHelper throws on a downgrade by default; this empty override accepts it and leaves
     * the newer schema untouched.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

	public static final class SamplePacks {
		public static final Uri CONTENT_URI = Uri.parse("content://"+CrossContentProvider.AUTHORITY+"/samplePacks");
		public static final String TABLE_NAME = "samplePacks", DEFAULT_SORT_ORDER = Columns.PRODUCT_ID;
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.cross.medias";

		public interface Columns extends BaseColumns{
			public static final String PRODUCT_ID = "product_id";
			public static final String LOCAL_PATH = "local_path";
		}
	}

	public static final class AutomixQueue {
		public static final Uri CONTENT_URI = Uri.parse("content://"+CrossContentProvider.AUTHORITY+"/automixQueue");
		/**
		 * Same path as CONTENT_URI plus the query parameter simple_query=true, for example
		 * .../automixQueue?simple_query=true.
		 */
		public static final Uri CONTENT_URI_SIMPLE_QUERY = CONTENT_URI.buildUpon()
				.appendQueryParameter("simple_query", "true").build();
		public static final String TABLE_NAME = "automixQueue", DEFAULT_SORT_ORDER = Columns.PLAY_ORDER;
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.cross.medias";
		
		public interface Columns extends  BaseColumns{
			public static final String PLAY_ORDER = "play_order";
			public static final String REF_ID = "ref_id";
			public static final String REF_TABLE = "ref_table";
			public static final String TRACK_URL = "track_url";
		}
	}
	
	public static final class HistoryTracks {
		public static final String TABLE_NAME = "historyTracks";
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.cross.medias";
		
		public interface Columns extends BaseColumns{
			/**
			 * ref_id and ref_table together locate the played track's row in its source table.
			 */
			public static final String REF_ID = "ref_id", REF_TABLE = "ref_table", START_TIME = "start_time", END_TIME = "end_time";
			public static final String TRACK_NUMBER = "track_number";
			public static final String HISTORY_ID = "history_id";
		}
		
		public static final Uri getContentUri(long historyId, String fromUri){
			String sampleTableName = CollectionUtils.getTableNameFromUri(fromUri);
			if(sampleTableName == null){
				Log.w("HistoryTracks", "Cannot get a content Uri with fromContentUri null");
				return null;
			}
			return Uri.parse("content://"+CrossContentProvider.AUTHORITY+"/history/"
					+historyId+"/"+sampleTableName+"/tracks");
		}
		public static final Uri getContentUri(long historyId){
			return Uri.parse("content://"+CrossContentProvider.AUTHORITY+"/history/"+historyId+"/tracks");
		}
	}
	
	public static final class History {
		public static final Uri CONTENT_URI = Uri.parse("content://"+CrossContentProvider.AUTHORITY+"/history");
		public static final String TABLE_NAME = "history";
		public static final String CONTENT_TYPE = HistoryTracks.CONTENT_TYPE;
		
		public interface Columns extends BaseColumns{
			public static final String RECORD_ID = "record_id";
			public static final String NAME = "name";
			public static final String CREATION_TIME = "creation_time";
		}
	}


	public static final class CollectionCloud {
		/**
		 * TABLE_NAME is a compile-time constant, so this qualified forward reference already reads
		 * "collectionCloud" when the URI is built.
		 */
		public static final Uri CONTENT_URI = 
				Uri.parse("content://"+CrossContentProvider.AUTHORITY+"/"+CollectionCloud.TABLE_NAME);
		public static final String TABLE_NAME = "collectionCloud";
		public static final String CONTENT_TYPE = MyMixes.CONTENT_TYPE;

		public interface MediaColumns extends MediaStore.Audio.AudioColumns{
			public static final String BPM = "bpm", KEY = "key", CUE_LOOPS = "cue_loops", TRACK_CODE_ID = "track_code_id";
			public static final String COVER_ART = "cover_art";
		}
	}
	
	public static final class Collection {
		public static final Uri CONTENT_URI = Uri.parse("content://"+CrossContentProvider.AUTHORITY+"/collection");
		public static final String TABLE_NAME = "collection";
		public static final String CONTENT_TYPE = MyMixes.CONTENT_TYPE;
		
		public static final Uri getAlbumUri(long albumId) {
			// For album 7 this yields the collection URI followed by /album/7.
			return CONTENT_URI.buildUpon().appendPath("album").appendPath(String.valueOf(albumId)).build();
		}
		
		public static boolean isCrossColumnSpecific(String columnName){
			return false;
		}
		
		public interface MediaColumns extends MediaStore.Audio.AudioColumns {
			/**
			 * KEY names the harmonic_key column added in version 6, while OLD_KEY keeps the
			 * earlier column name, key.
			 */
			public static final String KEY = "harmonic_key", CUE_LOOPS = "cue_loops",
					TRACK_ID = "track_id";
			public static final String OLD_KEY = "key";
			public static final String BPM = "bpm";
		}
	}
	
	public static final class MyMixes {
		public static final Uri CONTENT_URI = Uri.parse("content://"+CrossContentProvider.AUTHORITY+"/myMixes");
		public static final String TABLE_NAME = "myMixes";
		/**
		 * Mixes list by title unless a caller gives another order.
		 */
		public static final String DEFAULT_SORT_ORDER = MediaColumns.TITLE;
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.cross.medias";
		
		public interface MediaColumns extends MediaStore.Audio.AudioColumns{
			public static final String COVER_ART = "cover_art";
			public static final String COMMENTS = "comments";
		}
	}
	
}
