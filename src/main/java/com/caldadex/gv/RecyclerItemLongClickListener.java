/*
 * Callback contract for a long press on a list item, given its view and position.
 */
package com.caldadex.gv;

import android.view.View;

interface RecyclerItemLongClickListener {
    void onItemLongClick(View view, int position);
}
