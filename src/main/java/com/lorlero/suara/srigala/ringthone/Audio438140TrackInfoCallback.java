/*
 * Gets the result of a track-info lookup and copies it into the owner activity's fields, then
 * shows dialog 2. The title and description always come from the item, and artist, album and year
 * come from the result.
 */
package com.lorlero.suara.srigala.ringthone;

final class Audio438140TrackInfoCallback implements TrackInfoListener {
    final Audio438140 owner;

    final AudioItem item;

    Audio438140TrackInfoCallback(Audio438140 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo paramTrackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        Audio438140.clearTrackInfoTask(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with blank artist, album and year fields.
        if (paramTrackInfo != null) {
            this.owner.trackInfoArtist = paramTrackInfo.artist;
            this.owner.trackInfoAlbum = paramTrackInfo.album;
            this.owner.trackInfoYear = paramTrackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio438140.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        // The item is cleared only after its title and description have been copied above.
        Audio438140.clearTrackInfoItem(this.owner);
        this.owner.showDialog(2);
    }
}
