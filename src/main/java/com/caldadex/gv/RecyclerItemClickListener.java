/*
 * Callback contract for a tap on a list item, given its view and position.
 */
package com.caldadex.gv;

import android.view.View;

interface RecyclerItemClickListener {
    void onItemClick(View view, int position);
}
