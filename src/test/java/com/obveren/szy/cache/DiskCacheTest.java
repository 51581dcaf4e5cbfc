package com.obveren.szy.cache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class DiskCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void opensAnLruCacheInItsDirectory() throws Exception {
        File dir = new File(folder.getRoot(), "cache");

        new DiskCache(10 * 1024, dir.getPath(), 3);

        List<String> journal = Files.readAllLines(new File(dir, "journal").toPath(), StandardCharsets.UTF_8);
        assertEquals(Arrays.asList("libcore.io.DiskLruCache", "1", "3", "1"), journal.subList(0, 4));
    }

    @Test
    public void laterInitKeepsTheCacheTheAppOpened() {
        // HApplication.onCreate has already opened the app's cache through init.
        DiskCache.init("OTHER", 10 * 1024, folder.getRoot().getPath());

        assertFalse(new File(folder.getRoot(), "OTHER").exists());
    }
}
