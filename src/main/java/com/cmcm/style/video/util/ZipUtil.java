/*
 * Writes the given files into one new zip archive, each as an entry named by its bare file name.
 * Returns true only if every step finished without an IOException.
 */
package com.cmcm.style.video.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    public static boolean zipFiles(File[] inputFiles, File outputFile) {
    	boolean ok = false;
        try {
            int length = 1024;
            byte buffer[] = new byte[length];
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outputFile))) {
                for (int i = 0; i < inputFiles.length; i++) {
                    File file = inputFiles[i];
                    // Missing files are skipped silently, so the archive may hold fewer entries
                    // than there are inputs.
                    if (!file.exists()) {
                        continue;
                    }
                    try (FileInputStream fis = new FileInputStream(file)) {
                        // Two inputs sharing a name raise a ZipException, which is an IOException,
                        // so the method returns false.
                        ZipEntry zEntry = new ZipEntry(file.getName());
                        zos.putNextEntry(zEntry);

                        int read;
                        while ((read = fis.read(buffer, 0, length)) > 0) {
                            zos.write(buffer, 0, read);
                        }
                    }
                }
                zos.flush();
            }
            
            // Set only after the stream closes, so an error while finishing the archive also gives
            // false.
            ok = true;
        } catch (FileNotFoundException e) {
            // suppress exception
        } catch (IOException e) {
            // suppress exception
        }
        return ok;
    }
}
