package com.lorlero.suara.srigala.ringthone;

/** Holder of the listener a status page fetch reports to. */
public class PageLoader {

    public interface LoaderListener {
        void onLoaded(ShoutcastInfo result);

        /** The page of {@code html} (the URI asked) could not be read; errorCode is negative. */
        void onLoadError(String html, int errorCode);
    }
}
