/*
 * When track info for an item arrives, removes dialog 3, fills the activity's info fields and
 * shows dialog 2. Title and description come from the item, while artist, album and year come from
 * the result, or are blank when it is null. The stream field is always blanked, and the pending
 * task and item are cleared before the dialog opens.
 */
package com.lorlero.suara.srigala.ringthone;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio438139 owner;
	final AudioItem item;
	
	TrackInfoCallback(Audio438139 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		owner.removeDialog(3);
		Audio438139.clearTrackInfoTask(this.owner);
		
		owner.infoTitle = this.item.title;
		if (result != null) {
			owner.infoArtist = result.artist;
			owner.infoAlbum = result.album;
			owner.infoYear = result.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = this.item.description;
		Audio438139.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		
		Audio438139.clearTrackInfoItem(owner);
		
		owner.showDialog(2);
	}

}
