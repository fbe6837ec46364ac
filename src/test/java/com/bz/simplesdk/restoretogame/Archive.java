/*
 * Builds a zip at dir/game.apk with one small entry per name, and reads a file back as UTF-8 text,
 * so a test can compare a restored file with the entry path it came from.
 */
package com.bz.simplesdk.restoretogame;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helper: writes an APK-like zip whose entries lie under assets/RestoreToGame/. */
final class Archive {

    private Archive() {
    }

    /** Each entry's content is its own name, so a test can tell where each file landed. */
    static File make(File dir, String... names) throws Exception {
        // The file name is always the same, so a second call in the same folder overwrites the
        // earlier archive.
        File apk = new File(dir, "game.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry("assets/RestoreToGame/" + name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return apk;
    }

    static String read(File file) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
