package com.lorlero.suara.srigala.ringthone;

final class Audio438143Closure16 implements PageLoader.LoaderListener {
	final Audio438143 outer;
	final AudioItem item;

	Audio438143Closure16(Audio438143 exterior, AudioItem item) {
		this.outer = exterior;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo result) {
		Audio438143.access$3300(outer, item, result);
	}

	@Override
	public final void onLoadError(String message, int id) {
		// Only codes -3 and -1 keep their message
		if((id == -3) || (id == -1)) {
			outer.lastBadHtml = message;
		}
	}
}
