/*
 * Extracts a zip archive bundled in the app's assets into a directory, streaming every entry
 * through one shared 8 KB buffer. A directory entry is created when it appears, and each file's
 * parent is created before the file is opened, so entries may arrive in any order.
 */
package org.norvanex.lib;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
    /**
     * Extracts the zip held in the app's assets at assetPath into destDir.
     */
    public static void unzipFromAssets(Context context, String assetPath, String destDir) throws IOException {
        try (InputStream in = context.getAssets().open(assetPath);
             ZipInputStream zip = new ZipInputStream(in)) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // The entry name is joined to destDir exactly as it is stored in the archive.
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    int read;
                    // read returns -1 at the end of the current entry, not the whole archive;
                    // getNextEntry then moves on to the next one.
                    while ((read = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
    }
}
