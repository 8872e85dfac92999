/*
 * Fills the activity's track-info fields from a loaded TrackInfo and the item, then shows dialog
 * 2; unlike Audio438137ShowTrackInfoRunnable, clearTrackInfoItem runs only after the fields are
 * set.
 */
package com.lorlero.suara.srigala.ringthone;

final class Audio438137TrackInfoCallback implements TrackInfoListener {
    final Audio438137 activity;
    final AudioItem item;
    
    Audio438137TrackInfoCallback(final Audio438137 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio438137.clearTrackInfoTask(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo is accepted: artist, album and year fall back to empty strings, while
        // the title and description still come from the item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The Shoutcast field is always emptied here, whatever trackInfo holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio438137.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        Audio438137.clearTrackInfoItem(this.activity);
        this.activity.showDialog(2);
    }
}
