/*
 * Fills the activity's track info fields when a lookup finishes and shows dialog 2 in place of
 * dialog 3. The title and description come from the item; the artist, album and year come from the
 * result, or are empty when it is null. The Shoutcast field is always cleared.
 */
package com.lorlero.suara.srigala.ringthone;

final class Audio438143TrackInfoCallback implements TrackInfoListener {
	final Audio438143 outer;
	final AudioItem item;

	Audio438143TrackInfoCallback(Audio438143 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		outer.removeDialog(3);
		Audio438143.clearTrackInfoTask(outer);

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

		Audio438143.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;

		Audio438143.clearTrackInfoItem(outer);
		outer.showDialog(2);
	}
}
