package com.lorlero.suara.srigala.ringthone;

final class Audio438142Closure17 implements TrackInfoListener {

	final Audio438142 host;
	final AudioItem item;

	Audio438142Closure17(Audio438142 audio, AudioItem audioitem) {
		host = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		host.removeDialog(3);
		Audio438142.access$5300(host);
		host.trackInfoTitle = item.title;
		if (trackinfo != null) {
			host.trackInfoArtist = trackinfo.artist;
			host.trackInfoAlbum = trackinfo.album;
			host.trackInfoYear = trackinfo.year;
		} else {
			host.trackInfoArtist = "";
			host.trackInfoAlbum = "";
			host.trackInfoYear = "";
		}
		host.trackInfoShoutcast = "";
		host.trackInfoDescription = item.description;
		Audio438142.access$5100(host);
		host.showingTrackInfo = true;
		Audio438142.access$5500(host);
		host.showDialog(2);
	}
}
