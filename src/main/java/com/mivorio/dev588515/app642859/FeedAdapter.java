/*
 * Binds rows of the items cursor to title and date views, and reports taps to a listener with the
 * cursor moved to that row. Binding and clicks share one cursor, so each moves it before reading.
 * A colour from setToolbarColor is applied to the titles on the next full rebind.
 */
package com.mivorio.dev588515.app642859;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The feed list's rows: each item's title and relative publication date, from the items cursor.
 */
public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ViewHolder> {

    public interface ItemClickListener {
        /**
         * cursor is moved to the tapped row.
         */
        void onItemClick(Cursor cursor, int position);
    }

    /**
     * Implemented by the screens whose loader hands this adapter its cursor.
     */
    public interface CursorListener {
    }

    private final ItemClickListener listener;
    /**
     * Null until the first swapCursor; getItemCount then reports zero, so no row is bound.
     */
    private Cursor cursor;
    /**
     * Zero means no colour was set, and the layout's own title colour is kept.
     */
    private int toolbarColor;

    public FeedAdapter(ItemClickListener listener) {
        this.listener = listener;
    }

    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    /**
     * Titles take the toolbar's background colour.
     */
    public void setToolbarColor(int color) {
        toolbarColor = color;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Every bind moves the shared cursor, so code holding the same cursor must not rely on its
        // position.
        cursor.moveToPosition(position);
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        if (toolbarColor != 0) {
            holder.title.setTextColor(toolbarColor);
        }
        // Stored dates match the first pattern; a raw value that no pattern reads leaves the date
        // blank.
        Date date = DateUtils.parse(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        holder.date.setText(date == null ? "" : DateUtils.formatRelative(date, new Date()));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView date;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            date = view.findViewById(R.id.date);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time because the holder's position may have changed
            // since binding; NO_POSITION means the data changed and no layout pass has run yet.
            int position = getAdapterPosition();
            // If moveToPosition returns false, as with a cursor that has fewer rows, the tap is
            // dropped.
            if (position != RecyclerView.NO_POSITION && cursor.moveToPosition(position)) {
                listener.onItemClick(cursor, position);
            }
        }
    }
}
