package com.lorlero.suara.srigala.ringthone;

final class Audio438136Closure18 implements Runnable {
  final Audio438136 activity;
  final AudioItem item;
      
  Audio438136Closure18(Audio438136 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Audio438136.access$5300(activity);
    Audio438136.access$5500(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    // Get description from playlist
    activity.trackInfoDescription = item.description;
    Audio438136.access$5100(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);    
  }
}
