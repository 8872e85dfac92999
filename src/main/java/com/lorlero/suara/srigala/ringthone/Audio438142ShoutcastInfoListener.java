/*
 * Receives the result of a page load for one audio item: on success it shows the track info on the
 * host, and on a malformed page or missing status page it keeps the raw HTML on the host.
 */
package com.lorlero.suara.srigala.ringthone;

final class Audio438142ShoutcastInfoListener implements PageLoader.LoaderListener {

	final Audio438142 host;
	final AudioItem item;

	Audio438142ShoutcastInfoListener(Audio438142 activity, AudioItem item) {
		host = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) {
		Audio438142.showTrackInfo(host, item, info);
	}

	@Override
	public final void onLoadError(String html, int errorType) {
		if (errorType == ShoutcastInfoTask.ERROR_MALFORMED || errorType == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE)
			host.lastBadHtml = html;
	}
}
