/*
 * Receives the page-load result for one track of an Audio438137 activity. A successful result
 * goes, with the track, to Audio438137.showTrackInfo, while some failures keep the returned HTML
 * on the activity.
 */
package com.lorlero.suara.srigala.ringthone;

final class Audio438137ShoutcastInfoListener implements PageLoader.LoaderListener {
    final Audio438137 activity;
    final AudioItem item;
    
    Audio438137ShoutcastInfoListener(final Audio438137 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final ShoutcastInfo loadResult) {
        Audio438137.showTrackInfo(this.activity, this.item, loadResult);
    }
    
    @Override
    public final void onLoadError(final String lastBadHtml, final int errorCode) {
        // Only these two error codes store lastBadHtml; any other code leaves the field unchanged.
        if (errorCode == ShoutcastInfoTask.ERROR_MALFORMED || errorCode == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE) {
            this.activity.lastBadHtml = lastBadHtml;
        }
    }
}
