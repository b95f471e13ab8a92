package com.melnetra.baltimore98rockapp;

import android.app.Activity;

/** The jobs of the player screen Audio119715, from its dashboard tile. */
public class Audio119715Test extends PlayerScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        // Only the screen differs; every test comes from PlayerScreenTestBase.
        return Audio119715.class;
    }
}
