package com.lorlero.suara.srigala.ringthone;

final class Audio438137Closure16 implements PageLoader.LoaderListener {
    final Audio438137 activity;
    final AudioItem item;
    
    Audio438137Closure16(final Audio438137 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final ShoutcastInfo loadResult) {
        Audio438137.access$3300(this.activity, this.item, loadResult);
    }
    
    @Override
    public final void onLoadError(final String lastBadHtml, final int n) {
        if (n == -3 || n == -1) {
            this.activity.lastBadHtml = lastBadHtml;
        }
    }
}
