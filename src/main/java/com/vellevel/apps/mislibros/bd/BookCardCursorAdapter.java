/*
 * Binds rows of a books cursor to cards that show a thumbnail, description, finish date, title and
 * author in a toolbar, and a rating; onCreateViewHolder inflates a linear or grid layout depending
 * on the flag set through setLayoutStyle. Each holder gives its toolbar a popup menu once, and
 * each bind only changes that menu's visibility and the card's contents. Clicks on the card or
 * toolbar pass the row's _id, stored at bind time, to the item listener. Long clicks open the
 * overflow menu, and menu choices go to the menu listener with the same id. The holder calls both
 * listeners directly, so both are set before cards can be clicked.
 */
package com.vellevel.apps.mislibros.bd;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.vellevel.apps.mislibros.HelperClass;
import com.vellevel.apps.mislibros.R;

import java.text.DateFormat;
import java.util.Calendar;

public class BookCardCursorAdapter extends CursorRecyclerViewAdapter<BookCardCursorAdapter.BookViewHolder>{

    protected String txtFinishedOn;

    private boolean isLinearLayout = true;

    private OnItemClickListener mItemClickListener;

    private OnMenuItemClickListener mMenuItemClickListener;

    public BookCardCursorAdapter(Context context, Cursor cursor){
        super(cursor);

        // The label is read from resources once, here, and placed before every formatted finish
        // date.
        txtFinishedOn = context.getString(R.string.item_terminado);
    }

    public void SetOnItemClickListener(final OnItemClickListener mItemClickListener){
        this.mItemClickListener = mItemClickListener;
    }

    public void SetOnMenuItemClickListener(final OnMenuItemClickListener mMenuItemClickListener){
        this.mMenuItemClickListener = mMenuItemClickListener;
    }

    @Override
    public void onBindViewHolder(BookViewHolder viewHolder, Cursor cursor) {
        // A short date in the default locale, created anew on each bind.
        final DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);

        try {
            String thumbPath = cursor.getString(cursor.getColumnIndex(BooksDataSource.TableColumns.THUMBNAIL_PATH));
            if(thumbPath == null || thumbPath.isEmpty()){
                viewHolder.imgThumbnail.setImageResource(R.drawable.no_thumbnail);
            }else{
                // If the loader returns null, as it does for a missing file, the generic image
                // replaces whatever a recycled holder showed.
                Bitmap thumbnail = HelperClass.LoadImageFromMemory(thumbPath);
                if(thumbnail != null){
                    viewHolder.imgThumbnail.setImageBitmap(thumbnail);
                }else{
                    viewHolder.imgThumbnail.setImageResource(R.drawable.no_thumbnail);
                }
            }
        }catch(Exception e){
            // Si se produce alguna excepción cargando la imagen se usará la genérica.
            viewHolder.imgThumbnail.setImageResource(R.drawable.no_thumbnail);
        }

        viewHolder.itemId = cursor.getLong(cursor.getColumnIndex(BooksDataSource.TableColumns._id));
        String title = cursor.getString(cursor.getColumnIndex(BooksDataSource.TableColumns.TITLE));
        String author = cursor.getString(cursor.getColumnIndex(BooksDataSource.TableColumns.AUTHOR));
        String description = cursor.getString(cursor.getColumnIndex(BooksDataSource.TableColumns.DESCRIPTION));
        long dateEnded = cursor.getLong(cursor.getColumnIndex(BooksDataSource.TableColumns.DATE_ENDED));
        int rating = cursor.getInt(cursor.getColumnIndex(BooksDataSource.TableColumns.RATING));

        // A null description clears the text a recycled holder showed for another book.
        if(description != null) {
            viewHolder.txvDescription.setText(description);
        }else{
            viewHolder.txvDescription.setText("");
        }

        // -1 marks a book not yet finished; any other value is read as epoch milliseconds and
        // shown after the label.
        if(dateEnded != -1){
            viewHolder.txvFinishedOn.setVisibility(View.VISIBLE);

            Calendar fecha = Calendar.getInstance();
            fecha.setTimeInMillis(dateEnded);
            viewHolder.txvFinishedOn.setText(txtFinishedOn + " " + dateFormatter.format(fecha.getTime()));

            // A finished book hides the "finish" menu action, and an unfinished one shows it
            // again, so a recycled holder never keeps the previous row's state.
            MenuItem finishedMenuItem = viewHolder.toolbarCard.getMenu().findItem(R.id.finish);
            if(finishedMenuItem != null){
                finishedMenuItem.setVisible(false);
            }
        }else{
            // INVISIBLE rather than GONE keeps the label's space, so the card layout does not
            // shift.
            viewHolder.txvFinishedOn.setVisibility(View.INVISIBLE);

            MenuItem finishedMenuItem = viewHolder.toolbarCard.getMenu().findItem(R.id.finish);
            if(finishedMenuItem != null){
                finishedMenuItem.setVisible(true);
            }
        }

        // Title is a not-null column, but author may be null, which shows as no subtitle.
        if(!title.isEmpty()) {
            viewHolder.toolbarCard.setTitle(title);
        }else{
            viewHolder.toolbarCard.setTitle("");
        }

        if(author != null && !author.isEmpty()){
            viewHolder.toolbarCard.setSubtitle(author);
        }else{
            viewHolder.toolbarCard.setSubtitle("");
        }

        // -1 means not rated and shows as zero stars.
        if(rating != -1) {
            viewHolder.rtbRating.setRating(rating);
        }else{
            viewHolder.rtbRating.setRating(0);
        }
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate((this.isLinearLayout ? R.layout.layout_item_book_linear : R.layout.layout_item_book_grid), viewGroup, false);
        return new BookViewHolder(view);
    }

    /**
     * Only holders created after this call use the new style; existing holders keep the layout
     * they were inflated with.
     */
    public void setLayoutStyle(final boolean newLayoutStyle){
        this.isLinearLayout = newLayoutStyle;
    }

    /**
     * Wraps one card and forwards the card's click, long-click and menu events, tagged with the
     * bound row's id.
     */
    public class BookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, Toolbar.OnMenuItemClickListener{

        Toolbar toolbarCard;
        protected ImageView imgThumbnail;
        TextView txvDescription;
        RatingBar rtbRating;
        TextView txvFinishedOn;

        /**
         * Set on every bind from the cursor's _id column, and passed to both listeners.
         */
        long itemId;

        public BookViewHolder(View view) {
            super(view);
            this.imgThumbnail = (ImageView) view.findViewById(R.id.imgThumbnail);
            this.txvDescription = (TextView) view.findViewById(R.id.txvDescription);
            this.txvFinishedOn = (TextView) view.findViewById(R.id.txvFinishedOn);
            this.rtbRating = (RatingBar) view.findViewById(R.id.rtbRating);
            this.toolbarCard = (Toolbar) view.findViewById(R.id.toolbarCard);

            // The card and its toolbar get the same handlers, so a tap on the toolbar area acts
            // like a tap on the card.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

            // The menu is inflated once per holder; binds only toggle the "finish" item.
            toolbarCard.inflateMenu(R.menu.menu_popup_item);

            toolbarCard.setOnClickListener(this);
            toolbarCard.setOnLongClickListener(this);

            toolbarCard.setOnMenuItemClickListener(this);
        }

        @Override
        public void onClick(View v) {
            mItemClickListener.onItemClick(v, getLayoutPosition(), itemId);
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so no plain click follows it.
            toolbarCard.showOverflowMenu();
            return true;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return mMenuItemClickListener.onMenuItemClick(item, itemId);
        }
    }
}
