package org.un.mobile.news.util;

import java.io.File;

public class FileUtils {

    /**
     * Deletes everything the directory holds, sub-directories included; the directory itself
     * stays.
     */
    public static void emptyDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) emptyDirectory(file);
            file.delete();
        }
    }
}
