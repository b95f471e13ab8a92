package com.melnetra.baltimore98rockapp;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes: the toolbar theme's colours give the player controls' active and
 * inactive colours.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points to, or 0. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final resource. Gives 0 when the
        // theme lacks the attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context resolveTheme(Context context, int styleRes) {
        // Lays styleRes over the context's theme. The colour getters below can then read the
        // toolbar theme's values.
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The theme's primary text colour, used for active controls. */
    public static int getPrimaryColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the primary one at half alpha, for inactive controls. */
    public static int getSecondaryColor(Context themed, int primary) {
        TypedValue value = new TypedValue();
        // Checked first, so a theme without the attribute falls back to half alpha instead of
        // resolveColor's black.
        if (themed.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)) {
            return resolveColor(themed, android.R.attr.textColorSecondary);
        }
        // Example: opaque white 0xFFFFFFFF has alpha 255, and 255 / 2 = 127, giving 0x7FFFFFFF.
        return Color.argb(Color.alpha(primary) / 2, Color.red(primary), Color.green(primary), Color.blue(primary));
    }

    /** The colour an attribute of the context's theme gives (a plain colour or a colour list). */
    public static int resolveColor(Context context, int attr) {
        android.content.res.TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // Black when the attribute is unset. For a colour state list, getColor gives its
            // default colour.
            return a.getColor(0, Color.BLACK);
        } finally {
            // Recycled in finally, so the array goes back to the pool even when getColor throws.
            a.recycle();
        }
    }
}
