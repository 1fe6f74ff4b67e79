package com.vellevel.apps.mislibros.bookproviders;

import android.view.MenuItem;

/**
 * Menu callback of an online result card. It receives the card's book, not an id.
 */
public interface OnOnlineMenuItemClickListener {

    /**
     * Return true when the menu click is handled for the book of that card.
     */
    boolean onMenuItemClick(MenuItem item, BookDTO book);
}
