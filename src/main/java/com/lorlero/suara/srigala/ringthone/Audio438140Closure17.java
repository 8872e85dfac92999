package com.lorlero.suara.srigala.ringthone;

final class Audio438140Closure17 implements TrackInfoListener {
    final Audio438140 owner;

    final AudioItem item;

    Audio438140Closure17(Audio438140 paramAudio, AudioItem paramAudioItem) {
        this.owner = paramAudio;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo paramTrackInfo) {
        this.owner.removeDialog(3);
        Audio438140.access$5300(this.owner);
        this.owner.trackInfoTitle = this.item.title;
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
        Audio438140.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audio438140.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
