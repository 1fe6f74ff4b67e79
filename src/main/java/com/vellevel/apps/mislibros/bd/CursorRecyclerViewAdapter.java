package com.vellevel.apps.mislibros.bd;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter over a cursor: one item per row.
 * Subclasses bind a holder from the cursor already moved to the item's row.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Cursor mCursor;

    public CursorRecyclerViewAdapter(Cursor cursor) {
        mCursor = cursor;
    }

    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor);

    /**
     * Positions map one to one to cursor rows. The cursor is moved before every bind, so
     * subclasses must not rely on where it stays afterwards.
     */
    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        mCursor.moveToPosition(position);
        onBindViewHolder(viewHolder, mCursor);
    }

    @Override
    public int getItemCount() {
        // A null cursor counts as an empty list.
        return mCursor != null ? mCursor.getCount() : 0;
    }

    /**
     * Swaps in the new cursor and closes the old one.
     */
    public void changeCursor(Cursor cursor) {
        // Passing the current cursor again is a no-op; going on would close the cursor still in
        // use.
        if (cursor == mCursor) {
            return;
        }
        Cursor old = mCursor;
        mCursor = cursor;
        // Notified before the old cursor is closed.
        notifyDataSetChanged();
        if (old != null) {
            old.close();
        }
    }
}
