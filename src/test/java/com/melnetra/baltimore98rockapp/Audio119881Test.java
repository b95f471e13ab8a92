package com.melnetra.baltimore98rockapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Test;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** The jobs of the player screen Audio119881, from its dashboard tile. */
public class Audio119881Test extends PlayerScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio119881.class;
    }

    /** The elapsed time blinks while paused (also on a reopened screen) and stays shown while playing. */
    @Test
    public void elapsedTimeBlinksOnlyWhilePaused() {
        play(rowTitle("file"));
        assertFalse(timeBlinks());
        click(R.id.pause);
        waitFor("paused", () -> audio().isPaused());
        assertTrue(timeBlinks());
        // The reopened screen has to pick up the paused state and keep blinking.
        reopen();
        assertTrue(timeBlinks());
        click(R.id.play);
        waitFor("playing", () -> audio().isPlaying());
        assertFalse(timeBlinks());
    }

    /**
     * Any change of visibility across the four samples counts as blinking. An always-visible or
     * always-hidden view gives false.
     */
    private boolean timeBlinks() {
        View time = activity.findViewById(R.id.time_current);
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            // idleFor advances the looper's fake clock, so the blink timers fire without real
            // waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(time.getVisibility());
        }
        return seen.size() > 1;
    }
}
