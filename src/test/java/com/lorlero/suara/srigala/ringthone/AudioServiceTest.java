/*
 * Runs AudioService under Robolectric the way the screens drive it. setUp builds screen
 * Audio438134's playlist from its resource arrays and gives each of its assets a fake media source
 * with a known duration. It then listens to the service's local broadcasts, creates and binds the
 * service, and hands it the playlist. Each test sends start intents through send and play, moves
 * the main looper's clock with idle, and checks the recorded broadcasts, the service's position
 * and duration, and the playlist's current index. The player's clock moves only when idle is
 * called, so every expected position and event list follows from the milliseconds the test idles.
 */
package com.lorlero.suara.srigala.ringthone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives the real AudioService, bound and started with the intents the screens send, over the two sounds
 * of screen Audio438134's playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by the app's action, extra and broadcast names and by its class names.
     */
    private static final String P = "com.lorlero.suara.srigala.ringthone.";
    private static final String OWNER = P + "Audio438134";
    /**
     * Durations in milliseconds given to the two sources in setUp, by track index: track 0 lasts
     * 1000 ms and track 1 lasts 2000 ms.
     */
    private static final int[] DURATIONS = {1000, 2000};

    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * One media source per track, in playlist order, so a test can make a single track fail with
     * ShadowMediaPlayer.addException.
     */
    private final List<DataSource> sources = new ArrayList<>();
    /** STATE_CHANGED states, NOW_PLAYING_TEXT_CHANGED texts and ERROR messages, in the order sent. */
    private final List<String> events = new ArrayList<>();
    /**
     * Counts POSITION_CHANGED broadcasts only, which keeps them out of events so the event lists
     * do not depend on how often the position is sent.
     */
    private int positionBroadcasts;

    @Before
    public void setUp() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio438134/playlist_0";
        builder.ownerClassName = OWNER;
        playlist = builder.addTracks(context, R.array.Audio438134_track_files, R.array.Audio438134_track_titles,
                R.array.Audio438134_track_descriptions, R.array.Audio438134_track_types).build();
        // Each asset is a data source of its own, known by where its bytes start in the app's package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Registers each asset under the key the transform above gives its descriptor, so a player
        // fed that descriptor finds its duration; the MediaInfo's second argument is a 100 ms
        // preparation delay, which is why a track reaches Playing only after 100 ms of idling.
        for (int i = 0; i < playlist.size(); i++) {
            try (AssetFileDescriptor fd = context.getAssets().openFd(playlist.assetFolder + "/" + playlist.getItem(i).uri)) {
                sources.add(DataSource.toDataSource("asset@" + fd.getStartOffset()));
                ShadowMediaPlayer.addMediaInfo(sources.get(i), new ShadowMediaPlayer.MediaInfo(DURATIONS[i], 100));
            }
        }
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // Turns each broadcast into a string so tests can compare whole ordered lists; for
        // example, playing track 1 gives "text Wolf growl", "Preparing", then "Playing".
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getAction().endsWith("STATE_CHANGED")) {
                    events.add(intent.getStringExtra(P + "extra.STATE"));
                } else if (intent.getAction().endsWith("NOW_PLAYING_TEXT_CHANGED")) {
                    events.add("text " + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
                } else if (intent.getAction().endsWith("ERROR")) {
                    events.add("error " + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
                } else {
                    positionBroadcasts++;
                }
            }
        }, filter);

        Intent bind = new Intent(P + "audio.action.START").putExtra(P + "extra.PLAYER_TYPE", 0);
        // Created with the same intent it is bound with, carrying player type 0; onCreate runs
        // here, but no start command is sent until a test calls send.
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // The binder returned by onBind holds a reference to the service, and the test calls the
        // service through it as a bound screen would.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(bind)).serviceReference.get();
        service.setPlaylist(playlist);
        // Track 0 is selected and autoplay is off, so nothing plays until a test sends the play
        // action.
        service.trackIndex = 0;
        service.setAutoPlay(false);
    }

    private void send(String action, int trackIndex) {
        // Delivers the action as a start command with flags 0 and start id 1; idle(0) then runs
        // the tasks it posted without moving the clock. The tests pass -1 as the track index with
        // pause, resume, stop, next and previous.
        controller.withIntent(new Intent(action).putExtra(P + "extra.TRACK_INDEX", trackIndex)).startCommand(0, 1);
        idle(0);
    }

    private void idle(int millis) {
        // Advances the paused main looper's clock by millis and runs the posted tasks that fall
        // due, among them the shadow player's preparation and completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Plays the track until it is prepared, then forgets the broadcasts so far. */
    private void play(int trackIndex) {
        send(service.getPlayAction(), trackIndex);
        // Covers the 100 ms preparation delay set in setUp.
        idle(100);
        events.clear();
        positionBroadcasts = 0;
    }

    @Test
    public void playsTheTrackAskedFor() {
        send(service.getPlayAction(), 1);
        assertEquals(List.of("text Wolf growl", "Preparing"), events);
        // Duration is -1 while the track is still preparing; the real 2000 appears only once
        // idle(100) passes the preparation delay.
        assertEquals(-1, service.getDuration());
        idle(100);
        assertEquals(List.of("text Wolf growl", "Preparing", "Playing"), events);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(2000, service.getDuration());
        idle(1000);
        assertTrue(positionBroadcasts >= 2);
        assertEquals(1000, service.getCurrentPosition());

        // In the foreground, with a notification that reopens the owner screen as it is
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The saved intent is the one the notification's PendingIntent would launch.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertFalse(open.hasExtra("AutoPlayTrack"));
    }

    @Test
    public void pausesResumesAndStops() {
        play(0);
        idle(300);
        send(service.getPauseAction(), -1);
        idle(500);
        // Worked numbers: 300 ms play before the pause, the 500 ms while paused add nothing, and
        // 200 ms after resuming bring the position to 500.
        assertEquals(300, service.getCurrentPosition());
        send(service.getPlayAction(), -1);
        idle(200);
        assertEquals(500, service.getCurrentPosition());
        send(service.getStopAction(), -1);
        assertEquals(List.of("Paused", "Playing", "Stopped"), events);
        assertFalse(service.isTrackLoaded());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void goesToTheNextAndPreviousTrack() {
        play(0);
        send(service.getNextAction(), -1);
        idle(100);
        // Next from track 0 moves to track 1, and its 2000 ms duration shows its source was
        // loaded; previous then returns to the 1000 ms track 0.
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(2000, service.getDuration());
        send(service.getPreviousAction(), -1);
        idle(100);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(1000, service.getDuration());
        assertEquals(List.of("text Wolf growl", "Preparing", "Playing", "text Wolf howl", "Preparing", "Playing"), events);
    }

    @Test
    public void followsTheRepeatModeAtTheEndOfATrack() {
        play(1);
        // With no repeat mode set, track 1 is the last of two, so completing it after 2000 ms
        // stops playback and leaves no current track (-1).
        idle(2000);
        assertEquals(List.of("Stopped"), events);
        assertEquals(-1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        // 2100 = 2000 ms to finish the track plus 100 ms to prepare it again.
        idle(2100);
        assertEquals(List.of("text Wolf growl", "Preparing", "Playing"), events);
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(1);
        idle(2100);
        // Under ALL_TRACKS, completing the last track wraps to track 0, Wolf howl.
        assertEquals(List.of("text Wolf howl", "Preparing", "Playing"), events);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void keepsPlayingWhenHandedANewObjectOfItsPlaylist() {
        play(1);
        // Same id and title but a separate object, built from the same arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
        Playlist loaded = builder.addTracks(RuntimeEnvironment.getApplication(), R.array.Audio438134_track_files,
                R.array.Audio438134_track_titles, R.array.Audio438134_track_descriptions,
                R.array.Audio438134_track_types).build();
        // Static entry point: the running service takes the new object, carries over current index
        // 1 and keeps playing without a restart, so the position goes on from 0 to 500 and no
        // broadcast is sent.
        AudioService.onPlaylistLoaded(loaded);
        idle(500);
        assertSame(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(500, service.getCurrentPosition());
        assertTrue(events.isEmpty());
    }

    @Test
    public void reportsATrackItCannotPlayAndGoesOnToTheNext() {
        // The exception makes the player reject track 0's source, so the service reports it and
        // moves on to track 1.
        ShadowMediaPlayer.addException(sources.get(0), new IOException("unreadable"));
        send(service.getPlayAction(), 0);
        idle(100);
        assertEquals(List.of("text Wolf howl", "Preparing", "Stopped", "error Unable to play Wolf howl",
                "text Wolf growl", "Preparing", "Playing"), events);

        // With every track bad it stops after trying each once, even when repeating all
        ShadowMediaPlayer.addException(sources.get(1), new IOException("unreadable"));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        events.clear();
        // No idle beyond send's own idle(0) is needed, because both failures are reported before
        // any preparation delay would start.
        send(service.getPlayAction(), 0);
        assertEquals(List.of("text Wolf howl", "Preparing", "Stopped", "error Unable to play Wolf howl",
                "text Wolf growl", "Preparing", "Stopped", "error Unable to play Wolf growl"), events);
    }
}
