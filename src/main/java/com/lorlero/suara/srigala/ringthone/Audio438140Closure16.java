package com.lorlero.suara.srigala.ringthone;

final class Audio438140Closure16 implements PageLoader.LoaderListener {
    final Audio438140 owner;

    final AudioItem item;

    Audio438140Closure16(Audio438140 paramAudio, AudioItem paramAudioItem) {
        this.owner = paramAudio;
        this.item = paramAudioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo paramLoadResult) {
        Audio438140.access$3300(this.owner, this.item, paramLoadResult);
    }

    @Override
    public final void onLoadError(String paramString, int paramInt) {
        if ((paramInt == -3) || (paramInt == -1))
            this.owner.lastBadHtml = paramString;
    }
}
