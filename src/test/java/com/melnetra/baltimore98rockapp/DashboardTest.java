/*
 * Starts the Dashboard_000 activity under Robolectric and checks its tile grid. The checks cover
 * the tile count, the action bar title and a tile's text, and that tapping a tile starts the class
 * listed at the same position in the parallel title and class arrays. They also cover the grid's
 * span count under the default and a wide landscape configuration, and the transition names that a
 * tap gives a tile's views. ActivityUtils is checked on the side: resolving an activity by class
 * name and reading a layout attribute from its theme.
 */
package com.melnetra.baltimore98rockapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.melnetra.baltimore98rockapp.databinding.DashboardItemBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private static Dashboard_000 start() {
        // setup() runs the activity through create, start and resume and makes it visible, so the
        // recycler has laid-out children to query.
        return Robolectric.buildActivity(Dashboard_000.class).setup().get();
    }

    @Test
    public void showsOneTilePerScreenAndATapStartsIt() {
        Dashboard_000 dashboard = start();
        RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(12, recycler.getAdapter().getItemCount());
        assertEquals("Baltimore 98 Rock", dashboard.getSupportActionBar().getTitle().toString());
        // The titles and classes arrays run in parallel, so the tile at position 2 shows titles[2]
        // and launches classes[2].
        assertEquals(titles[2], ((TextView) recycler.getChildAt(2).findViewById(R.id.item_title)).getText().toString());

        recycler.getChildAt(2).performClick();
        assertEquals(classes[2], shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Default configuration is portrait.
     */
    @Test
    public void spansFollowTheLayoutSettings() {
        // 4 spans minimum in portrait, whatever the width.
        assertEquals(4, ((GridLayoutManager) ((RecyclerView) start().findViewById(R.id.recycler)).getLayoutManager()).getSpanCount());
    }

    /**
     * A 1000dp-wide landscape screen yields 5 spans.
     */
    @Test
    @Config(qualifiers = "w1000dp-h500dp-land")
    public void wideLandscapeScreensUpToFiveSpans() {
        assertEquals(5, ((GridLayoutManager) ((RecyclerView) start().findViewById(R.id.recycler)).getLayoutManager()).getSpanCount());
    }

    @Test
    public void tapWithTransitionsNamesTheTileAfterTheTargetsAppBar() {
        Dashboard_000 dashboard = start();
        // The dashboard's own theme resolves app_bar_layout to standard_app_bar_no_image.
        Context target = ActivityUtils.resolveActivity(dashboard, Dashboard_000.class.getName());
        assertEquals(R.layout.standard_app_bar_no_image, ActivityUtils.getAttributeResource(target, R.attr.app_bar_layout));
        // A class that the manifest does not declare resolves to the caller itself.
        assertSame(dashboard, ActivityUtils.resolveActivity(dashboard, "com.melnetra.baltimore98rockapp.Missing"));

        RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
        // Tapping tile 5 gives its title and root views transition names that end in the adapter
        // position, _5.
        recycler.getChildAt(5).performClick();
        DashboardItemBinding binding = (DashboardItemBinding) ((BindingViewHolder) recycler.findViewHolderForAdapterPosition(5)).binding;
        assertEquals("item_title_5", ViewCompat.getTransitionName(binding.itemTitle));
        assertEquals("item_root_5", ViewCompat.getTransitionName(binding.itemRoot));
    }
}
