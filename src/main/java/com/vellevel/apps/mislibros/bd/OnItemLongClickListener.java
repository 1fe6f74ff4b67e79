/*
 * Callback for a long press, with tag and selection state, returning a boolean.
 */
package com.vellevel.apps.mislibros.bd;

import android.view.View;

public interface OnItemLongClickListener {
    boolean onItemLongClick(View view, int position, long id, String tag, boolean isSelected);
}
