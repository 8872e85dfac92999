/*
 * Each command arrives in onStartCommand and mostly ends in play(), which drops the old
 * MediaPlayer, makes the chosen position current in the playlist, broadcasts the new title and
 * track, and prepares the source in the background. onPrepared starts playback and the half-second
 * position broadcasts; onCompletion and onError move the playlist on and call play() again or stop
 * the service. Every state change goes through setState, which mirrors the state into the playlist
 * and broadcasts it. The static runningService lets playlist managers on worker threads hand a
 * newer object of the playing playlist to the service, posted to the main thread.
 */
package com.lorlero.suara.srigala.ringthone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. The screens bind to it (action START) and send it
 * PLAY, PAUSE, STOP, NEXT and PREVIOUS through startService; it tells them what it does through local
 * broadcasts, and stays in the foreground with a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from play() until onPrepared; only Playing and Paused count as a loaded
     * track, so position, duration and seeking do nothing while Preparing.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String ACTION_PLAY = "com.lorlero.suara.srigala.ringthone.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.lorlero.suara.srigala.ringthone.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.lorlero.suara.srigala.ringthone.audio.action.STOP";
    private static final String ACTION_NEXT = "com.lorlero.suara.srigala.ringthone.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.lorlero.suara.srigala.ringthone.audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = "com.lorlero.suara.srigala.ringthone.extra.TRACK_INDEX";

    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    private static final int POSITION_INTERVAL_MILLIS = 500;

    /** The running service, for the playlist managers' hooks. */
    private static volatile AudioService runningService;

    /** Tracks that failed to play in a row; the service skips a bad track while this stays below the playlist size. */
    int trackIndex;

    /**
     * Null until a screen calls setPlaylist; PLAY, NEXT and PREVIOUS do nothing while it is null
     * or empty.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText;
    /**
     * When true, setPlaylist starts playing a playlist handed to a stopped service.
     */
    private boolean autoPlay;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer mediaPlayer;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so the position updates run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Broadcasts the position and reposts itself every 500 ms; it ends on its own once the state
     * leaves Playing, and releasePlayer removes a pending run, so onPrepared and resume post it
     * again.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastManager.sendBroadcast(new Intent("com.lorlero.suara.srigala.ringthone.broadcast.POSITION_CHANGED")
                        .putExtra("com.lorlero.suara.srigala.ringthone.extra.SEEK_POSITION", mediaPlayer.getCurrentPosition()));
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /** A playlist manager loaded a saved playlist (called on its worker thread). */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A playlist manager expanded a playlist (called on its worker thread). */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** Gives the running service a newer object of the playlist it has, on the main thread. */
    private static void handOver(final Playlist newPlaylist) {
        // The managers call in on a worker thread; posting to the main looper makes the swap
        // happen on the thread where the service reads and changes its playlist.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read when the post runs, not when it was made, so a service destroyed in between
                // is null and the new playlist is dropped.
                AudioService service = runningService;
                // An empty playlist has nothing to keep in step
                if (service != null && newPlaylist.size() > 0
                        && newPlaylist.isSamePlaylist(service.playlist)) {
                    service.setPlaylist(newPlaylist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android O on; low importance keeps the playback
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through every branch and changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // An explicit play request starts a fresh count of failed tracks.
            trackIndex = 0;
            if (playlist != null && playlist.size() > 0) {
                // The position comes from the TRACK_INDEX extra, else the playlist's current
                // position, else 0; with no extra and no current track, the first position plays.
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                if (index == -1) {
                    index = playlist.getCurrentIndex();
                }
                if (index == -1) {
                    index = 0;
                }
                // Only a paused player on that same position and track resumes; anything else,
                // including a paused player asked for another track, loads a track from its start.
                if (state == PlaybackState.Paused && playlist.isCurrentIndex(index)
                        && AudioItem.areSameTrack(currentItem, playlist.getItem(index))) {
                    resume();
                } else {
                    play(index);
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                if (ACTION_NEXT.equals(action)) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.moveToPrevious();
                }
                // While not Stopped the move takes effect at once; when it leaves no current track
                // (repeat OFF past either end) playback stops.
                if (state != PlaybackState.Stopped && playlist.getCurrentIndex() >= 0) {
                    play(playlist.getCurrentIndex());
                } else if (state != PlaybackState.Stopped) {
                    stop();
                } else {
                    // Stopped: the new current track shows in the screens, which redraw their list on a state broadcast
                    setState(PlaybackState.Stopped);
                }
            }
        }
        // After the system kills the service, it is not recreated until a new command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so hand-overs still queued on the main thread find no service.
        runningService = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    /** Loads track index of the playlist and plays it once prepared. */
    private void play(int index) {
        // Releasing first ends the old track and its position updates before the new player is
        // built.
        releasePlayer();
        // index is a position in the playlist's current order and must be valid: setCurrentIndex
        // clears an invalid one, and getItem would then throw.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        nowPlayingText = currentItem.title;
        broadcastManager.sendBroadcast(new Intent("com.lorlero.suara.srigala.ringthone.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.lorlero.suara.srigala.ringthone.extra.NOW_PLAYING_TEXT", nowPlayingText));
        broadcastManager.sendBroadcast(new Intent("com.lorlero.suara.srigala.ringthone.broadcast.TRACK_CHANGED"));
        // The state is set to Preparing before startForeground, so the notification is built
        // ongoing with the play icon.
        setState(PlaybackState.Preparing);
        startForeground(NOTIFICATION_ID, buildNotification());
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // An asset path is the asset folder joined to the track uri: folder x and uri
                // y.mp3 give x/y.mp3; with no folder, the uri is the path.
                String path = TextUtils.isEmpty(playlist.assetFolder) ? currentItem.uri
                        : playlist.assetFolder + "/" + currentItem.uri;
                // The descriptor is closed as soon as setDataSource returns.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                mediaPlayer.setDataSource(this, Uri.parse(currentItem.uri));
            }
            // Preparation goes on in the background; onPrepared or onError follows.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // A source that can't be opened is handled like a player error, so it is counted and
            // skipped the same way.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // A track that prepares ends the run of failures.
        trackIndex = 0;
        player.start();
        setState(PlaybackState.Playing);
        handler.post(positionUpdater);
    }

    /** At the end of a track, goes on as the repeat mode says; with none left (repeat off) it stops. */
    @Override
    public void onCompletion(MediaPlayer player) {
        // With repeat ONE_TRACK, TRACK_COMPLETED leaves the position unchanged, so the same track
        // loads again; with repeat OFF after the last track the position becomes -1 and playback
        // stops.
        playlist.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED);
        if (playlist.getCurrentIndex() >= 0) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // The broken player is released first, so the next play() builds a fresh one.
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastManager.sendBroadcast(new Intent("com.lorlero.suara.srigala.ringthone.broadcast.ERROR")
                .putExtra("com.lorlero.suara.srigala.ringthone.extra.ERROR_MESSAGE",
                        getString(R.string.error_playing_track, nowPlayingText)));
        // With 3 tracks, the first and second failures in a row each move on to the next track,
        // and the third ends the service. MANUAL makes ONE_TRACK move on too, but with repeat OFF
        // a failure on the last track leaves no current track and also ends it.
        trackIndex++;
        if (trackIndex < playlist.size()) {
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
            if (playlist.getCurrentIndex() >= 0) {
                play(playlist.getCurrentIndex());
                // Returning true marks the error as handled, so the player does not also report
                // completion.
                return true;
            }
        }
        // No track is left to try: leave the foreground, dropping the notification, and end the
        // service.
        stopForeground(true);
        stopSelf();
        return true;
    }

    private void pause() {
        // Only a playing track pauses; a PAUSE during Preparing is ignored.
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
            // Leaves the foreground but keeps the notification, then redraws it with the pause
            // icon and not ongoing, so the user can dismiss it.
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private void resume() {
        // Called only from PLAY while Paused, so the player is still prepared.
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
        handler.post(positionUpdater);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        // Pending position updates are removed before the player goes, so none reads a released
        // player.
        handler.removeCallbacks(positionUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The state is copied into the playlist, so anyone holding that playlist sees it, and is
     * broadcast by its enum name, such as "Paused".
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcastManager.sendBroadcast(new Intent("com.lorlero.suara.srigala.ringthone.broadcast.STATE_CHANGED")
                .putExtra("com.lorlero.suara.srigala.ringthone.extra.STATE", newState.name()));
    }

    /** The playback notification; a tap reopens the screen that owns the playlist. */
    @SuppressWarnings("deprecation")
    private Notification buildNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, NOTIFICATION_CHANNEL) : new Notification.Builder(this);
        // The icon and whether it can be dismissed follow the state at build time, so callers set
        // the state before building.
        builder.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist.title)
                .setOngoing(state != PlaybackState.Paused)
                .setShowWhen(false);
        // A tap opens the owner screen class with fromNotification set; with no owner, the
        // notification has no tap action.
        if (playlist.ownerClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        return builder.build();
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist a screen hands over (a screen without one hands over nothing). A new object of
     * the playlist being played keeps the playing track current; with autoPlay a playlist handed to a
     * stopped service starts playing.
     */
    void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        // For the playing playlist (same id, not Stopped), the playing track is looked up in the
        // new object's order and made current there; if it is absent, the new object's own current
        // position stays.
        if (newPlaylist.isSamePlaylist(playlist) && state != PlaybackState.Stopped) {
            int index = newPlaylist.indexOf(currentItem);
            if (index >= 0) {
                newPlaylist.setCurrentIndex(index);
            }
        }
        playlist = newPlaylist;
        if (autoPlay && state == PlaybackState.Stopped && playlist.size() > 0) {
            // Math.max turns no current track (-1) into the first position.
            play(Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Position in ms, -1 when no track is loaded. */
    int getCurrentPosition() {
        return isTrackLoaded() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when no track is loaded. */
    int getDuration() {
        return isTrackLoaded() ? mediaPlayer.getDuration() : -1;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the defaults OFF and SEQUENTIAL are reported.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** A track is prepared: playing or paused. */
    boolean isTrackLoaded() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The loaded track comes over the network rather than from the app's assets. */
    boolean isStreaming() {
        // Only asset tracks count as local; every other track type is streamed.
        return isTrackLoaded() && !currentItem.isAsset();
    }

    void seekTo(int millis) {
        if (isTrackLoaded()) {
            mediaPlayer.seekTo(millis);
            // The requested position is broadcast at once rather than at the next periodic update.
            broadcastManager.sendBroadcast(new Intent("com.lorlero.suara.srigala.ringthone.broadcast.POSITION_CHANGED")
                    .putExtra("com.lorlero.suara.srigala.ringthone.extra.SEEK_POSITION", millis));
        }
    }
}
