// Stand-in for the engine's file helpers. Only what the module uses is here.
package com.uzmap.pkg.uzcore;

import java.io.File;

public class UZCoreUtil {

    /** The bytes of a file, or of every file in a folder tree. */
    public static long computeDirOrFileSize(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += computeDirOrFileSize(child);
        }
        return size;
    }

    /** Deletes a file, or a folder with all it holds. */
    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
