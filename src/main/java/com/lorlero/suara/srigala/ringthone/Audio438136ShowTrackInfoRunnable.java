/*
 * Shows the track-info dialog from playlist data alone: it closes dialog 3, clears the pending
 * task and item, takes title and description from the item, blanks artist, album, year and
 * Shoutcast fields, resets scrolling, then opens dialog 2.
 */
package com.lorlero.suara.srigala.ringthone;

final class Audio438136ShowTrackInfoRunnable implements Runnable {
  final Audio438136 activity;
  final AudioItem item;
      
  Audio438136ShowTrackInfoRunnable(Audio438136 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Audio438136.clearTrackInfoTask(activity);
    Audio438136.clearTrackInfoItem(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    // Get description from playlist
    activity.trackInfoDescription = item.description;
    Audio438136.resetTrackInfoScroll(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);    
  }
}
