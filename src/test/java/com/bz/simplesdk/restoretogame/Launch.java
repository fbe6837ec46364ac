/*
 * Drives RestoreActivity through the Robolectric main looper for up to five seconds. Each new
 * permission request is granted as it appears, and the grant is replayed to the activity. At the
 * end it prints the toast and the next started activity. It asserts nothing; its output is meant
 * for a person to read.
 */
package com.bz.simplesdk.restoretogame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/**
 * The start: launches the app under Robolectric as a phone would, with the APK that the build
 * makes. It answers as a player: every runtime permission request is granted. It then prints the
 * latest toast and the activity started next. Run it with mvn -q test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        // Registers an external storage folder so that paths on shared storage resolve during the
        // run.
        ShadowEnvironment.addExternalDir("sdcard");
        Activity activity = Robolectric.buildActivity(RestoreActivity.class).setup().get();
        ShadowActivity screen = shadowOf(activity);
        ShadowActivity.PermissionsRequest answered = null;
        // A wall-clock cap, so a flow that never finishes still ends and prints what it reached.
        long end = System.currentTimeMillis() + 5000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
            // getLastRequestedPermission keeps returning the same request object, so the identity
            // comparison with the one already answered stops it from being granted twice.
            if (request != null && request != answered) {
                answered = request;
                // The shadow grant comes first, so permission checks made from inside the callback
                // see the permissions as held.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
            // The sleep gives the restore thread time to run, and the looper then drains messages
            // posted up to 100 ms ahead.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Intent next = screen.getNextStartedActivity();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("started: " + (next == null ? null : next.getComponent().getClassName()));
    }
}
