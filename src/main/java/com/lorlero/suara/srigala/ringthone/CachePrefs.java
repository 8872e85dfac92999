package com.lorlero.suara.srigala.ringthone;

/** The app's cache settings: caching is allowed and enabled, and queued items are downloaded automatically. */
final class CachePrefs {

    static boolean isCacheEnabled() {
        return true;
    }

    static boolean isAutoDownloadEnabled() {
        return true;
    }

    static boolean isAllowed() {
        return true;
    }
}
