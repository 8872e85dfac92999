package com.lorlero.suara.srigala.ringthone;

final class Audio438143Closure18 implements Runnable {
	final Audio438143 outer;
	final AudioItem item;

	Audio438143Closure18(Audio438143 exterior, AudioItem item) {
		outer = exterior;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		Audio438143.access$5300(outer);
		Audio438143.access$5500(outer);

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audio438143.access$5100(outer);
		outer.showingTrackInfo = true;

		outer.showDialog(2);
	}
}
