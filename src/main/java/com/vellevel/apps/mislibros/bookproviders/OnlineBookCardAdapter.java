package com.vellevel.apps.mislibros.bookproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellevel.apps.mislibros.R;
import com.vellevel.apps.mislibros.imageproviders.ImageDTO;
import com.vellevel.apps.mislibros.imageproviders.ImageResolver;

import java.util.ArrayList;

/**
 * Cards of the online search results. The adapter works on the caller's list, so books appended to
 * it show after a notify. Covers are downloaded once and kept in the book, so that adding the
 * book or opening its details sends the same bitmap on.
 */
public class OnlineBookCardAdapter extends RecyclerView.Adapter<OnlineBookCardAdapter.BookViewHolder> {

    private ArrayList<BookDTO> books;

    private OnOnlineItemClickListener mItemClickListener;

    private OnOnlineMenuItemClickListener mMenuItemClickListener;

    /**
     * The context is not kept. The list is stored by reference, so the caller notifies the adapter
     * after changing it.
     */
    public OnlineBookCardAdapter(Context context, ArrayList<BookDTO> books) {
        this.books = books;
    }

    /**
     * Both listeners have to be set before any card is clicked, because the holder calls them
     * without a null check.
     */
    public void SetOnItemClickListener(final OnOnlineItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    public void SetOnMenuItemClickListener(final OnOnlineMenuItemClickListener mMenuItemClickListener) {
        this.mMenuItemClickListener = mMenuItemClickListener;
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.layout_item_online_book, viewGroup, false);
        return new BookViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final BookViewHolder holder, int position) {
        final BookDTO book = books.get(position);
        // Set first so that the download callback below and the click handlers see the book this
        // holder now shows.
        holder.book = book;

        holder.toolbarCard.setTitle(book.Title != null ? book.Title : "");
        holder.toolbarCard.setSubtitle(book.Author != null ? book.Author : "");
        holder.txvDescription.setText(book.Description != null ? book.Description : "");
        holder.txvCopyright.setText(book.Copyright != null ? book.Copyright.concat(" ©") : "");

        if (book.Thumbnail != null) {
            holder.imgThumbnail.setImageBitmap(book.Thumbnail);
        } else {
            // The placeholder is set even when a download starts, so a recycled holder never keeps
            // the previous book's cover while waiting.
            holder.imgThumbnail.setImageResource(R.drawable.no_thumbnail);
            // Without a URL, or with an empty one, the placeholder stays. Binding the book again
            // before a download ends starts another download, since only a stored Thumbnail stops
            // it.
            if (book.ThumbnailURL != null && !book.ThumbnailURL.isEmpty()) {
                ImageDTO image = new ImageDTO();
                image.Link = book.ThumbnailURL;
                new ImageResolver(new IBitmapAsync() {
                    @Override
                    public void processFinish(Bitmap output, String thumbURI) {
                        // A failed download delivers null and is dropped, so the placeholder stays
                        // and the next bind of this book tries again.
                        if (output != null) {
                            book.Thumbnail = output;
                            // The holder may have been rebound to another book meanwhile.
                            if (holder.book == book) {
                                holder.imgThumbnail.setImageBitmap(output);
                            }
                        }
                    }
                }).execute(image);
            }
        }
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    public class BookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, Toolbar.OnMenuItemClickListener {

        Toolbar toolbarCard;
        ImageView imgThumbnail;
        TextView txvDescription;
        TextView txvCopyright;

        BookDTO book;

        BookViewHolder(View view) {
            super(view);
            this.imgThumbnail = (ImageView) view.findViewById(R.id.imgThumbnail);
            this.txvDescription = (TextView) view.findViewById(R.id.txvDescription);
            this.txvCopyright = (TextView) view.findViewById(R.id.txvCopyright);
            this.toolbarCard = (Toolbar) view.findViewById(R.id.toolbarCard);

            view.setOnClickListener(this);
            // The card's toolbar gets the same handler, so a tap on its title area also opens the
            // book.
            toolbarCard.setOnClickListener(this);
            toolbarCard.inflateMenu(R.menu.menu_popup_online_item);
            toolbarCard.setOnMenuItemClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getLayoutPosition is the position as currently laid out, which can differ from the
            // adapter position while updates are pending.
            mItemClickListener.onItemClick(book, getLayoutPosition());
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return mMenuItemClickListener.onMenuItemClick(item, book);
        }
    }
}
