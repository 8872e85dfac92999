/*
 * Shows the track-info dialog for an item using only its own title and description, after removing
 * dialog 3 and clearing the host's pending task and item; artist, album, year and stream fields
 * are left blank.
 */
package com.lorlero.suara.srigala.ringthone;

final class Audio438142ShowTrackInfoRunnable implements Runnable {

	final Audio438142 host;
	final AudioItem item;

	Audio438142ShowTrackInfoRunnable(Audio438142 activity, AudioItem item) {
		host = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		host.removeDialog(3);
		Audio438142.clearTrackInfoTask(host);
		Audio438142.clearTrackInfoItem(host);
		host.trackInfoTitle = item.title;
		host.trackInfoArtist = "";
		host.trackInfoAlbum = "";
		host.trackInfoYear = "";
		host.trackInfoShoutcast = "";
		host.trackInfoDescription = item.description;
		Audio438142.resetTrackInfoScroll(host);
		host.showingTrackInfo = true;
		host.showDialog(2);
	}
}
