/*
 * Sets up a dashboard screen. onCreate gives the RecyclerView a grid whose column count comes from
 * getSpanCount(), adds equal spacing around every tile, installs the subclass's adapter and, when
 * enabled, loads an ad into the content ad layout. Subclasses supply the adapter and class names
 * and override the protected settings. With the defaults here, the grid has two columns in either
 * orientation and no spacing.
 */
package com.melnetra.baltimore98rockapp;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A grid of tiles, one per class name of getClassNamesArray(), laid out from the span and
 * decoration settings the subclass returns.
 */
public abstract class DashboardActivity extends AndromoActivity {

    protected abstract DashboardAdapter createAdapter();

    public abstract String[] getClassNamesArray(Context context);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A root dashboard has no parent screen, so the Up arrow is hidden. getSupportActionBar()
        // returns null when the activity has no action bar, hence the check.
        if (isRootDashboard() && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
        // The decoration size is in dp and is converted to pixels with the display density. For
        // example, 4 dp at density 2.0 gives 8 px.
        final int spacing = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
        recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The same offset goes on all four sides of every tile, so two neighbouring tiles
                // end up twice the spacing apart, for example 16 px for 8 px.
                outRect.set(spacing, spacing, spacing, spacing);
            }
        });
        recycler.setAdapter(createAdapter());
        if (getShowAdsOnDashboard()) {
            AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
    }

    /** Columns: as many of getLayoutMinSpanSize() dp as the width holds, kept within the span limits. */
    int getSpanCount() {
        Configuration config = getResources().getConfiguration();
        int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        // With a positive minimum tile width, the column count is the screen width in dp divided
        // by that width, truncated. For example, 360 dp / 150 gives 2. Otherwise the fixed
        // getLayoutColumns() count is used.
        int spans = getLayoutMinSpanSize() > 0 ? (int) (config.screenWidthDp / getLayoutMinSpanSize()) : getLayoutColumns();
        // The maximum is applied first and the minimum last, so getLayoutMinSpans() wins if it
        // exceeds the orientation's cap. For example, 5 spans with a cap of 3 and a minimum of 1
        // gives 3.
        return Math.max(getLayoutMinSpans(), Math.min(spans, maxSpans));
    }

    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    protected float getDecorationSize() {
        return 0F;
    }

    protected int getDecorationType() {
        return 0;
    }

    protected int getLayoutColumns() {
        return 2;
    }

    protected boolean getLayoutMatchNaturalSpanSize() {
        return false;
    }

    protected float getLayoutMaxSpanSize() {
        return 0F;
    }

    protected int getLayoutMaxSpansLandscape() {
        return 3;
    }

    protected int getLayoutMaxSpansPortrait() {
        return 2;
    }

    protected float getLayoutMinSpanSize() {
        return 0F;
    }

    protected int getLayoutMinSpans() {
        return 1;
    }

    protected int getLayoutStyle() {
        return 0;
    }

    protected boolean getShowAdsOnDashboard() {
        return false;
    }

    protected boolean isHiddenActivity() {
        return false;
    }

    protected boolean isRootDashboard() {
        return false;
    }

    protected boolean isShareActionEnabled() {
        return false;
    }
}
