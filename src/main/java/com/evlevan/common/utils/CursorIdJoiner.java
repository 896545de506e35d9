package com.evlevan.common.utils;

import android.database.Cursor;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Stands in for the missing CursorIdJoiner of the common library: joins two cursors that are both
 * sorted by ascending numeric id, the way android.database.CursorJoiner joins by string keys.
 * Each step yields LEFT (the id is only in the left cursor, which is positioned on it), RIGHT (only
 * in the right cursor) or BOTH (both cursors are positioned on the id). columnIndices holds the id
 * column of the left cursor, then of the right cursor. Ids are compared as numbers, so 9 comes
 * before 10.
 */
public final class CursorIdJoiner implements Iterator<CursorIdJoiner.Result>, Iterable<CursorIdJoiner.Result> {

    public enum Result {
        RIGHT,
        LEFT,
        BOTH
    }

    private final Cursor mCursorLeft;
    private final Cursor mCursorRight;
    private final int mColumnLeft;
    private final int mColumnRight;
    private Result mLastResult;

    public CursorIdJoiner(Cursor cursorLeft, Cursor cursorRight, int[] columnIndices) {
        mCursorLeft = cursorLeft;
        mCursorRight = cursorRight;
        mColumnLeft = columnIndices[0];
        mColumnRight = columnIndices[1];
        mCursorLeft.moveToFirst();
        mCursorRight.moveToFirst();
    }

    @Override
    public Iterator<Result> iterator() {
        return this;
    }

    /** Moves past the row(s) of the last result, then tells whether either cursor has rows left. */
    @Override
    public boolean hasNext() {
        if (mLastResult != null) {
            switch (mLastResult) {
                case LEFT:
                    mCursorLeft.moveToNext();
                    break;
                case RIGHT:
                    mCursorRight.moveToNext();
                    break;
                case BOTH:
                    mCursorLeft.moveToNext();
                    mCursorRight.moveToNext();
                    break;
            }
            mLastResult = null;
        }
        return !mCursorLeft.isAfterLast() || !mCursorRight.isAfterLast();
    }

    @Override
    public Result next() {
        if (!hasNext()) {
            throw new NoSuchElementException("both cursors are exhausted");
        }
        final boolean leftDone = mCursorLeft.isAfterLast();
        final boolean rightDone = mCursorRight.isAfterLast();
        if (leftDone) {
            mLastResult = Result.RIGHT;
        } else if (rightDone) {
            mLastResult = Result.LEFT;
        } else {
            final long leftId = mCursorLeft.getLong(mColumnLeft);
            final long rightId = mCursorRight.getLong(mColumnRight);
            mLastResult = leftId < rightId ? Result.LEFT : leftId > rightId ? Result.RIGHT : Result.BOTH;
        }
        return mLastResult;
    }
}
