/*
 * Tests CommonUtil's archive queries and PermissionsUtil's virtual-environment check against
 * contexts whose paths are overridden. A ContextWrapper over the Robolectric application replaces
 * only the package resource path or only the files folder. Each check then reads the test's
 * archive or folder, while everything else comes from the real application.
 */
package com.bz.simplesdk.restoretogame;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Wraps the application so that CommonUtil reads apkPath as its own package file; the path
     * does not have to exist.
     */
    private CommonUtil commonUtilOn(final String apkPath) {
        return new CommonUtil(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageResourcePath() {
                return apkPath;
            }
        });
    }

    @Test
    public void eachQueryAnswersForItsOwnFolder() throws Exception {
        // Entries go under bin, internal and sdcard, while the external folders get none, so the
        // two external queries must answer false.
        File apk = Archive.make(folder.getRoot(), "bin/background.png", "internal/files/a.txt", "sdcard/Game/b.txt");
        CommonUtil commonUtil = commonUtilOn(apk.getPath());
        assertTrue(commonUtil.hasUserArchive());
        assertTrue(commonUtil.hasInternalArchive());
        assertTrue(commonUtil.hasSdCardArchive());
        assertFalse(commonUtil.hasExternalDataArchive());
        assertFalse(commonUtil.hasExternalObbArchive());

        // The second archive holds only the external folders, so internal and sdcard, which were
        // true before, must now answer false; each query reads its own prefix.
        apk = Archive.make(folder.newFolder(), "external_data/files/c.txt", "external_obb/d.obb");
        commonUtil = commonUtilOn(apk.getPath());
        assertTrue(commonUtil.hasExternalDataArchive());
        assertTrue(commonUtil.hasExternalObbArchive());
        assertFalse(commonUtil.hasInternalArchive());
        assertFalse(commonUtil.hasSdCardArchive());
    }

    @Test
    public void anUnreadableApkHoldsNoArchive() {
        // A path with no file behind it must give false rather than throw.
        assertFalse(commonUtilOn(new File(folder.getRoot(), "missing.apk").getPath()).hasUserArchive());
    }

    @Test
    public void aFilesFolderUnderAListedPackageIsAVirtualEnvironment() {
        // This folder is never created, so the check has to pass on the path alone.
        final File virtualFiles = new File(folder.getRoot(), "data/com.upgadata.up7723/files");
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                // Only the application context's files folder is replaced, so the check must read
                // that folder through getApplicationContext.
                return new ContextWrapper(RuntimeEnvironment.getApplication()) {
                    @Override
                    public File getFilesDir() {
                        return virtualFiles;
                    }
                };
            }
        };
        assertTrue(new PermissionsUtil(context).isVirtualEnvironment());
        // The plain Robolectric application's files folder lies under no listed package, so the
        // check must answer false.
        assertFalse(new PermissionsUtil(RuntimeEnvironment.getApplication()).isVirtualEnvironment());
    }
}
