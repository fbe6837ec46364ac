/*
 * Runs RestoreActivity end to end under Robolectric against archives that each test builds.
 * ArchiveActivity points the package file at that archive, launch starts the activity, and settle
 * pumps the main looper while the restore thread works. Permission prompts are answered through
 * answerPermissions, which replays the system's result intent; the all-files settings screen is
 * answered through receiveResult. The tests check where files land, which toast shows, what
 * SharedUtil stores, and whether the game starts with the screen finishing.
 */
package com.bz.simplesdk.restoretogame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RestoreActivityTest {

    /** RestoreActivity as the program runs it, reading the archive that the test made. */
    public static class ArchiveActivity extends RestoreActivity {
        /**
         * Static because Robolectric builds the activity itself; launch sets the field before each
         * build, and the value stays until it is replaced.
         */
        static File apk;

        @Override
        public String getPackageResourcePath() {
            // Every read of the package file by the activity reaches the test's archive instead of
            // the build's APK.
            return apk.getPath();
        }
    }

    /**
     * The class the activity hands over to; AppStartTest expects the same name.
     */
    private static final String GAME = "com.evviren.boom.hero.shooter.GameActivity";
    /**
     * The three media permissions, in the order the activity requests them on the default SDK;
     * answerPermissions gives all three the same result.
     */
    private static final String[] MEDIA = {Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private SharedUtil sharedUtil;

    @Before
    public void setUp() {
        // Gives Environment an external storage folder so that sdcard/ entries have somewhere to
        // land.
        ShadowEnvironment.addExternalDir("sdcard");
        app = RuntimeEnvironment.getApplication();
        // Reads the same stored values as the activity, so a test can preset the flag, the version
        // code and the start count, and read them back afterwards.
        sharedUtil = new SharedUtil(app);
        // As on a phone, all-files access follows the MANAGE_EXTERNAL_STORAGE grant.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
    }

    private Activity launch(String... names) throws Exception {
        // Writes game.apk into the shared temporary folder, so a second launch in one test
        // replaces the first archive.
        ArchiveActivity.apk = Archive.make(folder.getRoot(), names);
        // setup runs create, start and resume, and settle then waits for the outcome of the
        // restore.
        return settle(Robolectric.buildActivity(ArchiveActivity.class).setup().get());
    }

    /** Lets the restore thread end and the main looper run its delayed messages, until a toast or a start. */
    private Activity settle(Activity activity) throws Exception {
        // Each pass sleeps so the background restore thread can progress, then runs main-looper
        // messages due within 100 ms, stopping at a toast, a for-result start or five seconds.
        long end = System.currentTimeMillis() + 5000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        } while (ShadowToast.getTextOfLatestToast() == null && shadowOf(activity).peekNextStartedActivityForResult() == null
                && System.currentTimeMillis() < end);
        return activity;
    }

    private void answerPermissions(Activity activity, int result) throws Exception {
        // Takes the permission request that the activity started for a result and checks that it
        // is a permission request.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        // On a grant the shadow application must hold the permissions as well, because later
        // checks read them from there and not from the result intent.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(MEDIA);
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, MEDIA)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result, result, result});
        // Delivers the result for the same intent, so the activity receives it under the request
        // code it used.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        settle(activity);
    }

    private void assertGameStarted(Activity activity) {
        assertEquals(GAME, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Both must hold: the game activity was started and the restore screen is ending.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restoresEveryFolderThenStartsTheGame() throws Exception {
        // With all-files access granted in advance, the sdcard entry needs no trip to the settings
        // screen, and every folder restores in one launch.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // One entry per target folder; each file's content is its own entry path, so the checks
        // below show it landed in the right place.
        Activity activity = launch("internal/files/a.txt", "external_data/files/b.txt",
                "external_obb/c.obb", "sdcard/Game/d.txt");

        assertEquals("internal/files/a.txt", Archive.read(new File(app.getFilesDir(), "a.txt")));
        // The external data folder is found as the parent of the external cache folder, then
        // files/ under it.
        assertEquals("external_data/files/b.txt",
                Archive.read(new File(app.getExternalCacheDir().getParentFile(), "files/b.txt")));
        assertEquals("external_obb/c.obb", Archive.read(new File(app.getObbDir(), "c.obb")));
        assertEquals("sdcard/Game/d.txt",
                Archive.read(new File(Environment.getExternalStorageDirectory(), "Game/d.txt")));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog's title ends on d.txt, the last entry written to the archive.
        assertEquals("d.txt", shadowOf(progress).getTitle());
        assertEquals("游戏存档恢复成功 !!!", ShadowToast.getTextOfLatestToast());
        assertTrue(sharedUtil.getRestoreFlag());
        // After a full restore the flag is set and the stored version code is 1;
        // aHigherVersionCodeRestoresAgain compares against this value.
        assertEquals(Integer.valueOf(1), sharedUtil.getVersionCode());
        assertGameStarted(activity);
    }

    @Test
    public void aDeniedPermissionIsAskedAgainAndAllGrantedRestores() throws Exception {
        Activity activity = launch("internal/files/a.txt");
        // No permission is granted in advance, so the activity's first step is to request the
        // three media permissions under code 10086.
        assertEquals(10086, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(MEDIA, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // With the rationale flag set, a denial counts as one that can be asked again, so the
        // activity repeats the request instead of giving up.
        for (String permission : MEDIA) shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        // Nothing is written while the permissions are denied.
        assertFalse(new File(app.getFilesDir(), "a.txt").exists());
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals("internal/files/a.txt", Archive.read(new File(app.getFilesDir(), "a.txt")));
        assertGameStarted(activity);
    }

    @Test
    public void aDenialWithDontAskAgainShowsTheTipAndStartsTheGame() throws Exception {
        Activity activity = launch("internal/files/a.txt");
        // Without the rationale flag the denial counts as final, so the activity shows the tip
        // toast and goes on to the game without restoring.
        answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        // Extra looper time lets the hand-over that follows the toast run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("请授予存储管理权限才能正常玩游戏~", ShadowToast.getTextOfLatestToast());
        assertGameStarted(activity);
        assertFalse(new File(app.getFilesDir(), "a.txt").exists());
    }

    @Test
    public void beforeApi33TheStoragePairIsAsked() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // S_V2 comes before the media permissions existed, so setting SDK_INT by reflection sends
        // the activity down its older branch; finally restores the real value for the other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            Activity activity = launch("internal/files/a.txt");
            assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void allFilesAccessOpensTheSettingsUntilGranted() throws Exception {
        // The archive holds only an sdcard entry and MANAGE_EXTERNAL_STORAGE is not granted, so
        // the activity opens the all-files access settings under request code 10087.
        Activity activity = launch("sdcard/Game/d.txt");
        // Round 0 returns without a grant and must bring the settings back with the tip toast;
        // round 1 grants access and lets the restore run.
        for (int round = 0; round < 2; round++) {
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
            assertEquals(10087, settings.requestCode);
            if (round == 0) {
                shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
                assertEquals("请授予存储管理权限才能正常玩游戏~", ShadowToast.getTextOfLatestToast());
                // Cleared so that settle does not stop at once on the old toast after the grant.
                ShadowToast.reset();
            } else {
                shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
                shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
                settle(activity);
            }
        }
        assertEquals("sdcard/Game/d.txt",
                Archive.read(new File(Environment.getExternalStorageDirectory(), "Game/d.txt")));
        assertGameStarted(activity);
    }

    @Test
    public void alreadyRestoredOrTooFewLaunchesGoStraightToTheGame() throws Exception {
        // Flag set and stored version code equal to the current one, so no restore is done.
        sharedUtil.setRestoreFlag(true);
        sharedUtil.setVersionCode(1);
        assertGameStarted(launch("internal/files/a.txt"));

        sharedUtil.setRestoreFlag(false);
        // A start count of -1 also skips the restore; no toast and no written file confirm that
        // nothing ran.
        sharedUtil.setStartCount(-1);
        assertGameStarted(launch("internal/files/a.txt"));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(new File(app.getFilesDir(), "a.txt").exists());
    }

    @Test
    public void aHigherVersionCodeRestoresAgain() throws Exception {
        sharedUtil.setRestoreFlag(true);
        // A stored version of 0 is below the current one, so the archive restores again despite
        // the set flag, and the new code is stored.
        sharedUtil.setVersionCode(0);
        // The media permissions are granted in advance so the restore runs without a prompt.
        shadowOf(app).grantPermissions(MEDIA);
        Activity activity = launch("internal/files/a.txt");
        assertEquals("internal/files/a.txt", Archive.read(new File(app.getFilesDir(), "a.txt")));
        assertEquals(Integer.valueOf(1), sharedUtil.getVersionCode());
        assertGameStarted(activity);
    }

    @Test
    public void aFileThatCannotBeWrittenFailsAndStays() throws Exception {
        // A plain file stands where the archive needs a folder.
        assertTrue(new File(app.getFilesDir().getParentFile(), "blocked").createNewFile());
        shadowOf(app).grantPermissions(MEDIA);
        // This entry needs a folder named blocked beside files, but a plain file already holds
        // that name, so writing fails.
        Activity activity = launch("internal/blocked/a.txt");
        assertEquals("游戏存档恢复失败 !!!", ShadowToast.getTextOfLatestToast());
        // On failure the activity keeps its screen open, starts nothing and leaves the restore
        // flag unset.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertFalse(sharedUtil.getRestoreFlag());
    }
}
