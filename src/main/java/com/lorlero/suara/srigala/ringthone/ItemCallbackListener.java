package com.lorlero.suara.srigala.ringthone;

final class ItemCallbackListener implements PageLoader.LoaderListener {
	final Audio438139 owner;
	final AudioItem item;

	ItemCallbackListener(Audio438139 track, AudioItem item2) {
		this.owner = track;
		this.item = item2;
	}

	@Override
	public final void onLoadError(String error, int status) {
		if (status == -3
				|| status == -1) {
			owner.lastFailedHtml = error;
		}
	}

	@Override
	public final void onLoaded(ShoutcastInfo result) {
		Audio438139.access$3300(owner, item, result);
	}

}
