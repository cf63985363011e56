/*
 * A fragment-state pager adapter whose page count and pages come from a cursor it can swap;
 * subclasses only turn the current row into a fragment. swapCursor is the only way data arrives,
 * and a null cursor gives zero pages.
 */
package com.mivorio.dev588515.app642859;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * One page per row of the items cursor, each made by getFragment with the cursor on its row.
 */
public abstract class BasePagerAdapter extends FragmentStatePagerAdapter {
    private Cursor cursor;

    /**
     * context is not kept; only the fragment manager goes to the superclass.
     */
    public BasePagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    public abstract Fragment getFragment(Cursor cursor);

    public Cursor getCursor() {
        return cursor;
    }

    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // getFragment must read the row at once, because the cursor is shared and is moved again
        // for the next page.
        cursor.moveToPosition(position);
        return getFragment(cursor);
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    /**
     * Pages are made again from a new cursor, whose rows may have moved.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
