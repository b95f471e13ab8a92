package com.melnetra.baltimore98rockapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of the player screen Audio256291, from its dashboard tile. */
public class Audio256291Test extends PlayerScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio256291.class;
    }

    /** The elapsed time stays shown while playing and blinks while paused, also when reopened. */
    @Test
    public void elapsedTimeBlinksOnlyWhilePaused() {
        play(rowTitle("file"));
        // All four samples must show the time, as playing must not blink.
        assertEquals(Arrays.asList(true, true, true, true), elapsedTimeShown());
        click(R.id.pause);
        waitFor("paused", () -> audio().isPaused());
        assertTrue(elapsedTimeShown().contains(false));
        reopen();
        // The reopened screen has to blink again while still paused.
        assertTrue(elapsedTimeShown().contains(false));
    }

    /** Whether the elapsed time shows, looked at four times 0.3 s apart. */
    private List<Boolean> elapsedTimeShown() {
        List<Boolean> shown = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // 300 ms steps, so the four samples span 1.2 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            shown.add(activity.findViewById(R.id.time_current).getVisibility() == View.VISIBLE);
        }
        return shown;
    }
}
