/*
 * Feeds CursorIdJoiner two MatrixCursors of ascending ids and records each result it yields,
 * together with the id the cursors stand on at that moment. The joiner works like a merge of two
 * sorted id lists: ids on the left only, on the right only, or on both sides, in ascending order.
 */
package com.evlevan.common.utils;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The music sync splits the media store's ids and the collection's ids into new, both and gone. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CursorIdJoinerTest {

    private static MatrixCursor ids(String column, long... ids) {
        // Column 0 holds a title and column 1 the id, which matches the index 1 given for both
        // sides in join.
        MatrixCursor cursor = new MatrixCursor(new String[]{"title", column});
        for (long id : ids) {
            cursor.addRow(new Object[]{"t" + id, id});
        }
        return cursor;
    }

    /** Each result with the id the cursor(s) stand on when it is handed out. */
    private static List<String> join(MatrixCursor left, MatrixCursor right) {
        List<String> out = new ArrayList<>();
        // The joiner moves the cursors as it iterates, so getLong(1) inside the loop reads the row
        // behind the current result.
        for (CursorIdJoiner.Result result : new CursorIdJoiner(left, right, new int[]{1, 1})) {
            switch (result) {
                case LEFT:
                    out.add("LEFT " + left.getLong(1));
                    break;
                case RIGHT:
                    out.add("RIGHT " + right.getLong(1));
                    break;
                case BOTH:
                    assertEquals(left.getLong(1), right.getLong(1));
                    out.add("BOTH " + left.getLong(1));
                    break;
            }
        }
        return out;
    }

    @Test
    public void idsAreSplitIntoLeftOnlyRightOnlyAndBothInNumericOrder() {
        // Merging 2, 9, 10, 15 with 1, 9, 12, 15, 20 gives: 1 right only, 2 left only, 9 both, 10
        // left, 12 right, 15 both, then 20 right once the left side is used up.
        List<String> results = join(ids("_id", 2, 9, 10, 15), ids("track_id", 1, 9, 12, 15, 20));
        assertEquals("[RIGHT 1, LEFT 2, BOTH 9, LEFT 10, RIGHT 12, BOTH 15, RIGHT 20]", results.toString());
    }

    @Test
    public void anEmptySideMakesEveryRowOfTheOtherSideOneSided() {
        assertEquals("[LEFT 4, LEFT 5]", join(ids("_id", 4, 5), ids("track_id")).toString());
        assertEquals("[RIGHT 4]", join(ids("_id"), ids("track_id", 4)).toString());
        // Two empty cursors yield no results at all.
        assertEquals("[]", join(ids("_id"), ids("track_id")).toString());
    }
}
