package com.melnetra.baltimore98rockapp;

/**
 * The largest bitmap the GPU draws, as MaxTextureSizeLinearLayout recorded it; 0 while unknown.
 */
public final class TextureLimits {
    /**
     * Plain static fields, written by the layout and read anywhere. Both stay 0 until a size is
     * recorded, so readers must handle 0.
     */
    public static int maxWidth;
    public static int maxHeight;

    private TextureLimits() {
    }
}
