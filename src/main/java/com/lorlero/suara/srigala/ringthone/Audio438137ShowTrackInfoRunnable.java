/*
 * Shows the track-info dialog using only the item's own title and description, with the artist,
 * album, year and Shoutcast fields set to empty strings.
 */
package com.lorlero.suara.srigala.ringthone;

final class Audio438137ShowTrackInfoRunnable implements Runnable {
    final Audio438137 activity;
    final AudioItem item;
    
    Audio438137ShowTrackInfoRunnable(final Audio438137 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed and the stored task and item are cleared before any field is
        // overwritten and dialog 2 is shown.
        this.activity.removeDialog(3);
        Audio438137.clearTrackInfoTask(this.activity);
        Audio438137.clearTrackInfoItem(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio438137.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
