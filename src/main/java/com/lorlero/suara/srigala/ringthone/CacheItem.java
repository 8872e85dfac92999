package com.lorlero.suara.srigala.ringthone;

/** One entry of the audio cache index: the state of a uri and the file it is cached in. */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    CacheState state = CacheState.NONE;
    String path = "";
    String fileName = "";
    boolean isCached;
    int size;

    static CacheItem empty() {
        return new CacheItem();
    }
}
