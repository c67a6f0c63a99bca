package com.fenroria.mp3dangdutreggaeoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.fenroria.mp3dangdutreggaeoffline.databinding.DashboardItemBinding;

/**
 * The dashboard's tiles, one per title in activity_000_titles, each with the tile image at the
 * given aspect ratio; the position is the item id. Taps go to the host.
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    private final String[] titles;
    private final OnItemClickListener listener;
    private final ItemBindingUtils bindingUtils;
    private final int ratioWidth;
    private final int ratioHeight;

    /**
     * The width of a tile's image in pixels, set by the dashboard from its grid.
     */
    int imageWidth;

    /**
     * imageAspectRatio is "width:height", e.g. "3:1".
     */
    public <H extends OnItemClickListener & ItemBindingHost> DashboardAdapter(Context context, H host, String imageAspectRatio) {
        titles = context.getResources().getStringArray(R.array.activity_000_titles);
        listener = host;
        bindingUtils = host.getItemBindingUtils();
        String[] ratio = imageAspectRatio.split(":");
        ratioWidth = Integer.parseInt(ratio[0]);
        ratioHeight = Integer.parseInt(ratio[1]);
        setHasStableIds(true);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(DashboardItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false), listener);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        bindingUtils.bind(holder.binding, titles[position], R.drawable.dashboard_item_image, imageWidth * ratioHeight / ratioWidth);
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
