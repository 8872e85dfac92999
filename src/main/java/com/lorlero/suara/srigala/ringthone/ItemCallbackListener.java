/*
 * Receives the outcome of a page load for one item: a loaded ShoutcastInfo goes to
 * Audio438139.showTrackInfo, a malformed or missing status page stores the error text in the
 * activity's lastFailedHtml, and other errors are ignored.
 */
package com.lorlero.suara.srigala.ringthone;

final class ItemCallbackListener implements PageLoader.LoaderListener {
	final Audio438139 owner;
	final AudioItem item;

	ItemCallbackListener(Audio438139 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onLoadError(String error, int status) {
		if (status == ShoutcastInfoTask.ERROR_MALFORMED
				|| status == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE) {
			owner.lastFailedHtml = error;
		}
	}

	@Override
	public final void onLoaded(ShoutcastInfo result) {
		Audio438139.showTrackInfo(owner, item, result);
	}

}
