package com.melnetra.baltimore98rockapp;

import android.app.Activity;

/** The jobs of the player screen Audio119721, from its dashboard tile. */
public class Audio119721Test extends PlayerScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        // Only the screen differs; every test comes from PlayerScreenTestBase.
        return Audio119721.class;
    }
}
