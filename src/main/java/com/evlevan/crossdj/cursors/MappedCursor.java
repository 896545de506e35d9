/*
 * Exposes track rows as an Android cursor whose row order is kept apart from the row data. Each
 * position maps to an id pair, and the pair's first element keys a map of per-track string
 * columns. Both setIdsOrdered and setInfoTracks must be called before counting, moving or reading,
 * since getCount and get dereference them. The typed getters parse the stored strings, and all but
 * getShort return 0 when the number can't be parsed.
 */
package com.evlevan.crossdj.cursors;

import android.database.AbstractCursor;
import android.database.CursorIndexOutOfBoundsException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

public class MappedCursor extends AbstractCursor {

    protected static final int AUDIO_ID_INDEX = 0;
    private static final int PLAYLIST_MEMBER_ID_INDEX = 1;

    protected String[] columnNames;

    /**
     * One entry per row in display order: element 0 is the audio id used as the map key, and
     * element 1 is the playlist member id.
     */
    protected ArrayList<Long[]> idsOrdered;

    /**
     * Column values for each audio id, indexed like columnNames. Rows that repeat an id share one
     * entry.
     */
    protected Map<Long, String[]> infoTracks;

    public MappedCursor(final String[] columnNames) {
        super();
        this.columnNames = columnNames;
    }

    @Override
    public int getColumnIndexOrThrow(final String columnName) {
        // A negative result from AbstractCursor's name lookup becomes an exception that names the
        // missing column.
        final int index = getColumnIndex(columnName);
        if (index < 0) {
            throw new IllegalArgumentException("column '" + columnName + "' does not exist");
        }
        return index;
    }

    /**
     * Checks the column and the current position, then resolves position to audio id to value
     * array. A missing id pair, map or map entry raises a NullPointerException, which is logged
     * and returned as null, so isNull reports true.
     */
    protected String get(final int column) {
        if (column < 0 || column >= columnNames.length) {
            throw new CursorIndexOutOfBoundsException(
                    "Requested column: " + column + ", # of columns: " + columnNames.length);
        }
        if (mPos < 0) {
            throw new CursorIndexOutOfBoundsException("Before first row.");
        }
        if (mPos >= idsOrdered.size()) {
            throw new CursorIndexOutOfBoundsException("After last row.");
        }

        String toreturn = null;

        try {
            final Long audioId = idsOrdered.get(mPos)[AUDIO_ID_INDEX];
            toreturn = infoTracks.get(audioId)[column];
        } catch (NullPointerException e) {
            Log.e("MappedCursor", "No Value found for specific row");
        }
        return toreturn;
    }

    @Override
    public int getCount() {
        return idsOrdered.size();
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public double getDouble(int column) {
        final String value = get(column);
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public float getFloat(int column) {
        final String value = get(column);
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public int getInt(int column) {
        // A null or non-integer value, such as "12.5", makes parseInt throw NumberFormatException,
        // and 0 is returned instead.
        final String value = get(column);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public long getLong(int column) {
        final String value = get(column);
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public short getShort(int column) {
        // There is no fallback here, so a non-numeric value propagates the NumberFormatException
        // to the caller.
        return Short.parseShort(get(column));
    }

    @Override
    public String getString(int column) {
        return get(column);
    }

    @Override
    public boolean isNull(int column) {
        return get(column) == null;
    }

    public void setInfoTracks(Map<Long, String[]> infoTracks) {
        this.infoTracks = infoTracks;
    }

    public void setIdsOrdered(ArrayList<Long[]> idsOrdered) {
        this.idsOrdered = idsOrdered;
    }

    /**
     * Reads the second id of the current row without using the info map, so it works even when
     * that track has no column values.
     */
    public long getPlaylistMemberId(){
        if (mPos < 0) {
            throw new CursorIndexOutOfBoundsException("Before first row.");
        }
        if (mPos >= idsOrdered.size()) {
            throw new CursorIndexOutOfBoundsException("After last row.");
        }

        return idsOrdered.get(mPos)[PLAYLIST_MEMBER_ID_INDEX];
    }
}
