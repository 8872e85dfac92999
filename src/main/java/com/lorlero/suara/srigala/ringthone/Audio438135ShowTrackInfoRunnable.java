/*
 * Shows the track info dialog for an item using only its own title and description. It removes
 * dialog 3, clears the pending track info task and item, and blanks artist, album, year and
 * Shoutcast so nothing from an earlier track remains. It then resets scrolling and shows dialog 2.
 */
package com.lorlero.suara.srigala.ringthone;

final class Audio438135ShowTrackInfoRunnable implements Runnable {
    final Audio438135 activity;
    final AudioItem audioItem;

    Audio438135ShowTrackInfoRunnable(Audio438135 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio438135.clearTrackInfoTask(activity);
        Audio438135.clearTrackInfoItem(activity);
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Audio438135.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
