/*
 * Feeds a fragment pager from a database cursor. Each cursor row becomes one page, which a
 * subclass builds from that row's column values. Swapping cursors moves two observers onto the new
 * cursor, and their callbacks keep a validity flag up to date and ask the pager to refresh.
 */
package uk.gov.selrara.android.pagers;

import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import uk.gov.selrara.android.utils.QLog;

/**
 * Page count, items and ids all read from mCursor; until a valid cursor is set they are 0, null
 * and -1.
 */
@Deprecated
public abstract class CursorFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * Cleared when the cursor is swapped for null or reports itself invalid; every cursor read
     * checks it first.
     */
    protected boolean mDataValid = false;

    protected Cursor mCursor = null;
    /**
     * Both observers are created once with the adapter and moved from cursor to cursor by
     * swapCursor.
     */
    protected ChangeObserver mChangeObserver = new ChangeObserver();
    protected DataSetObserver mDataSetObserver = new MyDataSetObserver();

    public CursorFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        if (mDataValid && mCursor != null) {
            return mCursor.getCount();
        }
        return 0;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f = null;
        if (mDataValid && mCursor != null) {
            // Moving the cursor changes its position for every other reader; the row is copied
            // into ContentValues so the subclass gets values rather than the cursor.
            mCursor.moveToPosition(position);
            ContentValues values = new ContentValues(mCursor.getColumnCount());
            DatabaseUtils.cursorRowToContentValues(mCursor, values);
            f = getFragment(position, values);
        }
        return f;
    }

    public long getItemId(int position) {
        long id = -1;
        if (mDataValid && mCursor != null) {
            mCursor.moveToPosition(position);
            // The row's _ID column supplies the id; getColumnIndexOrThrow throws if the cursor has
            // no such column.
            id = mCursor.getLong(mCursor.getColumnIndexOrThrow(BaseColumns._ID));
        }
        return id;
    }

    /**
     * Closes the replaced cursor; swapping in the same cursor returns null, so that cursor is not
     * closed.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    public Cursor swapCursor(Cursor cursor) {
        QLog.v("Swapping cursor");
        // Returning here skips moving the observers and posting a refresh.
        if (cursor == mCursor) {
            return null;
        }
        Cursor old = mCursor;
        if (old != null) {
            if (mChangeObserver != null) {
                old.unregisterContentObserver(mChangeObserver);
            }
            if (mDataSetObserver != null) {
                old.unregisterDataSetObserver(mDataSetObserver);
            }
        }
        mCursor = cursor;
        if (cursor != null) {
            if (mChangeObserver != null)
                cursor.registerContentObserver(mChangeObserver);
            if (mDataSetObserver != null)
                cursor.registerDataSetObserver(mDataSetObserver);
            mDataValid = true;
        } else {
            mDataValid = false;
        }
        // With a handler attached, dispatchChange posts onChange to that handler, so
        // notifyDataSetChanged runs later on the handler's thread, not inside this call.
        mChangeObserver.dispatchChange(false);
        return old;
    }


    protected abstract Fragment getFragment(int position, ContentValues values);

    private class ChangeObserver extends ContentObserver {

        public ChangeObserver() {
            // The Handler binds to the looper of the thread that builds the adapter, so that
            // thread must have one; all change callbacks run there.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            notifyDataSetChanged();
        }
    }

    private class MyDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // Sets the validity flag to match the cursor's state before the pager recounts pages.
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            mDataValid = false;
            notifyDataSetChanged();
        }
    }
}
