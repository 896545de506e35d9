/*
 * Serves a SQLite database of local tracks, personal mixes, cloud tracks, play history and an
 * automix play queue through Android's ContentProvider interface. A static UriMatcher turns each
 * URI into a code, and delete, insert, update, query and bulkInsert switch on it to choose a table
 * and add filters taken from path segments before running SQL and notifying observers. Reads of
 * the queue and of history tracks that need track details use a three-branch UNION ALL that joins
 * the reference table to collection, myMixes and collectionCloud through ref_id and ref_table.
 * Queue reordering, single-row queue deletes and the call() entry point that adds batches of
 * tracks rewrite play_order of neighbouring rows with UPDATE statements. onCreate must run first,
 * since the data methods and call use the database helper it creates.
 */
package com.dj.mixer.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.CollectionUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class CrossContentProvider extends ContentProvider {

    /**
     * Database helper created in onCreate and null until then; every read or write below obtains
     * its SQLiteDatabase from it.
     */
    private CrossMediaStore crossMediaDb;

    /**
     * Authority under which every pattern in sUriMatcher is registered; it is assigned in the
     * static block before any addURI call, so a URI with another authority returns NO_MATCH and
     * makes the data methods throw.
     */
    public static String AUTHORITY;

    /**
     * Distinct codes returned by sUriMatcher.match; an unregistered URI yields UriMatcher.NO_MATCH
     * (-1), which each URI switch below sends to a default branch that throws
     * IllegalArgumentException.
     */
    private static final int COLLECTION = 1;
    private static final int COLLECTION_ID = 2;
    private static final int COLLECTION_ALBUM_ID = 3;
    private static final int MYMIXES = 4;
    private static final int MYMIXES_ID = 5;
    private static final int COLLECTIONCLOUD = 6;
    private static final int COLLECTIONCLOUD_ID = 7;
    private static final int HISTORY = 8;
    private static final int HISTORY_ID = 9;
    private static final int HISTORY_TRACKS = 10;
    private static final int HISTORY_TRACKS_ID = 11;
    private static final int HISTORY_TRACKS_REF_TABLE = 12;
    private static final int SAMPLE_PACKS = 13;
    private static final int AUTOMIX_QUEUE = 14;
    private static final int AUTOMIX_QUEUE_ID = 15;

    //keys for call
    public static String DELETE_AUTOMIX_TRACKS_METHOD = "delete_automix_tracks";
    /**
     * call() compares the method name against this key only; the delete and move keys beside it
     * reach the base ContentProvider.call, which returns null.
     */
    public static String INSERT_AUTOMIX_TRACKS_METHOD = "insert_automix_tracks";
    public static String MOVE_AUTOMIX_TRACKS_METHOD = "move_automix_tracks";

    /**
     * Fixed list of eleven column names for track rows. The union queries below return a different
     * set, with album_id aliased as cover plus play_order and ref_table, so it does not describe
     * those cursors.
     */
    public static final String[] defaultSongColumns = new String[]{
            "_id",
            "track_id",
            "title",
            "artist",
            "artist_id",
            "duration",
            "bpm",
            "harmonic_key",
            "_data",
            "album_id",
            "album"
    };

    /**
     * Built once in the static block. '#' matches one all-digit segment and '*' any one segment;
     * the literal tracks node under history/# is registered before the wildcard, so
     * history/7/tracks/3 resolves to HISTORY_TRACKS_ID while history/7/collection/tracks resolves
     * to HISTORY_TRACKS_REF_TABLE.
     */
    private static final UriMatcher sUriMatcher;

    static {
        if ("free".equals("free")) {
            AUTHORITY = "com.dj.mixer.providers.CrossContentProviderFree";
        } else {
            AUTHORITY = "com.dj.mixer.providers.CrossContentProvider";
        }
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, "collection", COLLECTION);
        sUriMatcher.addURI(AUTHORITY, "collection/#", COLLECTION_ID);
        sUriMatcher.addURI(AUTHORITY, "collection/album/#", COLLECTION_ALBUM_ID);
        sUriMatcher.addURI(AUTHORITY, "myMixes", MYMIXES);
        sUriMatcher.addURI(AUTHORITY, "myMixes/#", MYMIXES_ID);
        sUriMatcher.addURI(AUTHORITY, "collectionCloud", COLLECTIONCLOUD);
        sUriMatcher.addURI(AUTHORITY, "collectionCloud/#", COLLECTIONCLOUD_ID);
        sUriMatcher.addURI(AUTHORITY, "history", HISTORY);
        sUriMatcher.addURI(AUTHORITY, "history/#", HISTORY_ID);
        sUriMatcher.addURI(AUTHORITY, "history/#/tracks", HISTORY_TRACKS);
        sUriMatcher.addURI(AUTHORITY, "history/#/*/tracks", HISTORY_TRACKS_REF_TABLE);
        sUriMatcher.addURI(AUTHORITY, "history/#/tracks/#", HISTORY_TRACKS_ID);
        sUriMatcher.addURI(AUTHORITY, "samplePacks", SAMPLE_PACKS);
        sUriMatcher.addURI(AUTHORITY, "automixQueue", AUTOMIX_QUEUE);
        sUriMatcher.addURI(AUTHORITY, "automixQueue/#", AUTOMIX_QUEUE_ID);
    }

    /**
     * Deletes rows of the table named by the URI and returns SQLite's count of deleted rows. The
     * caller's selection is kept and the URI's filters are ANDed onto it. Single-row cases fall
     * through to their list case: the _ID case only adds the id filter and the case below it picks
     * the table.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = crossMediaDb.getWritableDatabase();
        int count;
        String table;
        switch (sUriMatcher.match(uri)) {
            // concatenateWhere wraps both parts, so collection/12 with selection "bpm > ?" deletes
            // with "(bpm > ?) AND (_id = 12)"; with a null selection the filter is just "_id =
            // 12".
            case COLLECTION_ID:
                selection = DatabaseUtils.concatenateWhere(selection, "_id = " + uri.getLastPathSegment());
            case COLLECTION:
                table = "collection";
                break;
            case MYMIXES_ID:
                selection = DatabaseUtils.concatenateWhere(selection, "_id = " + uri.getLastPathSegment());
            case MYMIXES:
                table = "myMixes";
                break;
            case COLLECTIONCLOUD_ID:
                selection = DatabaseUtils.concatenateWhere(selection, "_id = " + uri.getLastPathSegment());
            case COLLECTIONCLOUD:
                table = "collectionCloud";
                break;
            case HISTORY_ID:
                selection = DatabaseUtils.concatenateWhere(selection, "_id = " + uri.getLastPathSegment());
            case HISTORY:
                table = "history";
                break;
            // samplePacks and the automixQueue list URI delete with the caller's selection alone;
            // the list form does not renumber play_order of the rows left behind.
            case SAMPLE_PACKS:
                table = "samplePacks";
                break;
            case AUTOMIX_QUEUE:
                table = "automixQueue";
                break;
            // The id is bound as a parameter and appended last because its placeholder is the last
            // one in the combined where. The play_order of the matched row is read before the
            // delete so later rows can be shifted down; if nothing matches, 0 is returned and
            // nothing is deleted or notified.
            case AUTOMIX_QUEUE_ID:
                selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
                selectionArgs = combine(selectionArgs, uri.getLastPathSegment());
                table = "automixQueue";
                Cursor orderTemp = db.query("automixQueue", new String[]{"play_order"}, selection, selectionArgs, null, null, null);
                if (orderTemp == null) return 0;
                // updatePlayOrderAfterDeletion runs before db.delete below and changes only rows
                // with a strictly greater order, so the row about to be deleted keeps its value.
                // Example: orders 1..5, deleting the row at 3 turns 4 and 5 into 3 and 4.
                if (orderTemp.moveToFirst()) {
                    int deletedPlayOrder = orderTemp.getInt(0);
                    orderTemp.close();
                    updatePlayOrderAfterDeletion("automixQueue", db, "play_order", deletedPlayOrder);
                } else {
                    orderTemp.close();
                    return 0;
                }
                break;
            case HISTORY_TRACKS:
            case HISTORY_TRACKS_ID:
            case HISTORY_TRACKS_REF_TABLE:
                table = "historyTracks";
                if (selection != null) {
                    selection = "(" + selection + ") AND history_id =?";
                } else {
                    selection = "history_id =?";
                }
                selectionArgs = combine(selectionArgs, uri.getPathSegments().get(1));
                if (sUriMatcher.match(uri) == HISTORY_TRACKS_REF_TABLE) {
                    selection += " AND ref_table =?";
                    selectionArgs = combine(selectionArgs, uri.getPathSegments().get(2));
                }
                if (sUriMatcher.match(uri) == HISTORY_TRACKS_ID) {
                    selection += " AND _id =?";
                    selectionArgs = combine(selectionArgs, uri.getPathSegments().get(3));
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // db.delete returns the number of rows removed; observers of the request URI are notified
        // even when it is 0.
        count = db.delete(table, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Only the list URIs of collection, myMixes, collectionCloud, history and history/#/tracks
     * return a MIME type, all the same directory type; single-row, album, ref_table, samplePacks
     * and automixQueue URIs throw IllegalArgumentException.
     */
    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case HISTORY_TRACKS:
                case MYMIXES:
                case COLLECTION:
                case COLLECTIONCLOUD:
                case HISTORY:
                return "vnd.android.cursor.dir/vnd.cross.medias";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Inserts one row into the table named by the URI and returns the new row's URI, built from
     * the matching CrossMediaStore content URI, and notifies observers of that new URI rather than
     * of the request URI. The values are copied first so that adding history_id and ref_table in
     * the history-track cases leaves the caller's object unchanged; a null argument becomes an
     * empty set.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues initialCV;

        if (initialValues != null) {
            initialCV = new ContentValues(initialValues);
        } else {
            initialCV = new ContentValues();
        }

        SQLiteDatabase db = crossMediaDb.getWritableDatabase();
        long rowId = 0;
        // Validate the requested uri
        switch (sUriMatcher.match(uri)) {
            case COLLECTION:
                // With CONFLICT_IGNORE a row that breaks a constraint is skipped and -1 is
                // returned, so the rowId > 0 test fails, nothing is notified and the method ends
                // by returning the request URI.
                rowId = db.insertWithOnConflict("collection", null, initialCV, SQLiteDatabase.CONFLICT_IGNORE);
                if (rowId > 0) {
                    Uri Uri = ContentUris.withAppendedId(CrossMediaStore.Collection.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(Uri, null);
                    return Uri;
                }
                break;
            case MYMIXES:
                // insertOrThrow raises SQLException on failure instead of returning -1, so for
                // myMixes, history, historyTracks, samplePacks and automixQueue errors reach the
                // caller.
                rowId = db.insertOrThrow("myMixes", null, initialCV);
                if (rowId > 0) {
                    Uri Uri = ContentUris.withAppendedId(CrossMediaStore.MyMixes.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(Uri, null);
                    return Uri;
                }
                break;
            case COLLECTIONCLOUD:
                rowId = db.insertWithOnConflict("collectionCloud", null, initialCV, SQLiteDatabase.CONFLICT_IGNORE);
                if (rowId > 0) {
                    Uri Uri = ContentUris.withAppendedId(CrossMediaStore.CollectionCloud.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(Uri, null);
                    return Uri;
                }
                break;
            case HISTORY:
                rowId = db.insertOrThrow("history", null, initialCV);
                if (rowId > 0) {
                    Uri Uri = ContentUris.withAppendedId(CrossMediaStore.History.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(Uri, null);
                    return Uri;
                }
                break;
            // The ref_table form falls through to add history_id as well. '#' only checks for
            // digits, so an id too long for a long makes Long.parseLong throw
            // NumberFormatException.
            case HISTORY_TRACKS_REF_TABLE:
                initialCV.put("ref_table", uri.getPathSegments().get(2));
            case HISTORY_TRACKS:
                initialCV.put("history_id", Long.parseLong(uri.getPathSegments().get(1)));
                rowId = db.insertOrThrow("historyTracks", null, initialCV);
                if (rowId > 0) {
                    // The new URI extends the request URI: history/7/tracks plus row 42 gives
                    // history/7/tracks/42, which matches HISTORY_TRACKS_ID.
                    Uri Uri = ContentUris.withAppendedId(uri, rowId);
                    getContext().getContentResolver().notifyChange(Uri, null);
                    return Uri;
                }
                break;
            case SAMPLE_PACKS:
                rowId = db.insertOrThrow("samplePacks", null, initialCV);
                if (rowId > 0) {
                    Uri Uri = ContentUris.withAppendedId(CrossMediaStore.SamplePacks.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(Uri, null);
                    return Uri;
                }
                break;
            case AUTOMIX_QUEUE:
                rowId = db.insertOrThrow("automixQueue", null, initialCV);
                if (rowId > 0) {
                    Uri Uri = ContentUris.withAppendedId(CrossMediaStore.AutomixQueue.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(Uri, null);
                    return Uri;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Reached when an insert reports no new row, such as an ignored conflict in collection or
        // collectionCloud; the unchanged request URI is returned and observers are not notified.
        return uri;
    }

    /**
     * Creates the helper only and returns true so the system treats the provider as loaded.
     */
    @Override
    public boolean onCreate() {
        crossMediaDb = new CrossMediaStore(getContext());
        return true;
    }

    /**
     * Simple class that help give query parameters just by giving the uri (which is the format given by default)
     */
    private static final class QueryParameters {
        /**
         * Table to read from; stays null for the history-track codes, which query() handles with
         * its own parameters.
         */
        public String table;
        /**
         * Combined where clause, or null when neither the caller nor the URI adds a filter.
         */
        public String where;
        /**
         * Caller's arguments followed by any id taken from the URI.
         */
        public String[] whereArgs;
    }

    /**
     * Maps a URI and the caller's selection to the table, where clause and arguments used by
     * query() and by the LOCAL_QUERY case of addToQueueFrom. Id codes set an extra filter, append
     * the id as the last argument and fall through to their list case for the table name.
     * automixQueue/# has no case here and throws IllegalArgumentException.
     */
    private QueryParameters getQueryParameters(Uri uri, String selectionStr, String[] selectionArray) {
        QueryParameters queryParameters = new QueryParameters();
        queryParameters.whereArgs = selectionArray;
        String additionalWhere = null;
        switch (sUriMatcher.match(uri)) {
            case COLLECTION_ID:
                additionalWhere = "_id = ?";
                queryParameters.whereArgs = DatabaseUtils.appendSelectionArgs(selectionArray,
                        new String[]{uri.getLastPathSegment()});
            case COLLECTION:
                queryParameters.table = "collection";
                break;
            case MYMIXES_ID:
                additionalWhere = "_id = ?";
                queryParameters.whereArgs = DatabaseUtils.appendSelectionArgs(selectionArray,
                        new String[]{uri.getLastPathSegment()});
            case MYMIXES:
                queryParameters.table = "myMixes";
                break;
            case COLLECTIONCLOUD_ID:
                additionalWhere = "_id = ?";
                queryParameters.whereArgs = DatabaseUtils.appendSelectionArgs(selectionArray,
                        new String[]{uri.getLastPathSegment()});
            case COLLECTIONCLOUD:
                queryParameters.table = "collectionCloud";
                break;
            case HISTORY_ID:
                additionalWhere = "_id = ?";
                queryParameters.whereArgs = DatabaseUtils.appendSelectionArgs(selectionArray,
                        new String[]{uri.getLastPathSegment()});
            case HISTORY:
                queryParameters.table = "history";
                break;
            // An album URI reads collection rows whose album_id equals the last segment, e.g.
            // collection/album/9 adds "album_id = ?" with argument 9.
            case COLLECTION_ALBUM_ID:
                additionalWhere = "album_id = ?";
                queryParameters.whereArgs = DatabaseUtils.appendSelectionArgs(selectionArray,
                        new String[]{uri.getLastPathSegment()});
                queryParameters.table = "collection";
                break;
            // Left empty: query() replaces these parameters for the three history-track codes, and
            // listing them keeps the default branch from throwing.
            case HISTORY_TRACKS_ID:
            case HISTORY_TRACKS_REF_TABLE:
            case HISTORY_TRACKS:
                break;
            case SAMPLE_PACKS:
                queryParameters.table = "samplePacks";
                break;
            case AUTOMIX_QUEUE:
                queryParameters.table = "automixQueue";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The caller's selection goes first to match the argument order. Example: collection/12
        // with selection "title LIKE ?" and arguments [a%] gives "(title LIKE ?) AND (_id = ?)"
        // with [a%, 12]; with no selection it is just "_id = ?" with [12].
        if(!TextUtils.isEmpty(selectionStr)) {
            if(!TextUtils.isEmpty(additionalWhere)) {
                queryParameters.where = "(" + selectionStr + ") AND (" + additionalWhere + ")";
            } else {
                queryParameters.where = selectionStr;
            }
        } else {
            queryParameters.where = additionalWhere;
        }
        return queryParameters;
    }

    /**
     * Returns a cursor registered for change notifications on the request URI. Three paths exist:
     * history-track URIs read historyTracks directly or through the union, the automixQueue list
     * uses the union unless simple_query=true, and everything else goes through SQLiteQueryBuilder
     * with the parameters from getQueryParameters.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        Cursor cursor;
        int uriMatch = sUriMatcher.match(uri);

        // Called for every code before the branches below, so an unknown URI throws here before
        // any database access.
        QueryParameters queryParameters = getQueryParameters(uri, selection, selectionArgs);

        // History-track URIs discard the parameters built above and start again from the caller's
        // selection and arguments against historyTracks.
        if (uriMatch == HISTORY_TRACKS_ID || uriMatch == HISTORY_TRACKS || uriMatch == HISTORY_TRACKS_REF_TABLE) {
            boolean isHistoryTracks = true;
            queryParameters = new QueryParameters();
            queryParameters.table = "historyTracks";
            queryParameters.where = selection;
            queryParameters.whereArgs = selectionArgs;
            // The direct read is allowed only when a projection is given and the selection is
            // absent or exactly history_id=? or ref_id=?, ignoring case; any other selection sends
            // the query to the union.
            if (projection == null || (selection != null && !selection.equalsIgnoreCase("history_id=?")
                    && !selection.equalsIgnoreCase("ref_id=?"))) {
                isHistoryTracks = false;
            }
            // Only plain historyTracks columns can be read without joining the source tables
            if (projection != null) {
                // Any requested column outside ref_id, track_number, start_time, end_time and
                // history_id switches to the union. Entries named _id are also rewritten in the
                // caller's own array to the qualified historyTracks._id.
                for (int i = 0; i < projection.length; i++) {
                    String item = projection[i];
                    if (isHistoryTracks) {
                        if (!item.equals("ref_id") && !item.equals("track_number") && !item.equals("start_time") && !item.equals("end_time") && !item.equals("history_id")) {

                            isHistoryTracks = false;
                        }
                    }
                    if (item.equals("_id")) {
                        projection[i] = "historyTracks._id AS _id";
                    }
                }

            }

            // Direct path: the history id from segment 1 is ANDed on and appended as the last
            // argument. Example: history/7/tracks with selection "ref_id=?" and [15] reads
            // "(ref_id=?) AND (history_id=?)" with [15, 7].
            if (isHistoryTracks) {
                qb.setTables("historyTracks");
                queryParameters.where = DatabaseUtils.concatenateWhere(selection, "history_id=?");
                queryParameters.whereArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getPathSegments().get(1)});
                // For history/#/tracks/# both fields are rebuilt from the caller's values, so the
                // row filter historyTracks._id=? with the last segment takes the place of the
                // history_id filter instead of joining it.
                if (sUriMatcher.match(uri) == HISTORY_TRACKS_ID) {
                    queryParameters.where = DatabaseUtils.concatenateWhere(selection, "historyTracks._id=?");
                    queryParameters.whereArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                }
            } else {
                // Union path: the statement has one history_id=? in each of its three branches, so
                // segment 1 is bound three times. Caller projection, selection, arguments and
                // sortOrder are not used; rows come back ordered by track_number.
                cursor = crossMediaDb.getReadableDatabase().rawQuery(generateQueryUnionFromSongsTable(true, null), new String[]{uri.getPathSegments().get(1), uri.getPathSegments().get(1), uri.getPathSegments().get(1)});
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            }
        } else if (uriMatch == AUTOMIX_QUEUE) {
            // simple_query=true skips the union and reads the automixQueue table itself through
            // the generic path below.
            boolean simpleQuery = uri.getBooleanQueryParameter("simple_query", false);
            SQLiteDatabase db = crossMediaDb.getReadableDatabase();
            if(!simpleQuery) {
                // The selection is wrapped so an OR inside it cannot combine with the join
                // conditions ANDed after it in each branch.
                String unionWhere = selection != null ? "(" + selection + ")" : null;
                if (unionWhere != null) {
                    // Compile the selection with an extra pair of parentheses first, as SQLiteQueryBuilder does in strict mode
                    db.compileStatement(generateQueryUnionFromSongsTable(false, "(" + unionWhere + ")")).close();
                }
                // The union repeats the selection in all three branches, so the arguments are
                // tripled: [x] becomes [x, x, x]. An empty array stays empty, and null stays null
                // for a selection without placeholders.
                String[] unionArgs = selectionArgs != null ? combine(Arrays.asList(selectionArgs), combine(Arrays.asList(selectionArgs), selectionArgs)) : null;
                cursor = db.rawQuery(generateQueryUnionFromSongsTable(false, unionWhere), unionArgs);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            }
        }

        // Generic path, also used by the direct history-track read and by simple_query.
        // SQLiteQueryBuilder applies projection, where, arguments and sortOrder to the chosen
        // table.
        SQLiteDatabase db = crossMediaDb.getReadableDatabase();
        qb.setTables(queryParameters.table);
        cursor = qb.query(db, projection, queryParameters.where, queryParameters.whereArgs, null, null,
                sortOrder);

        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Returns the list's items followed by args. An empty list returns args itself, which may be
     * null; a null args counts as empty. Example: [a] and [b, c] give [a, b, c].
     */
    private String[] combine(List<String> list, String[] args) {
        int size = list.size();
        if (size == 0) {
            return args;
        }
        int argsLength = args != null ? args.length : 0;
        String[] combined = new String[size + argsLength];
        for (int i = 0; i < size; i++) {
            combined[i] = list.get(i);
        }
        for (int i = 0; i < argsLength; i++) {
            combined[size + i] = args[i];
        }
        return combined;
    }

    /**
     * Returns a new array of args with one value added at the end; null args give a one-element
     * array. Callers append in the same order as they append placeholders to the selection.
     */
    private String[] combine(String[] args, String wildCard) {
        int argsLength = args != null ? args.length : 0;
        String[] combined = new String[argsLength + 1];

        for (int i = 0; i < argsLength; i++) {
            combined[i] = args[i];
        }

        combined[combined.length - 1] = wildCard;

        return combined;

    }

    /**
     * Appends to the builder's where clause a join of refTable._id to ref_id, restricted to rows
     * whose ref_table equals refTable. joinHistoryString is prefixed as given, so it must carry
     * its own connector. Example: an empty prefix and collection give "(collection._id= ref_id AND
     * ref_table= 'collection')".
     */
    protected void appendHistoryRefTableAndId(SQLiteQueryBuilder qb, String joinHistoryString, String refTable) {
        qb.appendWhere(joinHistoryString + "(" + refTable + "._id= ref_id" + " AND ref_table= '" + refTable + "')");
    }

    /**
     * Updates rows chosen by the caller's selection and returns SQLite's count of changed rows,
     * except for automixQueue, where the only effect is an optional move and 0 is returned.
     * Observers of the request URI are notified in every matched case.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = crossMediaDb.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case COLLECTION:
                // CONFLICT_REPLACE: when the new values would break a uniqueness constraint,
                // SQLite deletes the conflicting row and the update goes ahead.
                count = db.updateWithOnConflict("collection", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case MYMIXES:
                count = db.updateWithOnConflict("myMixes", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case AUTOMIX_QUEUE_ID:
            case AUTOMIX_QUEUE:
                // Only ?move=true does anything here; other values passed in are ignored. The last
                // path segment is the zero-based position to move from, so the list form, whose
                // last segment is not numeric, never moves anything.
                boolean move = uri.getBooleanQueryParameter("move", false);
                if(move) {
                    String id = uri.getLastPathSegment();
                    if(TextUtils.isDigitsOnly(id)) {
                        int fromPosition = Integer.parseInt(id);
                        // The target position comes from play_order in the values; if it is
                        // missing, unboxing the null Integer throws NullPointerException. Example:
                        // automixQueue/0?move=true with play_order 2 moves the first row to third
                        // place.
                        int toPosition = values.getAsInteger("play_order");
                        movePlaylistEntry(uri, crossMediaDb.getWritableDatabase(), "automixQueue", null, null, "play_order", fromPosition, toPosition);
                    }
                }
                count = 0;
                break;
            case COLLECTIONCLOUD:
                count = db.updateWithOnConflict("collectionCloud", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case HISTORY:
                count = db.updateWithOnConflict("history", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            // History-track updates are limited to one history, plus ref_table or row id for the
            // longer forms, built the same way as in delete. CONFLICT_IGNORE leaves a row
            // unchanged when its new values would break a constraint.
            case HISTORY_TRACKS:
            case HISTORY_TRACKS_ID:
            case HISTORY_TRACKS_REF_TABLE:
                if (selection != null) {
                    selection = "(" + selection + ") AND history_id = ?";
                } else {
                    selection = "history_id = ?";
                }
                selectionArgs = combine(selectionArgs, uri.getPathSegments().get(1));

                if (sUriMatcher.match(uri) == HISTORY_TRACKS_REF_TABLE) {
                    selection += " AND ref_table =? ";
                    selectionArgs = combine(selectionArgs, uri.getPathSegments().get(2));
                }

                if (sUriMatcher.match(uri) == HISTORY_TRACKS_ID) {
                    selection += " AND _id =? ";
                    selectionArgs = combine(selectionArgs, uri.getPathSegments().get(3));
                }

                count = db.updateWithOnConflict("historyTracks", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Sent even when nothing changed.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * Moves the row at zero-based position from to position to, counting rows in playlistOrderName
     * order, and shifts the rows between by one. It parks the moving row at -1, slides the others,
     * then gives the parked row the stored order of the target position, all in one transaction,
     * so no other row may hold -1. Example: orders 1..5, from 1 to 3: cursorFrom 2, cursorTo 4;
     * row 2 becomes -1, rows 3 and 4 become 2 and 3, and the parked row becomes 4. The return
     * value is the span size to-from+1, not a count from SQLite.
     */
    private int movePlaylistEntry(Uri notificationUri, SQLiteDatabase database, String table, String selection, String[] selectionArgs, String playlistOrderName, int from, int to) {
        //we move within the range [from, to]
        int rows = 0;
        if (from == to)
            return 0;
        database.beginTransaction();
        Cursor cursor = null;
        try {
            // Look up the stored play order values at the from and to positions
            cursor = database.query(table,
                    new String[]{playlistOrderName}, selection, selectionArgs, null, null,
                    playlistOrderName, from + ",1");
            // A position past the last row leaves the cursor empty, getInt throws, and the catch
            // below ends the transaction without success so nothing changes.
            cursor.moveToFirst();

            final int cursorFrom = cursor.getInt(0);
            cursor.close();
            cursor = database.query(table,
                    new String[]{playlistOrderName}, selection, selectionArgs, null, null,
                    playlistOrderName, to + ",1");
            cursor.moveToFirst();

            final int cursorTo = cursor.getInt(0);
            cursor.close();

            // An extra selection is ANDed to each statement and the same arguments are bound to
            // each, so it must use only its own placeholders.
            String whereString = selection != null? " AND " + selection : "";
            String str = "UPDATE " + table + " SET " + playlistOrderName + "=-1 WHERE "
                    + playlistOrderName + "=" + cursorFrom + whereString;
            if(selectionArgs == null)
                database.execSQL(str);
            else
                database.execSQL(str, selectionArgs);
            int movedRows;
            // Moving down (from < to) decrements rows in (cursorFrom, cursorTo]; moving up
            // increments rows in [cursorTo, cursorFrom). The parked row at -1 falls outside both
            // ranges while stored orders are non-negative.
            if (from < to) {
                str = "UPDATE " + table + " SET " + playlistOrderName + " = " + playlistOrderName
                        + " -1 WHERE " + playlistOrderName + " <=" + cursorTo + " AND "
                        + playlistOrderName + " >" + cursorFrom + whereString;
                movedRows = to - from + 1;
            } else {
                str = "UPDATE " + table + " SET " + playlistOrderName + " = " + playlistOrderName
                        + " +1 WHERE " + playlistOrderName + " >=" + cursorTo + " AND "
                        + playlistOrderName + " <" + cursorFrom + whereString;
                movedRows = from - to + 1;
            }
            if(selectionArgs == null)
                database.execSQL(str);
            else
                database.execSQL(str, selectionArgs);
            rows = movedRows;
            str = "UPDATE " + table + " SET " + playlistOrderName + " = " + cursorTo
                    + " WHERE " + playlistOrderName + " = -1 " + whereString;
            if(selectionArgs == null)
                database.execSQL(str);
            else
                database.execSQL(str, selectionArgs);
            database.setTransactionSuccessful();

        } catch (Exception e) {
            // Errors are only printed; without setTransactionSuccessful, endTransaction in finally
            // rolls back every statement of the move.
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            database.endTransaction();
        }
        // Observers of the request URI are notified whether or not the move succeeded.
        getContext().getContentResolver().notifyChange(notificationUri, null);
        return rows;
    }

    /**
     * Inserts all values in one transaction and returns values.length, the number of inputs rather
     * than of rows written. Only the five list URIs are accepted; others throw before the
     * transaction begins. If anything inside throws, endTransaction rolls back the whole batch and
     * no notification is sent.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String table = null;
        switch (sUriMatcher.match(uri)) {
            case COLLECTION:
                table = "collection";
                break;
            case MYMIXES:
                table = "myMixes";
                break;
            case COLLECTIONCLOUD:
                table = "collectionCloud";
                break;
            case HISTORY:
                table = "history";
                break;
            case HISTORY_TRACKS:
                table = "historyTracks";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);

        }
        SQLiteDatabase db = crossMediaDb.getWritableDatabase();
        // Inserts each of the records into the database
        db.beginTransaction();

        try {
            // Collection rows that conflict with an existing row are turned into updates matched
            // on track_id, so importing the same tracks again refreshes them instead of dropping
            // the new values.
            if (sUriMatcher.match(uri) == COLLECTION) {
                for (ContentValues cv : values) {
                    // Inserts a new row of crossmedia store into the database directly
                    if (db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_IGNORE) <= 0) {
                        // Already in the database: update the existing row instead
                        long trackId = cv.getAsLong("track_id");
                        cv.remove("track_id");
                        db.update(table, cv, "track_id = ? ", new String[]{"" + trackId});
                    }
                }
            } else if (sUriMatcher.match(uri) == HISTORY_TRACKS) {
                // The history id comes from segment 1 of history/#/tracks and is put as the path
                // string into each value set, changing the caller's objects.
                String historyId = uri.getPathSegments().get(1);
                for (ContentValues cv : values) {
                    // Inserts a new row of crossmedia store into the database directly
                    cv.put("history_id", historyId);
                    db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
            } else {
                for (ContentValues cv : values) {
                    db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
            // Notifies observers registered against this provider that the data changed.
            getContext().getContentResolver().notifyChange(uri, null);
            return values.length;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Builds a UNION ALL of three SELECTs, one per source table, each joining the reference table
     * (historyTracks or automixQueue) to that source through ref_id and a ref_table equal to the
     * source's name. Each branch lists the same eleven columns, twelve with start_time for
     * history, in the same order and aliases, which UNION ALL requires, so a column added to one
     * branch must be added to all three at the same place. The whole result is ordered by
     * track_number or play_order.
     */
    private String generateQueryUnionFromSongsTable(boolean isHistoryTracks, String where) {
        //in an historyTracks, add start first
        StringBuilder select = new StringBuilder("SELECT ");
        String playOrder;
        String referenceTable;
        if (isHistoryTracks) {
            playOrder = "track_number";
            referenceTable = "historyTracks";
        } else {
            playOrder = "play_order";
            referenceTable = "automixQueue";
        }
        select.append(playOrder).append(" , ");
        // In history mode _id is the source row's id; in queue mode it is the automixQueue row's
        // own _id, the id that automixQueue/# URIs take.
        if (isHistoryTracks) {
            select.append("collection").append(".").append("_id").append(" AS ").append("_id").append(" , ");
        } else {
            select.append(referenceTable).append(".").append("_id").append(" AS ").append("_id").append(" , ");
        }
        select.append("collection").append(".").append("track_id")
                .append(" AS ").append("track_id").append(" , ");
        select.append("collection").append(".").append("title")
                .append(" AS ").append("title").append(" , ref_table, ");
        select.append("collection").append(".").append("artist")
                .append(" AS ").append("artist").append(" , ");
        select.append("collection").append(".").append("_data")
                .append(" AS ").append("_data").append(" , ");
        select.append("collection").append(".").append("album_id")
                .append(" AS cover, ");
        select.append("collection").append(".").append("bpm")
                .append(" AS ").append("bpm").append(" , ");
        select.append("collection").append(".").append("duration")
                .append(" AS ").append("duration").append(" , ");
        select.append("collection").append(".").append("harmonic_key")
                .append(" AS ").append("harmonic_key");
        if (isHistoryTracks)
            select.append(" , ").append("start_time");
        select.append(" FROM ").append(referenceTable).append(" , ").append("collection").append(" WHERE ");
        // History mode binds history_id=? in each branch and ignores where; queue mode inserts
        // where, when given, into each branch, which is why query() passes three copies of the
        // arguments.
        if(isHistoryTracks)
            select.append("history_id=?").append(" AND ");
        else if(where != null)
            select.append(where).append(" AND ");
        select.append("(").append("collection").append(".").append("_id").append(" = ").append("ref_id")
                .append(" AND ").append("ref_table").append(" = '").append("collection").append("')");

        select.append(" UNION ALL SELECT ");
        select.append(playOrder).append(" , ");
        if (isHistoryTracks) {
            select.append("myMixes").append(".").append("_id").append(" AS ").append("_id").append(" , ");
        } else {
            select.append(referenceTable).append(".").append("_id").append(" AS ").append("_id").append(" , ");
        }
        select.append("myMixes").append(".").append("_id")
                .append(" AS ").append("track_id").append(" , ");
        select.append("myMixes").append(".").append("title")
                .append(" AS ").append("title").append(" , ref_table, ");
        // myMixes rows get the localized personal_mix string as artist; sqlEscapeString quotes it
        // so a quote in the translation cannot break the statement.
        select.append(DatabaseUtils.sqlEscapeString(getContext().getResources().getString(R.string.personal_mix))).append(" AS ").append("artist").append(" , ");
        select.append("myMixes").append(".").append("_data")
                .append(" AS ").append("_data").append(" , ");
        select.append("myMixes").append(".").append("cover_art")
                .append(" AS cover, ");
        // This branch returns a literal '' for bpm and -1 for harmonic_key so its columns line up
        // with the collection branch.
        select.append(" '' ").append(" AS ").append("bpm").append(" , ");
        select.append("myMixes").append(".").append("duration")
                .append(" AS ").append("duration").append(" , ");
        select.append(" -1 ").append(" AS ").append("harmonic_key");
        if (isHistoryTracks)
            select.append(" , ").append("start_time");
        select.append(" FROM ").append(referenceTable).append(" , ").append("myMixes").append(" WHERE ");
        if(isHistoryTracks)
            select.append("history_id=?").append(" AND ");
        else if(where != null)
            select.append(where).append(" AND ");
        select.append("(").append("myMixes").append(".").append("_id").append(" = ").append("ref_id")
                .append(" AND ").append("ref_table").append(" = '").append("myMixes").append("')");

        select.append(" UNION ALL SELECT ");
        select.append(playOrder).append(" , ");
        if (isHistoryTracks) {
            select.append("collectionCloud").append(".").append("_id").append(" AS ").append("_id").append(" , ");
        } else {
            select.append(referenceTable).append(".").append("_id").append(" AS ").append("_id").append(" , ");
        }
        // Cloud rows report track_code_id under the track_id alias and cover_art as cover.
        select.append("collectionCloud").append(".").append("track_code_id")
                .append(" AS ").append("track_id").append(" , ");
        select.append("collectionCloud").append(".").append("title")
                .append(" AS ").append("title").append(" , ref_table, ");
        select.append("collectionCloud").append(".").append("artist")
                .append(" AS ").append("artist").append(" , ");
        select.append("collectionCloud").append(".").append("_data")
                .append(" AS ").append("_data").append(" , ");
        select.append("collectionCloud").append(".").append("cover_art")
                .append(" AS cover, ");
        select.append("collectionCloud").append(".").append("bpm")
                .append(" AS ").append("bpm").append(" , ");
        select.append("collectionCloud").append(".").append("duration")
                .append(" AS ").append("duration").append(" , ");
        select.append(" -1 ").append(" AS ").append("harmonic_key");
        if (isHistoryTracks)
            select.append(" , ").append("start_time");
        select.append(" FROM ").append(referenceTable).append(" , ").append("collectionCloud").append(" WHERE ");
        if(isHistoryTracks)
            select.append("history_id=?").append(" AND ");
        else if(where != null)
            select.append(where).append(" AND ");
        select.append("(").append("collectionCloud").append(".").append("_id").append(" = ").append("ref_id")
                .append(" AND ").append("ref_table").append(" = '").append("collectionCloud").append("')");

        //end by ORDER BY
        select.append(" ORDER BY ").append(playOrder);

        return select.toString();
    }
    /**
     * Appends tracks chosen by an AddPlaylistParameter to automixQueue. It picks a source table,
     * selection and sort for the add type, resolves MediaStore playlist or genre members into a
     * track_id filter when needed, inserts one queue row per matching source _id after the current
     * highest play_order, then moves the new rows to the requested position and notifies the queue
     * URI with a notify flag. A missing parameter throws NullPointerException; unhandled add types
     * return without changes or notification.
     */
    private void addToQueueFrom(Bundle extras, SQLiteDatabase db) {
        PlaylistManager.AddPlaylistParameter addPlaylistParameter = extras.getParcelable("AddPlaylistParameter");

        if(addPlaylistParameter == null) {
            throw new NullPointerException("Trying to add to queue with no playlistParameters");
        }

        PlaylistManager.AddTypes addType = addPlaylistParameter.addType;
        String path = addPlaylistParameter.path;
        String queueSelection = null;
        String[] queueSelectionArgs = null;
        String queueSort = null;
        String sourceTable = null;

        String id = String.valueOf(addPlaylistParameter.id);
        String sort = addPlaylistParameter.optionalOrder;

        // The numeric id is concatenated into the selection, so these types need no argument
        // array.
        switch (addType) {
            case ALL:
                sourceTable = "collection";
                queueSort = "title";
                // An empty selection reads every collection row.
                queueSelection = "";
                break;
            case ARTIST:
                sourceTable = "collection";
                queueSort = "album_id,track";
                queueSelection = "artist_id = " + id;
                break;
            case ALBUM:
                sourceTable = "collection";
                queueSort = "track";
                queueSelection = "album_id = " + id;
                break;
            case MEDIA:
                sourceTable = "collection";
                queueSort = "title";
                queueSelection = "_id = " + id;
                break;
            case GENRE:
            case PLAYLIST:
                sourceTable = "collection";
                break;
            case LOCAL_FOLDER:
                sourceTable = "collection";
                LocalQueryMediaInfo localQueryMediaInfo = new LocalQueryMediaInfo();
                CollectionUtils.generateFilterForDataPath(localQueryMediaInfo, new File(path), null);
                queueSelection = localQueryMediaInfo.selectionAndFilterStr;
                queueSelectionArgs = localQueryMediaInfo.selectionAndFilterArgs;
                queueSort = null;
                break;
            case RECORDS:
                sourceTable = "myMixes";
                queueSelection = "_id = " + id;
                break;
            case MY_MIXES:
                sourceTable = "myMixes";
                queueSelection = "_id = " + id;
                break;
            case REMOTE_MEDIA:
                sourceTable = "collectionCloud";
                queueSelection = "_id = " + id;
                break;
            // LOCAL_QUERY reuses getQueryParameters, so it accepts the same content URIs as
            // query() and gets the same table, where clause and arguments, with the caller's sort
            // order.
            case LOCAL_QUERY:
                LocalQueryMediaInfo _localQueryMediaInfo = addPlaylistParameter.localQueryMediaInfo;
                QueryParameters queryParameters = getQueryParameters(_localQueryMediaInfo.contentMediaUri, _localQueryMediaInfo.selectionAndFilterStr, _localQueryMediaInfo.selectionAndFilterArgs);
                sourceTable = queryParameters.table;
                queueSelection = queryParameters.where;
                queueSelectionArgs = queryParameters.whereArgs;
                queueSort = _localQueryMediaInfo.sortOrder;
                break;
            default:
                return;
        }

        // A non-empty optionalOrder replaces the per-type sort; the PLAYLIST branch below can
        // override it again.
        if (!TextUtils.isEmpty(sort)) {
            queueSort = sort;
        }

        // MAX over an empty queue returns one row holding NULL, which getInt reads as 0, so the
        // first added track gets play_order 1.
        Cursor orderTemp = db.rawQuery("SELECT MAX(play_order) AS play_order FROM automixQueue", null);
        if (orderTemp == null)
            return;
        int lastPlayOrder = 0;
        if (orderTemp.moveToFirst()) {
            lastPlayOrder = orderTemp.getInt(0);
        }
        orderTemp.close();

        // When the first word of the caller's sort names a column that
        // CrossMediaStore.Collection.isCrossColumnSpecific accepts, members are fetched in
        // play_order and the caller's sort, already in queueSort, orders the collection query.
        // Otherwise members are fetched in the caller's order, or play_order when none is given,
        // and the CASE built below carries that order into the collection query.
        if (addType == PlaylistManager.AddTypes.PLAYLIST) {
            boolean add = false;
            if (!TextUtils.isEmpty(sort)) {
                String columnName = sort.split(" ")[0];
                if (CrossMediaStore.Collection.isCrossColumnSpecific(columnName)) {
                    sort = "play_order";
                } else {
                    add = true;
                }
            } else {
                sort = "play_order";
                add = true;
            }

            Uri newUri;
            // A non-empty path is parsed as the members URI; otherwise the external MediaStore
            // members URI for the playlist id is used.
            if(!TextUtils.isEmpty(addPlaylistParameter.path)) {
                newUri = Uri.parse(addPlaylistParameter.path);
            } else {
                newUri = MediaStore.Audio.Playlists.Members.getContentUri("external", addPlaylistParameter.id);
            }
            Cursor playlistCursor = getContext().getContentResolver().query(newUri, null, null, null, sort);
            if (playlistCursor == null) {
                return;
            }

            // An empty playlist adds nothing but still notifies the queue with notify=true.
            if (playlistCursor.getCount() == 0) {
                playlistCursor.close();
                Uri notifyUri = CrossMediaStore.AutomixQueue.CONTENT_URI.buildUpon()
                        .appendQueryParameter("notify", "true")
                        .build();
                getContext().getContentResolver().notifyChange(notifyUri, null);
                return;
            }

            // Each member's audio id becomes a track_id filter and a CASE rank. Example: ids 40,
            // 12, 33 give "track_id IN (40,12,33)" and "CASE track_id WHEN 40 THEN 1 WHEN 12 THEN
            // 2 WHEN 33 THEN 3 END", so collection rows come back in playlist order. The match
            // relies on collection.track_id holding MediaStore audio ids.
            int order = 1;
            StringBuilder ref_ids = new StringBuilder("");
            StringBuilder caseStr = new StringBuilder("CASE track_id");
            while (playlistCursor.moveToNext()) {
                String trackId = playlistCursor.getString(playlistCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
                ref_ids.append(trackId).append(",");

                caseStr.append(" WHEN ").append(trackId).append(" THEN ").append(order);
                ++order;
            }
            caseStr.append(" END");

            // Drops the trailing comma; the list is non-empty here because the empty-cursor case
            // returned above.
            if (ref_ids.lastIndexOf(",") >= 0)
                ref_ids.deleteCharAt(ref_ids.lastIndexOf(","));

            queueSelection = "track_id IN (" + ref_ids.toString() + ")";
            if(add) queueSort = caseStr.toString();
            playlistCursor.close();

        } else if (addType == PlaylistManager.AddTypes.GENRE) {
            Uri newUri = null;
            if(!TextUtils.isEmpty(addPlaylistParameter.path)) {
                newUri = Uri.parse(addPlaylistParameter.path);
            } else {
                newUri = MediaStore.Audio.Genres.Members.getContentUri("external", addPlaylistParameter.id);
            }
            // Genre members use the caller's sort only for the MediaStore query; the queue rows
            // themselves are ordered by title, set just below.
            String genreSort = !TextUtils.isEmpty(sort) ? sort : null;
            Cursor genresCursor = getContext().getContentResolver().query(newUri, null, null, null, genreSort);
            if (genresCursor == null) return;

            if (genresCursor.getCount() == 0) {
                genresCursor.close();
                Uri notifyUri = CrossMediaStore.AutomixQueue.CONTENT_URI.buildUpon()
                        .appendQueryParameter("notify", "true")
                        .build();
                getContext().getContentResolver().notifyChange(notifyUri, null);
                return;
            }

            StringBuilder ref_ids = new StringBuilder("");
            while (genresCursor.moveToNext()) {
                ref_ids.append(genresCursor.getString(genresCursor.getColumnIndex(MediaStore.Audio.Genres.Members.AUDIO_ID))).append(",");
            }
            if (ref_ids.lastIndexOf(",") >= 0)
                ref_ids.deleteCharAt(ref_ids.lastIndexOf(","));
            queueSelection = "track_id IN (" + ref_ids.toString() + ")";
            genresCursor.close();
            queueSort = "title";
        }

        // Only source _id values are read; each becomes ref_id of a new queue row, with ref_table
        // naming the source table.
        final Cursor cursor = db.query(sourceTable, new String[]{"_id"},
                queueSelection, queueSelectionArgs, null, null, queueSort);

        if (cursor == null) {
            return;
        }

        int positionOffset;
        boolean insertAtSpecificPosition;

        // A requested offset in [0, lastPlayOrder) is stored plus one and marks an insertion
        // point; any other value, negatives included, appends. Example: with orders 1..5, offset 1
        // gives positionOffset 2, and the new rows end up right after order 2.
        if (addPlaylistParameter.positionOffset >= 0 && addPlaylistParameter.positionOffset < lastPlayOrder) {
            //we will insert at a certain position
            insertAtSpecificPosition = true;
            positionOffset = addPlaylistParameter.positionOffset + 1;
        } else {
            insertAtSpecificPosition = false;
            positionOffset = lastPlayOrder + 1;
        }

        // New rows are first appended after the current last play order
        ContentValues contentValues = new ContentValues();
        // New rows start right after the current last order. A failed insert, where db.insert
        // returns -1, uses no order number and is not counted, so itemsAdded matches the rows
        // actually written.
        int playOrder = lastPlayOrder + 1;

        int itemsAdded = 0;
        while (cursor.moveToNext()) {
            //init content values
            contentValues.clear();
            contentValues.put("ref_id", cursor.getLong(0));
            contentValues.put("ref_table", sourceTable);
            contentValues.put("play_order", playOrder);
            long rowId = db.insert("automixQueue", null, contentValues);
            if (rowId >= 0) {
                playOrder++;
                ++itemsAdded;
            }
        }
        cursor.close();

        if(insertAtSpecificPosition) {
            // if it is an insertion at a specific position, check the ones after the
            // insertion and modify their order
            updatePlayOrderAfterInsertion("automixQueue", db, "play_order", positionOffset, lastPlayOrder, itemsAdded, null);
        }

        Uri uri = CrossMediaStore.AutomixQueue.CONTENT_URI.buildUpon()
                .appendQueryParameter("notify", String.valueOf(addPlaylistParameter.shouldNotifyUserAboutInsert))
                .build();
        getContext().getContentResolver().notifyChange(uri, null);
    }

    // Moves the rows appended after lastPlayOrder to just after positionOffset and shifts the following rows down
    private void updatePlayOrderAfterInsertion(String builder, SQLiteDatabase db, String playorder, int positionOffset, int lastPlayOrder, int itemsAdded, String whereStr) {
        StringBuilder buf = new StringBuilder();
        buf.append("UPDATE ");
        buf.append(builder);
        buf.append(" SET ");
        buf.append(playorder);
        // One UPDATE with CASE computes each row's new value from its old one. New rows (above
        // lastPlayOrder) must be tested first, since they also exceed positionOffset. Example:
        // orders 1..5, two new rows at 6 and 7, positionOffset 2: 6 and 7 minus 3 become 3 and 4,
        // old 3..5 plus 2 become 5..7, and 1 and 2 stay. whereStr, when given, is appended after
        // END as is, so it must bring its own WHERE.
        buf.append(" =  CASE WHEN ");
        buf.append(playorder);
        buf.append(" > ");
        buf.append(lastPlayOrder);
        buf.append(" THEN ");
        buf.append(playorder);
        buf.append(" -  ");
        buf.append(String.valueOf(lastPlayOrder - positionOffset));
        buf.append(" WHEN ");
        buf.append(playorder);
        buf.append(" > ");
        buf.append(positionOffset);
        buf.append(" THEN ");
        buf.append(playorder);
        buf.append(" + ");
        buf.append(itemsAdded);
        buf.append(" ELSE ");
        buf.append(playorder);
        buf.append(" END ");
        if (!TextUtils.isEmpty(whereStr))
            buf.append(whereStr);
        db.execSQL(buf.toString());
    }

    /**
     * Shifts each row of the table whose order is above positionOffset down by one, with no other
     * filter. delete() calls it before removing the row at positionOffset, which is left untouched
     * because the test is strict.
     */
    private void updatePlayOrderAfterDeletion(String builder, SQLiteDatabase db, String playorder, int positionOffset) {
        StringBuilder buf = new StringBuilder();
        buf.append("UPDATE ");
        buf.append(builder);
        buf.append(" SET ");
        buf.append(playorder);
        buf.append(" = ");
        buf.append(playorder);
        buf.append(" - 1 ");
        buf.append(" WHERE ");
        buf.append(playorder);
        buf.append(" > ");
        buf.append(positionOffset);
        db.execSQL(buf.toString());
    }

    /**
     * Runs SELECT COUNT(*) with selection appended straight after the table name, so a non-empty
     * selection must start with a space and WHERE, as in " WHERE ref_table = ?". Returns -1 when
     * no cursor or no row comes back.
     */
    private int getCountFromQuery(SQLiteDatabase db, String table, String selection, String[] selectionArgs) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table + selection, selectionArgs);
        if (cursor == null)
            return -1;
        if (cursor.moveToFirst()) {
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }
        cursor.close();
        return -1;
    }


    /**
     * Handles only INSERT_AUTOMIX_TRACKS_METHOD: extras must hold an AddPlaylistParameter, the add
     * runs on the writable database, and an empty Bundle is returned once it finishes. A null
     * extras throws NullPointerException in addToQueueFrom; other method names go to the base
     * implementation.
     */
    @Nullable
    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        if(TextUtils.equals(method, INSERT_AUTOMIX_TRACKS_METHOD)) {
            addToQueueFrom(extras, crossMediaDb.getWritableDatabase());
            return new Bundle();
        }
        return super.call(method, arg, extras);
    }
}
