/*
 * Checks the default launch under Robolectric: with the build's own APK, RestoreActivity starts
 * the game activity and then finishes itself.
 */
package com.bz.simplesdk.restoretogame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void withNoArchiveInTheApkTheGameStarts() {
        Activity activity = Robolectric.buildActivity(RestoreActivity.class).setup().get();
        // Runs main-looper messages due within 100 ms, so a delayed hand-over has fired before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("com.evviren.boom.hero.shooter.GameActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
