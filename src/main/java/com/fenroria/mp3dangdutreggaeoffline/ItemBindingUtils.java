package com.fenroria.mp3dangdutreggaeoffline;

import android.databinding.ViewDataBinding;

/**
 * Fills a dashboard tile's views from its data.
 */
public interface ItemBindingUtils {

    /**
     * Shows the title and the image in the tile's binding; imageHeight is the image's height in
     * pixels.
     */
    void bind(ViewDataBinding binding, String title, int imageResId, int imageHeight);
}
