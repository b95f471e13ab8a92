package com.melnetra.baltimore98rockapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * The jobs of the player screen Audio119889, from its dashboard tile. Unlike the other screens it
 * shows an asset's tags: so its bundled tone is given an artist tag for that test (Robolectric's
 * retriever knows no tags unless told), and shows the track's own title without one.
 */
public class Audio119889Test extends PlayerScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio119889.class;
    }

    private void tagTheAsset() throws IOException {
        // Keys a descriptor's data source by its offset alone. The key built here then matches the
        // one the screen's retriever builds when it opens the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor fd = app.getAssets().openFd("Audio119889/" + arrayEntry("files", "asset"));
        // Only the artist is registered, so the other tags stay unknown to the retriever.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
            fd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test tones");
        fd.close();
    }

    @After
    public void untagTheAsset() {
        // Restores the default descriptor transform so it does not carry over into later tests.
        DataSource.reset();
    }

    @Override
    @Test
    public void trackInfoOfAnAsset() {
        try {
            tagTheAsset();
        } catch (IOException e) {
            // Rethrown as AssertionError because the overridden method declares no checked
            // exception.
            throw new AssertionError(e);
        }
        super.trackInfoOfAnAsset();
        assertEquals("Test tones",
            ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void trackInfoOfAnUntaggedAsset() {
        // Runs the base check without tagging, so the dialog falls back to the track's own title.
        super.trackInfoOfAnAsset();
    }
}
