/*
 * Handles a track-info result for one item: it removes dialog 3, fills the host's fields from the
 * result, then clears the pending task and item and shows dialog 2.
 */
package com.lorlero.suara.srigala.ringthone;

final class Audio438142TrackInfoCallback implements TrackInfoListener {

	final Audio438142 host;
	final AudioItem item;

	Audio438142TrackInfoCallback(Audio438142 activity, AudioItem item) {
		host = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		host.removeDialog(3);
		Audio438142.clearTrackInfoTask(host);
		host.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year.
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
		Audio438142.resetTrackInfoScroll(host);
		host.showingTrackInfo = true;
		Audio438142.clearTrackInfoItem(host);
		host.showDialog(2);
	}
}
