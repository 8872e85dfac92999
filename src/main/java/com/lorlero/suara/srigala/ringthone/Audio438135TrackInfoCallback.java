/*
 * Receives looked-up track details for one audio item and shows them. It removes dialog 3, clears
 * the pending task, takes title and description from the item, and fills artist, album and year
 * from the result. It then resets scrolling, clears the pending item and shows dialog 2.
 */
package com.lorlero.suara.srigala.ringthone;

final class Audio438135TrackInfoCallback implements TrackInfoListener {
    final Audio438135 activity;
    final AudioItem audioItem;

    Audio438135TrackInfoCallback(Audio438135 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio438135.clearTrackInfoTask(activity);
        activity.trackInfoTitle = audioItem.title;
        // A null result leaves artist, album and year as empty strings rather than null, so dialog
        // 2 always gets text.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Blanked because this path carries no Shoutcast data, and an earlier value would
        // otherwise stay.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Audio438135.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio438135.clearTrackInfoItem(activity);
        activity.showDialog(2);
    }
}
