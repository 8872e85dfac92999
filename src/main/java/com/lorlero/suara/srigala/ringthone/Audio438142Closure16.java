package com.lorlero.suara.srigala.ringthone;

final class Audio438142Closure16 implements PageLoader.LoaderListener {

	final Audio438142 host;
	final AudioItem item;

	Audio438142Closure16(Audio438142 audio, AudioItem audioitem) {
		host = audio;
		item = audioitem;
	}

	@Override
	public final void onLoaded(ShoutcastInfo loadresult) {
		Audio438142.access$3300(host, item, loadresult);
	}

	@Override
	public final void onLoadError(String s1, int errorType) {
		if (errorType == -3 || errorType == -1)
			host.lastBadHtml = s1;
	}
}
