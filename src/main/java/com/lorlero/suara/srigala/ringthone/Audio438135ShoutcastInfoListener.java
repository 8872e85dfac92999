/*
 * Receives the result of a Shoutcast info page load for one audio item. On success it passes the
 * info to Audio438135.showTrackInfo. On a malformed page or a missing status page it keeps the
 * returned text in the activity's lastBadHtml; other error codes are ignored.
 */
package com.lorlero.suara.srigala.ringthone;

final class Audio438135ShoutcastInfoListener implements PageLoader.LoaderListener {
    final Audio438135 activity;
    final AudioItem audioItem;

    Audio438135ShoutcastInfoListener(Audio438135 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(final ShoutcastInfo loadResult) {
        Audio438135.showTrackInfo(activity, audioItem, loadResult);
    }

    @Override
    public final void onLoadError(String result, int errorCode) {
        if (errorCode == ShoutcastInfoTask.ERROR_MALFORMED || errorCode == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE) {
            activity.lastBadHtml = result;
        }
    }
}
