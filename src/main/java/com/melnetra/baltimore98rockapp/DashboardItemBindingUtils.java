/*
 * Fills a dashboard tile by setting its title text and loading the shared tile drawable into its
 * image through Glide.
 */
package com.melnetra.baltimore98rockapp;

import android.databinding.ViewDataBinding;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.melnetra.baltimore98rockapp.databinding.DashboardItemBinding;

/**
 * Sets a tile's title and loads its image through Glide, no larger than the texture limits that
 * MaxTextureSizeLinearLayout recorded.
 */
public class DashboardItemBindingUtils implements ItemBindingUtils {
    public DashboardItemBindingUtils() {
    }

    @Override
    public void bind(ViewDataBinding binding, int position, String title) {
        DashboardItemBinding item = (DashboardItemBinding) binding;
        // The null checks let tile layouts leave out the title or the image.
        if (item.itemTitle != null) {
            item.itemTitle.setText(title);
        }
        if (item.itemImage != null) {
            DrawableRequestBuilder<Integer> request = Glide.with(item.itemImage.getContext()).load(R.drawable.dashboard_tile);
            // The image is resized to the recorded limits only when both are positive. A zero in
            // either leaves Glide's own sizing.
            if (TextureLimits.maxWidth > 0 && TextureLimits.maxHeight > 0) {
                request = request.override(TextureLimits.maxWidth, TextureLimits.maxHeight);
            }
            request.into(item.itemImage);
        }
    }
}
