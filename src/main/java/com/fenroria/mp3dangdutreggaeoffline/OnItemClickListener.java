package com.fenroria.mp3dangdutreggaeoffline;

import android.view.View;

/**
 * Told of a tap on a dashboard tile.
 */
public interface OnItemClickListener {

    /**
     * sharedElement is the tapped tile's view; vh holds its position, id and binding.
     */
    void onItemClick(View sharedElement, ItemViewHolder vh);
}
