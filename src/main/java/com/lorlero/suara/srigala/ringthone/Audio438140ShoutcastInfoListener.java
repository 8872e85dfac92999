/*
 * Passes a status page fetch for one track back to its screen: a result goes to showTrackInfo with
 * that track, while a malformed page or a missing status page stores the html in the screen's
 * lastBadHtml.
 */
package com.lorlero.suara.srigala.ringthone;

final class Audio438140ShoutcastInfoListener implements PageLoader.LoaderListener {
    final Audio438140 owner;

    final AudioItem item;

    Audio438140ShoutcastInfoListener(Audio438140 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo result) {
        Audio438140.showTrackInfo(this.owner, this.item, result);
    }

    @Override
    public final void onLoadError(String html, int errorCode) {
        // Any other error code is ignored.
        if ((errorCode == ShoutcastInfoTask.ERROR_MALFORMED) || (errorCode == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE))
            this.owner.lastBadHtml = html;
    }
}
