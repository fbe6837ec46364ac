/*
 * Tests RestoreUtil directly, without the activity. The static entry point restores from a context
 * whose package file is the test archive, and it does so only once. The start counter's increment
 * and decrement stop at the int limits rather than wrapping.
 */
package com.bz.simplesdk.restoretogame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RestoreUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void staticRestoreRestoresOnceWithAToast() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        final File apk = Archive.make(folder.getRoot(), "internal/files/a.txt");
        ContextWrapper context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageResourcePath() {
                return apk.getPath();
            }
        };
        // The internal/ prefix maps onto the parent of getFilesDir, so internal/files/a.txt lands
        // at files/a.txt.
        File restored = new File(context.getFilesDir(), "a.txt");

        RestoreUtil.staticRestore(context);
        assertEquals("internal/files/a.txt", Archive.read(restored));
        assertEquals("游戏存档恢复成功 !!!", ShadowToast.getTextOfLatestToast());

        // Deleting the file shows that the second call writes nothing; once a restore has
        // happened, staticRestore does nothing and shows no toast.
        assertTrue(restored.delete());
        ShadowToast.reset();
        RestoreUtil.staticRestore(context);
        assertFalse(restored.exists());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchCountStopsAtTheIntegerBounds() throws Exception {
        // The second constructor argument is null; the counter methods work without it.
        RestoreUtil restoreUtil = new RestoreUtil(RuntimeEnvironment.getApplication(), null);
        SharedUtil sharedUtil = new SharedUtil(RuntimeEnvironment.getApplication());
        sharedUtil.setStartCount(Integer.MAX_VALUE - 1);
        // Starting from MAX_VALUE - 1, two increments must stop at MAX_VALUE rather than wrap to
        // MIN_VALUE.
        restoreUtil.addStartCount();
        restoreUtil.addStartCount();
        assertEquals(Integer.valueOf(Integer.MAX_VALUE), sharedUtil.getStartCount());

        sharedUtil.setStartCount(Integer.MIN_VALUE + 1);
        // Likewise, two decrements from MIN_VALUE + 1 must stop at MIN_VALUE.
        restoreUtil.subStartCount();
        restoreUtil.subStartCount();
        assertEquals(Integer.valueOf(Integer.MIN_VALUE), sharedUtil.getStartCount());
    }
}
