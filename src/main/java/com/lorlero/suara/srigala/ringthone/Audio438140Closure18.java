package com.lorlero.suara.srigala.ringthone;

final class Audio438140Closure18 implements Runnable {
    final Audio438140 owner;

    final AudioItem item;

    Audio438140Closure18(Audio438140 paramAudio, AudioItem paramAudioItem) {
        this.owner = paramAudio;
        this.item = paramAudioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio438140.access$5300(this.owner);
        Audio438140.access$5500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio438140.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
