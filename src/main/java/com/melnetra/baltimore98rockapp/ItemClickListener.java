package com.melnetra.baltimore98rockapp;

import android.view.View;

/**
 * Told by DashboardAdapter when a tile is tapped.
 */
public interface ItemClickListener {
    /**
     * view is the tapped tile's root; holder gives its position.
     */
    void onItemClick(View view, BindingViewHolder holder);
}
