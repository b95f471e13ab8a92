package com.melnetra.baltimore98rockapp;

import android.app.Activity;

import org.junit.Test;

/**
 * The jobs of the player screen Audio119889, from its dashboard tile. Its track info takes an
 * asset's title from the tags: without one it shows the track's own title.
 */
public class Audio119889Test extends PlayerScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio119889.class;
    }

    @Test
    public void trackInfoOfAnUntaggedAsset() {
        assetTrackInfo();
    }
}
