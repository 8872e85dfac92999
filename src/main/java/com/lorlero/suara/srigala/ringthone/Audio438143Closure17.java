package com.lorlero.suara.srigala.ringthone;

final class Audio438143Closure17 implements TrackInfoListener {
	final Audio438143 outer;
	final AudioItem item;

	Audio438143Closure17(Audio438143 exterior, AudioItem item) {
		outer = exterior;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		Audio438143.access$5300(outer);

		outer.trackTitle = item.title;
		if(info != null) {
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackGenre = info.genre;
		}
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackFile = item.file;

		Audio438143.access$5100(outer);
		outer.trackInfoReady = true;

		Audio438143.access$5500(outer);
		outer.showDialog(2);
	}
}
