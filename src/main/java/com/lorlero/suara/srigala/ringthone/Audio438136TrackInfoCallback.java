package com.lorlero.suara.srigala.ringthone;

/**
 * Updates the dialog with the track info.
 */
final class Audio438136TrackInfoCallback implements TrackInfoListener {
  final Audio438136 activity;
  final AudioItem item;
      
  Audio438136TrackInfoCallback(Audio438136 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo info) {
    // Dialog 3 shows the loading progress, dialog 2 the track info.
    activity.removeDialog(3);
    Audio438136.clearTrackInfoTask(activity);
    // Keep title
    activity.trackInfoTitle = item.title;
    if (info != null) {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    } else {
      // Leave artist, album, and year blank
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The shoutcast field is always blank here, whatever the lookup returned.
    activity.trackInfoShoutcast = "";
    // Get description from playlist
    activity.trackInfoDescription = item.description;
    Audio438136.resetTrackInfoScroll(activity);
    activity.showingTrackInfo = true;
    // Unlike the runnable, this path clears the item only after the fields are filled, right
    // before dialog 2 opens.
    Audio438136.clearTrackInfoItem(activity);
    activity.showDialog(2);
  }
}
