package com.lorlero.suara.srigala.ringthone;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio438139 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio438139 track, AudioItem item2) {
		this.owner = track;
		this.item = item2;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio438139.access$5300(this.owner);
		
		Audio438139.access$5500(owner);
		
		owner.infoTitle = this.item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = this.item.description;
		Audio438139.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
