package com.melnetra.baltimore98rockapp;

/**
 * The app's declared view attributes, by the names the custom views read them with.
 */
public final class ViewAttributes {
    private ViewAttributes() {
    }

    public static final class Styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
