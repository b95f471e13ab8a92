package com.melnetra.baltimore98rockapp;

import android.content.Context;

/**
 * The app's label, which a share text names when no track is playing.
 */
public final class AppLabels {
    private AppLabels() {
    }

    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelId) {
        // labelRes is 0 when the label is a literal string; loadLabel covers that case.
        return labelId != 0 ? context.getString(labelId)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
