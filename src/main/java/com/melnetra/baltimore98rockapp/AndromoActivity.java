package com.melnetra.baltimore98rockapp;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: sets the content through the setContentView() hook, then the toolbar and
 * Up navigation, and tells the screen when its toolbar colours are known and when ads may load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    protected boolean transitionsEnabled;
    protected Toolbar toolbar;

    /**
     * Tells whether the app runs with a theme style, as the screens ask before they offer Up.
     */
    public static class NavigationHelper {
        static final String THEME_STYLE = "material";

        public NavigationHelper() {
        }

        /**
         * Only the style decides; the activity is not consulted.
         */
        public boolean isReachable(android.app.Activity activity, String themeStyle) {
            return THEME_STYLE.equals(themeStyle);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity transitions need API 21.
        transitionsEnabled = Build.VERSION.SDK_INT >= 21;
        // Content comes first: the toolbar lookup below needs the inflated layout.
        setContentView();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without R.id.toolbar, or a screen that turns it off, gets no support action bar
        // and no Up arrow.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This base computes no swatch, so -1 is passed for both colours; subclasses only get the
        // hook.
        onToolbarSwatchReady(-1, -1);
        onDelayedAdLoad();
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    /**
     * Returns true so the menu is shown; nothing is inflated here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return true;
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String[] parents = getParentClassNamesArray();
        // Home goes to the dashboard only for a screen listed among its own parents; other screens
        // get the default Up handling.
        if (item.getItemId() == android.R.id.home && parents != null
                && Arrays.asList(parents).contains(getClass().getName())) {
            startActivity(Dashboard_000.createIntent(this));
            // Finished so Back does not return to this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public String[] getParentClassNamesArray() {
        return null;
    }
}
