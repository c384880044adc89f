/*
 * Copies each file's bytes into its own entry of a new zip at targetPath, which overwrites any
 * existing file there. Success or failure is reported as a boolean instead of thrown.
 */
package app.browser.common.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import timber.log.Timber;

/** Writes files into a zip archive. */
public final class ZipUtils {
    private ZipUtils() {
    }

    /** Zips the files (each under its own name; a repeated name gets a number) into targetPath. False on any
     * error or when a file is missing. */
    public static boolean zip(String targetPath, List<File> files) {
        if (targetPath == null || files == null) {
            return false;
        }
        Set<String> names = new HashSet<>();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(targetPath))) {
            byte[] buffer = new byte[8192];
            for (File file : files) {
                String name = file.getName();
                // names holds the entry names already used, and add returns false on a clash.
                // Example: three files named a.txt become a.txt, 1_a.txt and 2_a.txt.
                for (int n = 1; !names.add(name); n++) {
                    name = n + "_" + file.getName();
                }
                out.putNextEntry(new ZipEntry(name));
                // A missing file throws FileNotFoundException, an IOException, so the whole call
                // logs it and returns false; nothing deletes the archive written so far.
                try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                    int read;
                    // read returns -1 at end of stream and never 0 with a non-empty buffer, so the
                    // loop ends only at the end of the file.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
                out.closeEntry();
            }
            return true;
        } catch (IOException e) {
            Timber.e(e);
            return false;
        }
    }
}
