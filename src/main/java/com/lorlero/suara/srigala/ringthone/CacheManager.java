package com.lorlero.suara.srigala.ringthone;

/** Something that keeps the audio cache (AudioCacheService). */
public interface CacheManager {

    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState status);
    }
}
