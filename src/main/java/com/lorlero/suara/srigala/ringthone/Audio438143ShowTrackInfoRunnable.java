/*
 * Removes dialog 3 and clears the activity's stored track info task and item, then shows dialog 2
 * from the track's own title and description alone, with the artist, album, year and Shoutcast
 * fields blank and the scroll reset.
 */
package com.lorlero.suara.srigala.ringthone;

final class Audio438143ShowTrackInfoRunnable implements Runnable {
	final Audio438143 outer;
	final AudioItem item;

	Audio438143ShowTrackInfoRunnable(Audio438143 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		Audio438143.clearTrackInfoTask(outer);
		Audio438143.clearTrackInfoItem(outer);

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audio438143.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;

		outer.showDialog(2);
	}
}
