/*
 * Runs on the owner activity to show the track-info dialog using only the item's title and
 * description. It first clears the owner's pending track-info task and item.
 */
package com.lorlero.suara.srigala.ringthone;

final class Audio438140ShowTrackInfoRunnable implements Runnable {
    final Audio438140 owner;

    final AudioItem item;

    Audio438140ShowTrackInfoRunnable(Audio438140 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        Audio438140.clearTrackInfoTask(this.owner);
        Audio438140.clearTrackInfoItem(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and Shoutcast are blanked so that values left from an earlier track
        // are not shown.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio438140.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
