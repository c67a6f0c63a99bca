/*
 * Gives each dashboard tile its title and its image, sized to the height the adapter works out
 * from the tile width and aspect ratio.
 */
package com.fenroria.mp3dangdutreggaeoffline;

import android.databinding.ViewDataBinding;

import com.bumptech.glide.Glide;
import com.fenroria.mp3dangdutreggaeoffline.databinding.DashboardItemBinding;

/**
 * Fills a DashboardItemBinding: the title as text, the image loaded by Glide.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {

    @Override
    public void bind(ViewDataBinding binding, String title, int imageResId, int imageHeight) {
        // Throws ClassCastException for any other binding.
        DashboardItemBinding item = (DashboardItemBinding) binding;
        item.itemTitle.setText(title);
        // Set before loading, so Glide sizes the image to this height; a 900-pixel width at "3:1"
        // gives 300.
        item.itemImage.getLayoutParams().height = imageHeight;
        Glide.with(item.itemImage.getContext()).load(imageResId).into(item.itemImage);
    }
}
