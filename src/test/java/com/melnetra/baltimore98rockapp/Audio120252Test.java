package com.melnetra.baltimore98rockapp;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

import java.io.File;

/** The jobs of the player screen Audio120252, from its dashboard tile. */
public class Audio120252Test extends PlayerScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio120252.class;
    }

    /** The screen's cache check on opening: a download whose file is gone is offered again. */
    @Test
    public void aDownloadWhoseFileIsGoneIsOfferedAgain() {
        String url = arrayEntry("files", "file");
        contextItem(rowTitle("file"), R.string.audio_context_menu_download);
        waitFor("downloaded", () -> AudioCacheService.getCacheMap("audio_cache.dat").getItem(url).cached);
        assertTrue(new File(AudioCacheService.getCacheMap("audio_cache.dat").getItem(url).path).delete());
        reopen();
        waitFor("download offered again", () -> contextEntries(rowTitle("file"))
            .contains(app.getString(R.string.audio_context_menu_download)));
    }
}
