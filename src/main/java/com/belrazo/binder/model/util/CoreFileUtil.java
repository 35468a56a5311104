package com.belrazo.binder.model.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * File helpers of the binder model.
 */
public class CoreFileUtil {

    private CoreFileUtil() {
    }

    /**
     * Copies a file into a directory (created if missing) and returns the copy. If the copy cannot
     * be made, the returned file does not exist; callers check {@link File#exists()}.
     */
    public static File copyFileToDirectory(String srcPath, String dirPath) {
        File src = new File(srcPath);
        File dir = new File(dirPath);
        File dest = new File(dir, src.getName());
        try {
            if (dest.getCanonicalPath().equals(src.getCanonicalPath())) {
                // Already in the directory.
                return src;
            }
            FileUtils.copyFile(src, dest);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dest;
    }
}
