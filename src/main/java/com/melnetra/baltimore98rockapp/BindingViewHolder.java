/*
 * Wraps a data binding in a RecyclerView holder whose item view is the binding's root, so adapters
 * can rebind it.
 */
package com.melnetra.baltimore98rockapp;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/**
 * Holds a dashboard item's binding.
 */
public class BindingViewHolder extends RecyclerView.ViewHolder {
    public final ViewDataBinding binding;

    public BindingViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
