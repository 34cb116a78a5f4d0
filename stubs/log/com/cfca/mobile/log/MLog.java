package com.cfca.mobile.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the maker's native log library, which can't be had: it only creates the log file.
 */
public final class MLog {

    private MLog() {
    }

    /**
     * Creates the log file at path, and starts it afresh when it is already larger than maxSize.
     */
    public static void init(String path, int maxSize) {
        File file = new File(path);
        try {
            if (!file.exists() || file.length() > maxSize) {
                new FileOutputStream(file).close();
            }
        } catch (IOException e) {
            // Logging is best effort: the library runs on without its log.
        }
    }
}
