/*
 * Opens a DiskLruCache in a given directory with a size limit, and provides a synchronized static
 * init that builds one shared instance from a name and a parent directory.
 */
package com.obveren.szy.cache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;

public class DiskCache {
    private static DiskCache instance;
    private int maxSize;
    private DiskLruCache cache;
    private String directory;
    private int appVersion;

    public DiskCache(int maxSize, String directory, int appVersion) {
        this.maxSize = maxSize;
        this.directory = directory;
        this.appVersion = appVersion;

        try {
            // Each entry holds one value; if opening throws IOException the trace is printed and
            // cache stays null.
            cache = DiskLruCache.open(new File(directory), appVersion, 1, maxSize);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the app's one disk cache in dir/name with appVersion 1; later calls keep the first one.
     */
    public static synchronized void init(String name, int maxSize, String dir) {
        if (instance == null) {
            instance = new DiskCache(maxSize, new File(dir, name).getPath(), 1);
        }
    }
}
