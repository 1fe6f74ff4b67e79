/*
 * Callback for a click on a list item, with its view, position and id.
 */
package com.vellevel.apps.mislibros.bd;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position, long id);
}
