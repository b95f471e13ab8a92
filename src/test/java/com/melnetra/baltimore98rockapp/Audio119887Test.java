package com.melnetra.baltimore98rockapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Test;

import java.time.Duration;

/** The jobs of the player screen Audio119887, from its dashboard tile. */
public class Audio119887Test extends PlayerScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio119887.class;
    }

    /** The elapsed time blinks while paused and stays shown while playing (the first commit had it inverted). */
    @Test
    public void theElapsedTimeBlinksOnlyWhilePaused() {
        play(rowTitle("file"));
        View time = activity.findViewById(R.id.time_current);
        // While playing, the time must stay visible for the full two seconds sampled.
        assertTrue(shownThroughout(time));
        click(R.id.pause);
        waitFor("paused", () -> audio().isPaused());
        assertFalse(shownThroughout(time));
    }

    /**
     * Four looks, 500 ms apart on the fake clock. Gives false at the first look where the view is
     * not VISIBLE.
     */
    private static boolean shownThroughout(View view) {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (view.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }
}
