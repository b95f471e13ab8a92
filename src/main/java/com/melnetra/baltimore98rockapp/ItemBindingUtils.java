package com.melnetra.baltimore98rockapp;

import android.databinding.ViewDataBinding;

/**
 * Fills one dashboard item's binding.
 */
public interface ItemBindingUtils {
    /**
     * title comes from the dashboard's titles array at the same position.
     */
    void bind(ViewDataBinding binding, int position, String title);
}
