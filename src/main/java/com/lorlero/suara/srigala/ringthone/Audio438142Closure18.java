package com.lorlero.suara.srigala.ringthone;

final class Audio438142Closure18 implements Runnable {

	final Audio438142 host;
	final AudioItem item;

	Audio438142Closure18(Audio438142 audio, AudioItem audioitem) {
		host = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		host.removeDialog(3);
		Audio438142.access$5300(host);
		Audio438142.access$5500(host);
		host.trackInfoTitle = item.title;
		host.trackInfoArtist = "";
		host.trackInfoAlbum = "";
		host.trackInfoYear = "";
		host.trackInfoShoutcast = "";
		host.trackInfoDescription = item.description;
		Audio438142.access$5100(host);
		host.showingTrackInfo = true;
		host.showDialog(2);
	}
}
