package com.melnetra.baltimore98rockapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Looks up an activity's theme and the resources its attributes name.
 */
public final class ActivityUtils {
    private ActivityUtils() {
    }

    /** A context themed as the named activity of this app, or the context itself if there is none. */
    public static Context resolveActivity(Context context, String className) {
        try {
            int theme = context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
            return new ContextThemeWrapper(context, theme);
        } catch (PackageManager.NameNotFoundException e) {
            // A class name the manifest does not list falls back to the caller's own context and
            // theme.
            return context;
        }
    }

    /** The resource that the theme attribute names, or 0 if the theme has none. */
    public static int getAttributeResource(Context themed, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows an attribute that names another attribute until a resource id
        // is reached.
        return themed.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }
}
