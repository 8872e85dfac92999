/*
 * Shows the track-info dialog 2 for one item using only its title and description, after removing
 * dialog 3 and clearing the activity's pending task and item; artist, album, year and stream
 * fields are blanked so values from an earlier item do not show.
 */
package com.lorlero.suara.srigala.ringthone;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio438139 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio438139 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio438139.clearTrackInfoTask(this.owner);
		
		Audio438139.clearTrackInfoItem(owner);
		
		owner.infoTitle = this.item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = this.item.description;
		Audio438139.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
