/*
 * Callback for a menu item chosen for a record with _id.
 */
package com.vellevel.apps.mislibros.bd;

import android.view.MenuItem;

public interface OnMenuItemClickListener {

    boolean onMenuItemClick(MenuItem item, long _id);
}
