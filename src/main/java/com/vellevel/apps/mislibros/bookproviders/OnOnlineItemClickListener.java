package com.vellevel.apps.mislibros.bookproviders;

/**
 * Click callback of an online result card, with the book and its adapter position.
 */
public interface OnOnlineItemClickListener {
    /**
     * position is the layout position at the moment of the click.
     */
    void onItemClick(BookDTO book, int position);
}
