/*
 * Passes a loaded Shoutcast info result to Audio438136.showTrackInfo for the given item, and keeps
 * the raw HTML on the activity when the page was malformed or had no status page.
 */
package com.lorlero.suara.srigala.ringthone;

/**
 * Callback returning the result of loading the page needed to get the track info.
 */
final class Audio438136ShoutcastInfoListener implements PageLoader.LoaderListener {
  final Audio438136 activity;
  final AudioItem item;

  Audio438136ShoutcastInfoListener(Audio438136 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(ShoutcastInfo loadResult) {
    Audio438136.showTrackInfo(activity, item, loadResult);
  }
  
  @Override
  public final void onLoadError(String html, int terminationReason) {
    // Other termination reasons leave lastBadHtml unchanged.
    if (terminationReason == ShoutcastInfoTask.ERROR_MALFORMED || terminationReason == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE) {
      activity.lastBadHtml = html;
    }
  }
}
