/*
 * Shows one dashboard tile per entry of the host's class-name array. Each new holder inflates the
 * tile layout with the configured image aspect ratio. Binding delegates to the host's
 * ItemBindingUtils with the tile's title and forwards taps to the listener. The host must be both
 * a DashboardActivity and an ItemBindingProvider, or the casts throw ClassCastException.
 */
package com.melnetra.baltimore98rockapp;

import android.app.Activity;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnetra.baltimore98rockapp.databinding.DashboardItemBinding;

/**
 * One tile per class name of the host dashboard, titled from R.array.activity_000_titles; the host
 * is also the ItemBindingProvider that fills the tiles.
 */
public class DashboardAdapter extends RecyclerView.Adapter<BindingViewHolder> {
    private final Activity host;
    private final ItemClickListener listener;
    private final String dimensionRatio;
    private final String[] classNames;
    private final String[] titles;

    public DashboardAdapter(Activity host, ItemClickListener listener, String dimensionRatio) {
        this.host = host;
        this.listener = listener;
        this.dimensionRatio = dimensionRatio;
        // The titles array is indexed by the same position, so it needs at least as many entries
        // as classNames.
        this.classNames = ((DashboardActivity) host).getClassNamesArray(host);
        this.titles = host.getResources().getStringArray(R.array.activity_000_titles);
        // Positions never move, so getItemId can return the position itself as the stable id.
        setHasStableIds(true);
    }

    @Override
    public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DashboardItemBinding binding = DashboardItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        ((ConstraintLayout.LayoutParams) binding.itemImage.getLayoutParams()).dimensionRatio = dimensionRatio;
        return new BindingViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(final BindingViewHolder holder, int position) {
        ((ItemBindingProvider<?>) host).getItemBindingUtils().bind(holder.binding, position, titles[position]);
        // A new listener is set on each bind, so a recycled view reports the holder it is
        // currently bound to.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, holder);
            }
        });
    }

    @Override
    public int getItemCount() {
        return classNames.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
