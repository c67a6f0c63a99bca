package com.fenroria.mp3dangdutreggaeoffline;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holds a dashboard tile and its binding, and hands a tap on it to the listener.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public final ViewDataBinding binding;
    private final OnItemClickListener listener;

    public ItemViewHolder(ViewDataBinding binding, OnItemClickListener listener) {
        super(binding.getRoot());
        this.binding = binding;
        this.listener = listener;
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        ItemClickState.clickHandled = true;
        ItemClickState.clickCount++;
        listener.onItemClick(view, this);
    }
}
