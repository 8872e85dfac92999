/*
 * Passes a loaded Shoutcast result with its track to Audio438143.showTrackInfo; on a malformed or
 * missing status page it keeps the raw HTML in the activity's lastBadHtml, and other errors are
 * dropped.
 */
package com.lorlero.suara.srigala.ringthone;

final class Audio438143ShoutcastInfoListener implements PageLoader.LoaderListener {
	final Audio438143 outer;
	final AudioItem item;

	Audio438143ShoutcastInfoListener(Audio438143 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo result) {
		Audio438143.showTrackInfo(outer, item, result);
	}

	@Override
	public final void onLoadError(String html, int errorCode) {
		// Only these codes mark the page as bad
		if((errorCode == ShoutcastInfoTask.ERROR_MALFORMED) || (errorCode == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE)) {
			outer.lastBadHtml = html;
		}
	}
}
