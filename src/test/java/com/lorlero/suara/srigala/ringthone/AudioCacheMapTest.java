/*
 * Robolectric unit tests of AudioCacheMap: a capacity limit that evicts and deletes files, merging
 * one map into another, and cache paths that cannot leave the cache directory whatever the URI
 * holds.
 */
package com.lorlero.suara.srigala.ringthone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void evictionPastItsSizeDeletesTheEvictedFile() throws Exception {
        List<String> removed = new ArrayList<>();
        // Capacity 2; the listener records "uri success" for each removal, so the test can check
        // which entry went and how.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> removed.add(uri + " " + success));
        new File(map.getDirectory()).mkdirs();
        List<File> files = new ArrayList<>();
        // A third downloaded entry goes into a map that holds two. The first one added must be
        // evicted, its file deleted, and the listener called once with success true.
        for (String uri : new String[] {"http://h/a.mp3", "http://h/b.mp3", "http://h/c.mp3"}) {
            File file = new File(map.generatePath(uri));
            file.createNewFile();
            files.add(file);
            map.setPath(uri, file.getPath());
            map.setFlag(uri, true);
        }

        assertFalse(map.contains("http://h/a.mp3"));
        assertFalse(files.get(0).exists());
        assertEquals(List.of("http://h/a.mp3 true"), removed);
        assertTrue(map.contains("http://h/b.mp3") && files.get(1).exists());
        assertTrue(map.contains("http://h/c.mp3") && files.get(2).exists());
    }

    @Test
    public void mergeFromAddsWhatItLacksAndKeepsDownloads() {
        // No listener is given, as nothing here is evicted.
        AudioCacheMap ours = new AudioCacheMap(10, null);
        ours.setStatus("a", CacheItem.CacheState.QUEUED);
        ours.setPath("b", "/ours/b");
        ours.setFlag("b", true);
        AudioCacheMap theirs = new AudioCacheMap(10, null);
        theirs.setPath("a", "/theirs/a");
        theirs.setFlag("a", true);
        theirs.setPath("b", "/theirs/b");
        theirs.setStatus("c", CacheItem.CacheState.QUEUED);

        // Expected: a gets theirs' path and downloaded flag, which ours lacked; b keeps ours'
        // path; c, absent from ours, arrives with its QUEUED status.
        ours.mergeFrom(theirs);

        assertTrue(ours.isDownloaded("a"));
        assertEquals("/theirs/a", ours.getPath("a"));
        assertEquals("/ours/b", ours.getPath("b"));
        assertEquals(CacheItem.CacheState.QUEUED, ours.getStatus("c"));
    }

    @Test
    public void generatedPathsStayInTheDirectory() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        File directory = new File(map.getDirectory()).getCanonicalFile();
        // The cases are dot segments, percent-encoded dots and slashes, an empty last segment, and
        // a space with a query string. Each must resolve, after canonicalising, to a direct child
        // of the directory.
        for (String uri : new String[] {"http://h/x/../../evil.mp3", "http://h/%2E%2E", "http://h/..%2F..%2Fetc",
                "http://h/", "http://h/a b.mp3?c=d"}) {
            // The URI is the assertion message, so a failure names its case.
            assertEquals(uri, directory, new File(map.generatePath(uri)).getCanonicalFile().getParentFile());
        }
    }
}
