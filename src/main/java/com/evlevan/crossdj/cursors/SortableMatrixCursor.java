/*
 * Holds rows of strings in memory, exposes them as an Android cursor, and can re-sort them by one
 * column. Each sort also rebuilds a fast-scroll section index. Rows are appended with addRow, and
 * sortBy then orders them and fills the section map and array. getSections, getPositionForSection
 * and getSectionForPosition read that index, so they need a prior sortBy. BPM and duration sorts
 * get numeric buckets, and any other column gets letter sections.
 */
package com.evlevan.crossdj.cursors;

import android.database.AbstractCursor;
import android.database.CursorIndexOutOfBoundsException;
import android.util.Log;

import com.evlevan.crossdj.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class SortableMatrixCursor extends AbstractCursor {
    private String[] columnNames;
    private ArrayList<String[]> values;

    private Comparator<String[]> rowsComparator;

    /**
     * The section labels in the index map's key order. Only sortBy builds them, so this is null
     * before the first sort.
     */
    private String[] sections;
    private TreeMap<String, Integer> alphaIndexer;

    public SortableMatrixCursor(String[] columnNames) {
        this.columnNames = columnNames;
    }

    /**
     * Creates the row list with room for size rows. The one-argument constructor leaves the list
     * unset, so addRow and getCount need a cursor built with this constructor.
     */
    public SortableMatrixCursor(String[] columnNames, int size) {
        this.columnNames = columnNames;
        this.values = new ArrayList<>(size);
    }


    @Override
    public int getColumnIndex(String columnName) {
        // Strip a table name prefix such as "table.column"
        final int periodIndex = columnName.lastIndexOf('.');
        if (periodIndex != -1) {
            // The exception exists only so the log carries the caller's stack trace. The lookup
            // then uses the text after the last period, so "songs.title" becomes "title".
            Exception e = new Exception();
            Log.e("TAG", "requesting column name with table name -- " + columnName, e);
            columnName = columnName.substring(periodIndex + 1);
        }

        String columnNames[] = getColumnNames();
        for (int i = 0, length = columnNames.length; i < length; i++) {
            // The match ignores case, so "BPM" finds a column named "bpm".
            if (columnNames[i].equalsIgnoreCase(columnName)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        final int index = getColumnIndex(columnName);
        if (index < 0) {
            throw new IllegalArgumentException("column '" + columnName + "' does not exist");
        }
        return index;
    }

    /**
     * Shared by all getters: it checks the column and the current position, then returns the raw
     * string, which may be null.
     */
    private String get(int column) {
        if (column < 0 || column >= columnNames.length) {
            throw new CursorIndexOutOfBoundsException(
                    "Requested column: " + column + ", # of columns: " + columnNames.length);
        }
        if (mPos < 0) {
            throw new CursorIndexOutOfBoundsException("Before first row.");
        }
        if (mPos >= values.size()) {
            throw new CursorIndexOutOfBoundsException("After last row.");
        }
        return values.get(mPos)[column];
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public int getCount() {
        return values.size();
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
        final String value = get(column);
        try {
            return Short.parseShort(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String getString(int column) {
        return get(column);
    }

    @Override
    public boolean isNull(int column) {
        return get(column) == null;
    }

    /**
     * Rejects arrays whose length differs from the column count. The array is stored as given, so
     * later changes to it show up in the cursor.
     */
    public void addRow(String[] values) {
        final int columnCount = columnNames.length;
        final int size = values.length;

        if (size != columnCount) {
            throw new IllegalArgumentException("columnNames.length = "
                    + columnCount + ", columnValues.size() = " + size);
        }

        this.values.add(values);
    }

    /**
     * Expects "column" or "column ORDER" separated by a single space, such as "bpm DESC". Only the
     * exact word DESC sorts descending, so "desc" sorts ascending.
     */
    public void sortBy(String sort_expression) {
        final String[] params = sort_expression.split(" ");
        final String column_name;
        final String order;
        if (params.length > 1) {
            order = params[1].trim();
        } else {
            order = null;
        }

        column_name = params[0];

        final boolean ascendant = order == null || !order.equals("DESC");

        final int column_index = getColumnIndexOrThrow(column_name);

        rowsComparator = new RowsComparator(column_index, ascendant);

        // Descending sorts wrap the column comparator in a reversed order instead of building a
        // different one.
        if (!ascendant) {
            rowsComparator = Collections.reverseOrder(rowsComparator);
        }

        Collections.sort(values, rowsComparator);

        // Build the section index used for fast scrolling
        if (ascendant)
            alphaIndexer = new TreeMap<>(CollectionUtils.alphaNumericComparator);
        else
            alphaIndexer = new TreeMap<>(Collections.reverseOrder(CollectionUtils.alphaNumericComparator));

        // The index map orders its labels in the same direction as the rows. The bpm lookup always
        // runs, and the duration lookup runs unless bpm matched, so a cursor missing those columns
        // throws here.
        if (column_index == getColumnIndexOrThrow("bpm"))
            constructBPMIndexer(ascendant, column_index);
        else if (column_index == getColumnIndexOrThrow("duration"))
            constructDurationIndexer(ascendant, column_index);
        else
            constructAlphaNumericIndexer(ascendant, column_index);

        sections = new String[alphaIndexer.keySet().size()];
        alphaIndexer.keySet().toArray(sections);
    }

    /**
     * Because the values are sorted, a single slice counter moves only one way. Ascending, it
     * climbs by 10 while the value exceeds slice + 10, so both 95 and 100 land in "90".
     * Descending, the first value sets the counter to its tens floor (128 gives 120), and later
     * values lower it, so 119 lands in "110". A single space marks a missing BPM and is labelled "
     * N/A".
     */
    private void constructBPMIndexer(boolean ascendant, int column_index) {
        int currentSlice = ascendant ? 0 : -1;
        for (int i = 0; i < values.size(); i++) {
            String value = values.get(i)[column_index];
            if (value.equals(" ")) {
                if (!alphaIndexer.containsKey(" N/A"))
                    alphaIndexer.put(" N/A", i);
            } else {
                // Fractional BPM is truncated, so 119.9 counts as 119.
                int conversion = (int) Double.parseDouble(value);
                if (ascendant) {
                    while (conversion > currentSlice + 10) {
                        currentSlice += 10;
                    }
                    // The containsKey check keeps only the first row that carries each label,
                    // which is where that slice begins in sorted order.
                    if (!alphaIndexer.containsKey("" + currentSlice))
                        alphaIndexer.put("" + currentSlice, i);
                } else {
                    if (currentSlice < 0) {
                        currentSlice = (conversion / 10) * 10;
                    }
                    while (conversion < currentSlice) {
                        currentSlice -= 10;
                    }
                    if (!alphaIndexer.containsKey("" + currentSlice))
                        alphaIndexer.put("" + currentSlice, i);
                }
            }
        }
    }

    /**
     * Uses the same slicing as the BPM index, in 60000 steps labelled as whole minutes, so values
     * are read as milliseconds. Ascending, 185000 climbs through 0, 60000, 120000 and 180000 and
     * is labelled "3 min". Descending, it floors straight to 180000, which is also "3 min".
     */
    private void constructDurationIndexer(boolean ascendant, int column_index) {
        int currentSlice = ascendant ? 0 : -1;

        for (int i = 0; i < values.size(); i++) {
            String value = values.get(i)[column_index];
            int conversion = Integer.parseInt(value);
            if (ascendant) {
                while (conversion > currentSlice + 60000) {
                    currentSlice += 60000;
                }
                int currentSliceInMinutes = currentSlice / 60000;
                if (!alphaIndexer.containsKey(currentSliceInMinutes + " min"))
                    alphaIndexer.put(currentSliceInMinutes + " min", i);
            } else {
                if (currentSlice < 0) {
                    currentSlice = (conversion / 60000) * 60000;
                }
                while (conversion < currentSlice) {
                    currentSlice -= 60000;
                }
                int currentSliceInMinutes = currentSlice / 60000;
                if (!alphaIndexer.containsKey(currentSliceInMinutes + " min"))
                    alphaIndexer.put(currentSliceInMinutes + " min", i);
            }
        }
    }

    /**
     * Labels each row by its first character, upper-cased with the English locale. Letters A to Z
     * keep their own label, while digits, symbols and accented or non-Latin letters all share "#".
     */
    private void constructAlphaNumericIndexer(boolean ascendant, int column_index) {
        for (int i = 0; i < values.size(); i++) {
            String value = values.get(i)[column_index];
            String letter = value.substring(0, 1).toUpperCase(Locale.ENGLISH);
            if (letter.matches("[a-zA-Z]")) {
                if (!alphaIndexer.containsKey(letter))
                    alphaIndexer.put(letter, i);
            } else {
                if (!alphaIndexer.containsKey("#")) {
                    alphaIndexer.put("#", i);
                }
            }
        }
    }

    /**
     * Maps a section number to the first row position of its label. A number outside the section
     * array returns the row count, one past the last row.
     */
    public int getPositionForSection(int section) {
        if (section < 0 || section >= sections.length) {
            return getCount();
        }
        return alphaIndexer.get(sections[section]);
    }

    public String[] getSections() {
        return sections;
    }

    /**
     * Walks the labels in map order and counts those whose first row is at or before position,
     * stopping at the first label that starts later. It returns the last counted index, so with A
     * at 0, B at 5 and C at 9, position 6 returns 1.
     */
    public int getSectionForPosition(int position) {
        int count = 0;
        for (Map.Entry<String, Integer> entry : alphaIndexer.entrySet()) {
            if (entry.getValue() > position) {
                break;
            } else
                count++;
        }
        return count - 1;
    }

    /**
     * Compares two rows by the chosen column only, using the shared alphanumeric comparator.
     */
    private class RowsComparator implements Comparator<String[]> {

        private int columnIndex;
        private boolean ascendant;

        public RowsComparator(int columnIndex, boolean ascendant) {
            this.columnIndex = columnIndex;
            this.ascendant = ascendant;
        }

        @Override
        public int compare(String[] lhs, String[] rhs) {
            String leftValue = lhs[columnIndex];
            String rightValue = rhs[columnIndex];

            return CollectionUtils.alphaNumericComparator.compare(leftValue, rightValue);
        }
    }
}
