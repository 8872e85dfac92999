package com.lorlero.suara.srigala.ringthone;

final class Audio438137Closure17 implements TrackInfoListener {
    final Audio438137 activity;
    final AudioItem item;
    
    Audio438137Closure17(final Audio438137 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio438137.access$5300(this.activity);
        this.activity.trackInfoTitle = this.item.title;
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
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio438137.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        Audio438137.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
