package com.lorlero.suara.srigala.ringthone;

final class Audio438143Closure17 implements TrackInfoListener {
	final Audio438143 outer;
	final AudioItem item;

	Audio438143Closure17(Audio438143 exterior, AudioItem item) {
		outer = exterior;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		outer.removeDialog(3);
		Audio438143.access$5300(outer);

		outer.trackInfoTitle = item.title;
		if(info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audio438143.access$5100(outer);
		outer.showingTrackInfo = true;

		Audio438143.access$5500(outer);
		outer.showDialog(2);
	}
}
