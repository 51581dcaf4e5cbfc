package com.obveren.szy.cache;

import com.obveren.szy.support.cache.LruDiskCache;

import java.io.File;
import java.io.IOException;

public class DiskCache {
    private int maxSize;
    private LruDiskCache cache;
    private String directory;
    private int appVersion;

    public DiskCache(int maxSize, String directory, int appVersion) {
        this.maxSize = maxSize;
        this.directory = directory;
        this.appVersion = appVersion;

        try {
            // if opening fails the exception is only printed and cache stays null for the life of
            // this object
            cache = LruDiskCache.open(new File(directory), appVersion, 1, maxSize);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
