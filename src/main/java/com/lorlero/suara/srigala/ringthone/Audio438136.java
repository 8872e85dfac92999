/*
 * Shows a list of audio tracks with playback controls, and drives a playback service and a cache
 * service through intents and a bound connection. onCreate builds the playlist straight from
 * resource arrays, or asks a playlist manager service to load a saved JSON copy; the manager
 * answers with local broadcasts, and PlaylistManagerReceiver then swaps in the new playlist, syncs
 * it with the playback service and redraws the list. refreshPlaybackState pulls seek bar, time,
 * title and button state from the bound service, while AudioServiceReceiver applies pushed
 * changes, but only when the service is on this screen's playlist. Shuffle and repeat modes are
 * stored in shared preferences and win over the playlist's own values. A track's context menu can
 * set it as a ringtone, notification or alarm sound, share it, show its info, or manage its cache
 * entry.
 */
package com.lorlero.suara.srigala.ringthone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity for one audio playlist screen. It is also the list adapter's click and context-menu
 * listener and the click listener for every transport button. Receivers are registered in onStart
 * and unregistered in onStop, so broadcast-driven UI updates happen only while the screen is
 * visible.
 */
public class Audio438136 extends AndromoActivity implements PlaylistAdapter.AudioItemClickListener,
        PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    /**
     * Created once by showToast and reused, so a new shuffle or repeat message replaces the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Set true when the platform asks for a retained non-configuration instance, and reset to
     * false in onPause.
     */
    private boolean retainingInstance;
    private static boolean firstRun = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action from the options menu. It is null before the menu is inflated and when
     * the refresh item is removed because the playlist cannot be refreshed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when startRefreshSpinner ran before the menu existed; onCreateOptionsMenu checks it and
     * starts the spinner then. It is saved in the instance state so a pending spinner survives
     * recreation.
     */
    private boolean progressRunning;
    /**
     * Whether the refresh menu item is kept. It is only set true when the playlist is expandable,
     * and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is shown. It is cleared by that dialog's OK button
     * and by cancelling it, and is saved so the dialog's text can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Whether the track list comes from the playlist manager (load, expand, save) rather than
     * being built directly from resources. It decides what onStop and onRestart do.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start the first track once both the service and the playlist are ready.
     * Both consumers clear it after acting.
     */
    private boolean autoPlayPending;

    /**
     * The playlist this screen shows. It may be swapped for the service's instance in
     * onServiceConnected or for the manager's copy in PlaylistManagerReceiver, so code should not
     * keep its own reference to an old value.
     */
    private Playlist playlist;
    private CacheManager pendingLoader;
    /**
     * Refreshed from podcast preferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource id for the app name, used in the fallback share text; -1 means it has not
     * been looked up yet.
     */
    int appNameResId = -1;
    /**
     * The sound being set up while permissions are requested: 1 ringtone, 2 notification, 3 alarm,
     * -1 none. It also serves as the runtime permission request code, which is why
     * onRequestPermissionsResult switches on the same values.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist position of the track waiting for a permission result, or -1. It is cleared
     * together with pendingRequestType on every finish, cancel or denial path.
     */
    private int pendingTrackIndex = -1;
    /**
     * Tint for enabled controls and text. The initial literal is replaced once applyThemeColors
     * runs at the end of onCreate.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when they are off. applyThemeColors sets it to a
     * blend of the toolbar colour and activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * Bound playback service, or null before connection and after onDestroy. Almost every control
     * path checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    /**
     * True only between onServiceConnected and unbind or disconnect.
     */
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop unbinds. onStart checks it so a second bind is not issued
     * while a connection is still pending.
     */
    private boolean bindRequested = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background pass that reconciles cache records with files on disk. onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    /**
     * Feature switches that decide which context menu entries appear and which context actions
     * run; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Primary toolbar colour reported by onToolbarSwatchReady and also painted behind the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Root view of the track info dialog. It is captured when the dialog is created so
     * onPrepareDialog and onSaveInstanceState can reach its children.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved with the instance state and reapplied once
     * the description is set; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog's sections. An empty or null value hides that section's heading,
     * rule and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved in the instance state, and its presence on
     * restore makes onCreate treat a fetch as in progress.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * A stream URI for which hasNewHtml returns false, making the info flow skip the HTML fetch
     * and show empty stream info. It is volatile because it may be read and written off the main
     * thread, and it is saved in the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Display rotation when the activity was created, or -1 if no display was returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra. It is consumed once by
     * onServiceConnected or refreshTrackList, whichever runs with both service and playlist ready,
     * then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Blinks the elapsed time while playback is paused. Each tick shows or hides the label and
     * flips blinkVisible, so ticks alternate visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first blink tick hides the label. stopBlinking forces it visible again,
     * whatever the phase.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its posts run on the activity's thread. That lets task
     * callbacks switch dialogs safely from showTrackInfo and onPrepareDialog.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Connection to the playback service. On connect it pulls the UI state, reconciles the
     * service's playlist with this screen's, and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through its binder's reference object, which may return null;
            // every use below is null-checked.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();

            serviceBound = true;
            // The UI is refreshed before the playlist check, so controls reflect whatever the
            // service is already playing.
            refreshPlaybackState();

            if (audioService != null) {
                // A paused session on this playlist resumes blinking, because the Paused broadcast
                // may have been sent while this screen was not registered.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean same = false;

                // A service with no playlist or an empty one is handed this screen's list, with
                // auto-play off, so playback does not start on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else  {
                    same = playlist.isSamePlaylist(servicePlaylist);
                }

                // When the service already holds the same playlist, its instance is adopted so the
                // current index and playback state are shared. The adapter is pointed at that
                // instance too, so row highlights follow the service.
                if (same) {
                    playlist = servicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
                    if (pa != null) {
                        pa.setPlaylist(servicePlaylist);
                    }
                }

                // The intent's track index wins over the generic auto-play flag. Both are cleared
                // so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons come from getShuffleMode and getRepeatMode, which prefer the stored
            // preferences over what the service reports.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // bindRequested is left true, so onStart does not bind again until onStop has unbound.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it points the service at its cache data files;
     * on disconnect it clears the bound flag and the pending loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // The shared cache file name is passed first, then this screen's own file to merge.
            // The cache service's handling of the two defines the effect, so keep this order.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio438136_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    // updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reading the position needs both the service and the seek bar; after onStop sets
            // seekBar to null, a queued run does nothing and does not reschedule.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // The service reports -1 when there is no usable position, so the label falls
                    // back to "0:00" instead of formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The loop reschedules only while playing, so it ends by itself on pause or
                    // stop; refreshPlaybackState posts it again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Last text put in the track title, kept even when the view is missing. It is saved across
     * recreation and compared with the no_track string to decide whether broadcasts may overwrite
     * or blank the title.
     */
    private String statusText;

    // Called first time activity is shown.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver here is local to the app, registered through this manager in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio438136_activity_title);
        // The controls layout is inflated into the stub at runtime. If inflation returns no view,
        // the stub is hidden so it takes no space.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own layout id instead of renaming it to an inflated
            // id.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields may already be set, so each lookup happens only when null;
        // updatePlayPauseButtons uses the same lazy pattern.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list size does not depend on its content, which lets RecyclerView skip full
        // relayouts when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Set when the saved state held an item whose info was being fetched; it forces the
        // playlist load below to ask for a fresh copy.
        boolean getTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState exactly, including its
            // digit, or the value is silently lost.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                getTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // A saved title is shown right away, before the service connects and
            // refreshPlaybackState may replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A negative default means no auto-play. The index is consumed once the service and
            // the playlist are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the playlist manager is already loading or expanding (for example after a rotation),
        // its result will arrive as a broadcast once onStart registers the receiver, so no second
        // request is sent.
        if (!Audio438136_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio438136_track_types,
                    R.array.Audio438136_track_files);

            // Expandable playlists load the saved JSON. The age limit is one day (86,400,000 ms)
            // normally, but 0 when a track info dialog was showing or being fetched, so that case
            // does not accept the one-day-old copy.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo || getTrackInfo)
                        ? 0L
                        : DateUtils.DAY_IN_MILLIS);
            } else {
                // A fixed playlist is built synchronously from the parallel resource arrays. It
                // uses the same id string as expandPlaylist, so playlists from both paths share an
                // id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio438136/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(
                        this,
                        R.array.Audio438136_track_files,
                        R.array.Audio438136_track_titles,
                        R.array.Audio438136_track_descriptions,
                        R.array.Audio438136_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                // Modes come from the stored preferences, so a rebuilt list keeps the user's last
                // shuffle and repeat choice.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // Building here means the adapter exists before onStart binds the service, so
                // onServiceConnected can find it.
                refreshTrackList();
            }
        } else {
            // Flags are recomputed only on a fresh start; after recreation the restored values are
            // already set.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio438136_track_types,
                        R.array.Audio438136_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Expansion still running from a previous instance shows the spinner. If the menu is
            // not created yet, startRefreshSpinner only marks it pending.
            if (Audio438136_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager mgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display disp = mgr.getDefaultDisplay();
        if (disp != null) {
            rotation = disp.getRotation();
        }

        // -1 asks applyThemeColors to take the tint from the toolbar theme. onToolbarSwatchReady
        // calls it again once the real colours are known.
        applyThemeColors(-1);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAgeMilliSecs is passed
     * through as the manager's age limit. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED; the second makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent(
                "com.lorlero.suara.srigala.ringthone.Audio438136.PlaylistManager.action.LOAD", null,
                this, Audio438136_PlaylistManager.class);

        intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME",
                "Audio438136_playlist.json");
        intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);

        startService(intent);
    }

    /**
     * Rebuilds the playlist from resources through the manager. A builder playlist carrying only
     * id, modes and owner class is stored as the manager's current playlist, and the resource
     * array ids are sent so the manager can fill it. The manager saves the result afterwards and
     * reports PLAYLIST_EXPANDED or an ERROR status, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.lorlero.suara.srigala.ringthone.Audio438136.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio438136_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio438136/playlist_2";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The template is stored before the intent is sent, so the manager finds it once it
        // handles EXPAND.
        Audio438136_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio438136_track_files);

        intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio438136_track_titles);

        intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio438136_track_descriptions);

        intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio438136_track_types);

        intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME",
                "Audio438136_playlist.json");
        intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshSpinner();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio438136_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker, passing this activity and the "material" style name.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens that may act as this activity's parent.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called once the toolbar colours are known. A primary of -1 leaves the controls background
     * unchanged; the text colour always goes to applyThemeColors, which treats -1 as "use the
     * theme".
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor,
                                        int actionBarTextColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout lc = (LinearLayout)findViewById(R.id.music_controls);
            if (lc != null) {
                lc.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(actionBarTextColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds to the playback service and registers the three local receivers. Every step is
     * guarded, so calling it again without an onStop in between does nothing twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so a changed preference takes effect when the user returns.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binding also creates the service if needed (BIND_AUTO_CREATE). bindRequested is set
        // first so a second onStart before the connection completes does not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.lorlero.suara.srigala.ringthone.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts: state, now-playing text, position, track change and error.
        // AudioServiceReceiver drops all of them unless the service is on this playlist.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorlero.suara.srigala.ringthone.broadcast.STATE_CHANGED");
            filter.addAction("com.lorlero.suara.srigala.ringthone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorlero.suara.srigala.ringthone.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorlero.suara.srigala.ringthone.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorlero.suara.srigala.ringthone.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter(
                    "com.lorlero.suara.srigala.ringthone.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.lorlero.suara.srigala.ringthone.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter2);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter3 = new IntentFilter(
                    "com.lorlero.suara.srigala.ringthone.Audio438136.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.lorlero.suara.srigala.ringthone.Audio438136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.lorlero.suara.srigala.ringthone.Audio438136.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.lorlero.suara.srigala.ringthone.Audio438136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.lorlero.suara.srigala.ringthone.Audio438136.PlaylistManager.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter3);
            }
        }

        // Pulls state right away. If the service is not connected yet this shows the idle UI, and
        // onServiceConnected refreshes again.
        refreshPlaybackState();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row is stored so refreshTrackList can scroll back to it.
        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * Mirrors onStart: saves the playlist, cancels background work, unbinds and unregisters, so no
     * callback reaches this activity while it is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is saving or expanding, so the playlist it is
        // still working on is not overwritten.
        if (playlistExpandable && !Audio438136_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is also checked, because a bind that has not connected yet must still be
        // undone.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these cached views makes refreshPlaybackState look them up again. A null title
        // view also lets it overwrite the title with the service's current text.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // A metadata task still running would report to this dead instance, so it is cancelled and
        // the pending item dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Coming back from the stopped state, an expandable playlist is brought up to date from the
     * manager's last recorded status: EXPANDED rebuilds from resources, SAVED reloads the file
     * with a one-day limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio438136_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only when a fetch is running; its presence on restore marks the
        // fetch as in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset of the info dialog is read only while it is showing. Otherwise
        // the last stored offset is not saved, and a restore reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The pending-spinner flag is saved under its own key name; the names must match those
        // read in onCreate.
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the platform is keeping a non-configuration object for the next instance;
        // onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the two managed dialogs: id 2 is the track info sheet and id 3 is an indeterminate
     * progress dialog shown while metadata is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is stored in trackInfoView as part of building the dialog, so
                // onPrepareDialog can fill its fields on each showDialog(2).
                dialog =
                    new AlertDialog.Builder(this)
                        .setView(
                            trackInfoView =
                                LayoutInflater.from(this).inflate(
                                    R.layout.audio_track_info, null))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Cancelling only acts if a task is running. It then stops the task, forgets the
                // item and removes the dialog, so the next showDialog(3) builds a fresh one and
                // onPrepareDialog starts a new fetch.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return (dialog);
    }

    /**
     * Fills dialogs just before they appear. For id 2 it copies the stored metadata into the
     * sheet; for id 3 it starts the fetch that will later replace the progress dialog with the
     * sheet.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Nothing is filled when the sheet was never inflated or is no longer meant to be
                // showing.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;

                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or missing title shows the no-title string; every other section
                        // is hidden instead.
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View hdg = trackInfoView.findViewById(R.id.artist_heading);
                    View ln = trackInfoView.findViewById(R.id.artist_line);
                    TextView tx = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider line and text are shown or hidden together. The same
                    // pattern repeats for album, year, stream info and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (hdg != null) {
                            hdg.setVisibility(View.VISIBLE);
                        }
                        if (ln != null) {
                            ln.setVisibility(View.VISIBLE);
                        }
                        if (tx != null) {
                            tx.setText(trackInfoArtist);
                            tx.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdg != null) {
                            hdg.setVisibility(View.GONE);
                        }
                        if (ln != null) {
                            ln.setVisibility(View.GONE);
                        }
                        if (tx != null) {
                            tx.setVisibility(View.GONE);
                        }
                    }

                    hdg = trackInfoView.findViewById(R.id.album_heading);
                    ln = trackInfoView.findViewById(R.id.album_line);
                    tx = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (hdg != null) {
                            hdg.setVisibility(View.VISIBLE);
                        }
                        if (ln != null) {
                            ln.setVisibility(View.VISIBLE);
                        }
                        if (tx != null) {
                            tx.setText(trackInfoAlbum);
                            tx.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdg != null) {
                            hdg.setVisibility(View.GONE);
                        }
                        if (ln != null) {
                            ln.setVisibility(View.GONE);
                        }
                        if (tx != null) {
                            tx.setVisibility(View.GONE);
                        }
                    }

                    hdg = trackInfoView.findViewById(R.id.year_heading);
                    ln = trackInfoView.findViewById(R.id.year_line);
                    tx = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (hdg != null) {
                            hdg.setVisibility(View.VISIBLE);
                        }
                        if (ln != null) {
                            ln.setVisibility(View.VISIBLE);
                        }
                        if (tx != null) {
                            tx.setText(trackInfoYear);
                            tx.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdg != null) {
                            hdg.setVisibility(View.GONE);
                        }
                        if (ln != null) {
                            ln.setVisibility(View.GONE);
                        }
                        if (tx != null) {
                            tx.setVisibility(View.GONE);
                        }
                    }

                    hdg = trackInfoView.findViewById(R.id.shoutcast_heading);
                    ln = trackInfoView.findViewById(R.id.shoutcast_line);
                    tx = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (hdg != null) {
                            hdg.setVisibility(View.VISIBLE);
                        }
                        if (ln != null) {
                            ln.setVisibility(View.VISIBLE);
                        }
                        if (tx != null) {
                            tx.setText(trackInfoShoutcast);
                            tx.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdg != null) {
                            hdg.setVisibility(View.GONE);
                        }
                        if (ln != null) {
                            ln.setVisibility(View.GONE);
                        }
                        if (tx != null) {
                            tx.setVisibility(View.GONE);
                        }
                    }

                    hdg = trackInfoView.findViewById(R.id.description_heading);
                    ln = trackInfoView.findViewById(R.id.description_line);
                    tx = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (hdg != null) {
                            hdg.setVisibility(View.VISIBLE);
                        }
                        if (ln != null) {
                            ln.setVisibility(View.VISIBLE);
                        }
                        if (tx != null) {
                            tx.setText(trackInfoDescription);
                            tx.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable, so it runs after
                            // the text change has been laid out; scrolling before that may not
                            // reach the target position.
                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (hdg != null) {
                            hdg.setVisibility(View.GONE);
                        }
                        if (ln != null) {
                            ln.setVisibility(View.GONE);
                        }
                        if (tx != null) {
                            tx.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                // fetch the track info of the pending item
                AudioItem item = pendingItem;
                // With no pending item there is nothing to fetch, so the error runnable is posted
                // to the handler.
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // Live streams fetch stream status HTML unless hasNewHtml is false for
                        // this URI; then the sheet opens with empty stream info and no request is
                        // made.
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;

                            Audio438136ShoutcastInfoListener onCompleted = new Audio438136ShoutcastInfoListener(this, item);

                            ShoutcastInfoTask htmlTask = new ShoutcastInfoTask(onCompleted);
                            infoTask = htmlTask;
                            htmlTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        Audio438136TrackInfoCallback onCompleted = new Audio438136TrackInfoCallback(this, item);

                        // Bundled assets are opened through the asset manager, prefixed with the
                        // playlist's asset folder when it has one. For example, folder "audio" and
                        // URI "howl.mp3" open "audio/howl.mp3".
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(onCompleted);
                            infoTask = assetTask;
                            try {
                                String path = item.uri;
                                if (playlist != null && playlist.assetFolder != null
                                        && !"".equals(playlist.assetFolder)) {
                                    path = playlist.assetFolder + "/" + item.uri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio438136ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Any other track's URI goes to the remote metadata task, which
                            // reports through the same callback as the asset task.
                            RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(onCompleted);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio438136TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Inflates the list menu. Share is shown as a toolbar action when enabled and removed
     * otherwise. Refresh is kept only for refreshable playlists, and a spinner start requested
     * before the menu existed happens here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes on each menu open. Any shuffle mode
     * other than SEQUENTIAL checks "on", and repeat defaults to "off" until the switch picks a
     * mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int checkId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                }

                item = submenu.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the transport and mode buttons. Commands go to the playback service as start-service
     * intents built from the service's own action names.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands the service this screen's playlist and starts at the
                        // playlist's current index, or index 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.TRACK_INDEX", startIndex);
                        intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // With the service on this playlist, prev and next are sent to it. Otherwise
                    // only the local cursor moves and the list redraws, so the next play starts
                    // from the newly chosen row.
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter;
                        if ((adapter = recyclerView.getAdapter()) != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter;
                        if ((adapter = recyclerView.getAdapter()) != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between the two shuffle modes; the toast says the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Handles options menu items. Items left unhandled, including the shuffle submenu choices
     * after they are applied, fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                Intent shareIntent;
                String nowPlayingText = "";
                String serviceText;
                // Share text comes from the service while a track is loaded: its now-playing text
                // (unless empty or the no_track string), followed by the item URI when shareable.
                // Otherwise it describes the playlist's current row. For example "Howl" with a
                // shareable URI gives the listening_to string around "Howl <uri>".
                if (audioService != null && audioService.isTrackLoaded()) {
                    serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0
                            && !serviceText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Nothing to describe falls back to "listening to" plus the app name, so the share
                // sheet never gets empty text.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText =
                        getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before the rebuild, so the refreshed list can
                // return to the same row.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                // Marked unhandled after applying, so the superclass still receives the selection.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices need a playlist. Without one they are left to the superclass and
                // nothing is stored.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Builds a row's context menu. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony; notification and alarm depend
            // only on their switches.
            if (ringtoneEnabled && hasPhoneHardware()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions carry no track and are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes position current and asks the service to play it. Nothing happens unless the adapter
     * has an item at that position and the service is connected.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter;
        AudioItem currentItem =
            (adapter = (PlaylistAdapter)recyclerView.getAdapter()) != null ?
                (AudioItem)adapter.getItem(position) : null;

        if (currentItem != null) {
            if (audioService != null) {
                // The service gets this screen's playlist with auto-play off; the TRACK_INDEX
                // extra then picks the track to start.
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached view lets the next refreshPlaybackState replace the title
                // with the new track's text.
                trackTitleView = null;

                // If the connection has dropped while audioService is still set, the same intent
                // is used to bind again; otherwise the UI is refreshed right away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackState();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the saved scroll position, then consumes any pending auto-play request.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter =
                new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio438136);
            recyclerView.setAdapter(adapter);
        } else {
            if ((adapter =
                    (PlaylistAdapter)recyclerView.getAdapter()) != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist. A paused session of this same playlist is not restarted, but the request
            // is still consumed.
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !same)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !same)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, updates the icon,
     * stores the mode and optionally shows message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reorders the local list.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when its order differs from the local one (or
            // there is no local list). When both are the same object it is not shuffled a second
            // time.
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name under PLAYLIST_MODE and committed synchronously;
                // getShuffleMode reads it back in preference to any playlist value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and get no toast; button taps pass the new state's text.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, then updates the icon and
     * stores the mode under REPEAT_MODE. The message works as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Finishes the storage permission request from saveTrackWithPermission, whose request code is
     * the sound type (1 ringtone, 2 notification, 3 alarm). When granted, the track stored in
     * pendingTrackIndex is set as that sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                               String[] permissions,
                                               int[] grantResults) {
        boolean setIt = false;
        int ringtoneType = 0;

        switch (requestCode) {
            case 1:
                // A cancelled request delivers an empty results array, which is treated like a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setIt = true;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setIt = true;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setIt = true;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        if (setIt) {
            setAsSound(pendingTrackIndex, ringtoneType);
        }
        // Pending state is cleared on every path, granted or not, so a stale index is never
        // reused.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Runs a row's context action. The item id is the row position given in
     * onCreateItemContextMenu, and the group id selects the action. Handled groups return true and
     * others go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id;

        if ((id = item.getItemId()) != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case 1: // set as ringtone
                    if (ringtoneEnabled) {
                        // Setting a sound needs system-settings write access first (Android 6 and
                        // later). Without it the user is sent to the settings screen, and
                        // onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            saveTrackWithPermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2: // set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3: // set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4: // share track
                    Intent shareIntent = null;

                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(id);
                            String shareText = null;
                            if (item2 != null) {
                                // The row's description is shared, or "listening to" plus the app
                                // name if buildNowPlayingText returns nothing.
                                shareText = buildNowPlayingText(item2);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: // show track info
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            // The item is recorded before showDialog(3), because onPrepareDialog
                            // reads pendingItem to start the fetch.
                            pendingItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // download to cache and play
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        // Live streams and non-downloadable items are skipped, since only finite
                        // files can be cached.
                        if (item2 != null && item2.isDownloadable() && !item2.trackType.isLiveStream()) {
                            // Two separate request codes keep the playback PendingIntent and the
                            // nested reload PendingIntent distinct; PendingIntents that differ
                            // only in extras would otherwise match and share extras.
                            int requestCode = RequestCodeGenerator.next();

                            Playlist servicePlaylist = playlist;
                            String contentTitle = item2.title;

                            Intent intent = new Intent("com.lorlero.suara.srigala.ringthone.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.TRACK_INDEX", id);
                            intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYER_TYPE", 0);

                            if (servicePlaylist != null) {
                                intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYLIST_ID",
                                        servicePlaylist.id);
                            }

                            intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio438136_PlaylistManager.getKeyPrefix());

                            if (contentTitle != null && !contentTitle.isEmpty()) {
                                intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.TITLE", contentTitle);
                            }

                            // The playback intent also carries a PendingIntent that reloads the
                            // saved playlist file, plus the playlist id and manager prefix; both
                            // go with the intent the cache service can fire once the download
                            // finishes.
                            Intent loadIntent =
                                Audio438136_PlaylistManager.createLoadIntent(
                                    this, "Audio438136_playlist.json");
                            intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                            PendingIntent pi = PendingIntent.getService(
                                this, requestCode, intent, 0);

                            if (pi == null) {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent starts it with auto-play on and the playback
                                // PendingIntent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri,
                                        false, true, pi);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.lorlero.suara.srigala.ringthone.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI",
                                            item2.uri);
                                    cacheIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY",
                                            true);
                                    cacheIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY_INTENT",
                                            pi);

                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12: // download to cache
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null && item2.isDownloadable() && !item2.trackType.isLiveStream()) {
                            // Same download without auto-play. The service is started by intent
                            // when not bound.
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent(
                                        "com.lorlero.suara.srigala.ringthone.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI",
                                        item2.uri);
                                cacheIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY",
                                        false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.downloadItem(item2.uri);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancelling needs the bound service; there is no intent fallback for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                case 14:
                case 15: // play cached file
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause acts only when the service holds this playlist and this row is its
                        // current track, so a menu for another row cannot pause unrelated
                        // playback.
                        if (same && playlist.isCurrentIndex(id)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (same && playlist.isCurrentIndex(id)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18: // reset
                    if (audioService != null && playlist != null) {
                        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                        boolean update = false;

                        // Reset rewinds playback only for the current track of the service's
                        // playlist; in both branches the cached size is set to 0 when the cache
                        // service is bound. The list redraws only if something changed.
                        if (same && playlist.isCurrentIndex(id)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(
                                        playlist.getTrackUri(id), 0);
                            }
                            update = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(
                                    playlist.getTrackUri(id), 0);
                            update = true;
                        }

                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete from cache
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            // Deletion goes through a DELETE intent when the cache service is not
                            // bound.
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent(
                                        "com.lorlero.suara.srigala.ringthone.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI",
                                        item2.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteItem(item2.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return (true);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Validates in order (external storage mounted, playlist present, index valid, not a live
     * stream, ringtone only with telephony), then starts SetRingtoneService with the item, the
     * playlist's asset folder and the RingtoneManager type. Each failing check shows its own
     * toast.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorlero.suara.srigala.ringthone.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.lorlero.suara.srigala.ringthone.SetRingtoneService.AUDIO_FOLDER",
                                playlist.assetFolder);
                        intent.putExtra("com.lorlero.suara.srigala.ringthone.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops the blink and forces the label visible, because the last tick may have left it hidden.
     * Nothing happens before the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the system "modify system settings" screen
        if (requestCode == 50) {
            // Returning from the settings screen with write access granted continues to the
            // storage permission step for the remembered track. If access was not granted, the
            // pending request is dropped.
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    saveTrackWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Second permission step: ensures external storage write permission, then sets the sound. The
     * request is stored first because the permission callback and the rationale dialog finish it
     * later.
     */
    private void saveTrackWithPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says to show a rationale, the explanation dialog runs first and its
            // OK button makes the actual request; the pending request type is read at that later
            // time.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio438136.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                return;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request type doubles as the request code, which onRequestPermissionsResult maps
            // back to a RingtoneManager type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestType);
            return;
        }
        // Permission already held, so the sound is set right away and the pending state cleared.
        switch (requestType) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First permission step: explains why settings access is needed, then opens the system
     * write-settings screen for this package. Request code 50 ties its return to onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lorlero.suara.srigala.ringthone"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * dismissing the dialog goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Ends a metadata fetch. Task state is cleared right away, and the dialog swap is posted so it
     * runs on the handler's thread even when called from a background callback: the progress
     * dialog is removed, the fields filled, the scroll reset and the info sheet shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillShoutcastInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Package-visible static wrappers that let code outside this class reach this instance's
     * private metadata state.
     */
    static void showTrackInfo(Audio438136 activity, AudioItem item, ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    static void resetTrackInfoScroll(Audio438136 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void clearTrackInfoTask(Audio438136 activity) {
        activity.infoTask = null;
    }

    static void clearTrackInfoItem(Audio438136 activity) {
        activity.pendingItem = null;
    }

    /**
     * Fills the info sheet fields for item. With real stream info, the title gains the current
     * song after a blank line, and the stream section lists online status, listeners, peak,
     * maximum and bitrate on separate lines. Artist, album and year are always cleared, so those
     * sections are hidden.
     */
    private void fillShoutcastInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.serverStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shuffle on keeps the current drawable and uses the active tint; off or any other mode
     * restores the plain shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat one swaps in the repeat-one drawable; all and off use the plain drawable. Both active
     * modes end with activeColor, and off or any other mode gets inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only if playing is true and the service
     * is on this playlist, so playback from another playlist leaves the play button visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, a file name is given and the resolved file exists
     * on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * False for null or for the URI stored in lastBadHtml; any other URI passes. When it is false,
     * the info flow skips the stream HTML request.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Moves the service's current track over to a newly loaded copy of the same playlist, then
     * hands the copy to the service. A service playing a different playlist is left untouched.
     */
    private void synchronizePlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Only a different instance needs remapping; when the service already holds the
                // old local object, its state moves with the object.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new list, first
                    // by item and then by URI. For example, a track at index 4 that moved to 2 is
                    // found by lookup, and newPlaylist's current index becomes 2.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied so the new list's rows show the correct playing or
                // paused marker.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Reuses a single toast, so rapid mode changes replace the text instead of stacking messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the control tints. color -1 derives the active tint from the contrast colour of the
     * toolbar theme's style; if no such style exists, activeColor keeps its previous value. The
     * inactive tint blends the toolbar colour with the active one, so off indicators look dimmer.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarStyle = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getStyleColor(this, toolbarStyle));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarStyle = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            inactiveColor = ThemeUtils.blendColors(ThemeUtils.getStyleColor(this, toolbarStyle), activeColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Looks up the total time view on first use, so it works after onStop or before the controls
     * are cached.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds "audio_event" from the activity type.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display label; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * The text is recorded in statusText even when the view cannot be found, so it is still saved
     * with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Mode preferences live in a fixed named file instead of the per-activity preferences, so they
     * do not depend on this activity's class name.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.lorlero.suara.srigala.ringthone.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored value, defaulting to OFF, is used whenever preferences are available. The
     * playlist and then the service are consulted only when loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a constant of the enum.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scroll state uses this activity's own preferences (getPreferences), unlike the shared mode
     * file. With no saved value it starts at row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, so 0 is stored instead.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The playlist's playback state name and current index are stored along
                        // with the scroll row.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar if needed, sets it to 0 and writes "0:00" as the elapsed time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when the service is bound and its playlist is the same playlist as this screen's;
     * most UI updates are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6 there is no runtime check for writing system settings, so it is treated
        // as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager is treated as phone hardware present; only an explicit
        // PHONE_TYPE_NONE blocks ringtone setting.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Compares with the literal value of Environment.MEDIA_MOUNTED; read-only media does not
        // count.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists, or records the request in
     * progressRunning for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            pending = false;
        } else {
            // the menu is not ready yet; start once it has been created
            pending = true;
        }
        progressRunning = pending;
    }

    /**
     * Collapses the action view if present, and also clears any pending start that was never
     * shown.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressRunning = false;
    }

    /**
     * Rebuilds the control strip from the service. When the service is on this playlist, it
     * enables seeking, sets the maximum and position, fills the time labels and title, and
     * restarts the progress loop if playing. Otherwise it shows the idle state and redraws the
     * list.
     */
    private void refreshPlaybackState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only if the view was just looked
                    // up again, nothing was shown yet, or the no_track placeholder is showing;
                    // text from broadcasts is otherwise kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is still the service's;
                // programmatic progress updates reach onProgressChanged with fromUser false and
                // are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: seeking disabled, times zeroed, the no_track title shown, blinking
            // stopped, and the list redrawn to clear any playing marker.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves the current playlist to the JSON file through the manager. The playlist is handed over
     * in a static slot before the intent, and the manager reports PLAYLIST_SAVED when done.
     */
    private void savePlaylistState() {
        Intent intent = new Intent(
                "com.lorlero.suara.srigala.ringthone.Audio438136.PlaylistManager.action.SAVE",
                null, this, Audio438136_PlaylistManager.class);
        intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME",
                "Audio438136_playlist.json");
        Audio438136_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio438136 activity;

        /**
         * Walks the playlist in the background and reconciles each cache record with the files on
         * disk and the service's state. Returns true if any record was changed, so onPostExecute
         * redraws the list.
         */
        @Override
        protected final Boolean doInBackground(Void... voids) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheLoaded = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDL = CachePrefs.isAutoDownloadEnabled();
                int size;
                String uri;
                AudioItem item;
                CacheItem cacheItem;
                AudioItem currentItem;
                boolean same;
                boolean sameTrack;

                if (activity.audioService != null) {
                    same = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    currentItem = same ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    size = activity.playlist.size();
                    cacheLoaded = false;

                    // Every loop checks isCancelled, so cancelling in onStop stops the walk
                    // between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            sameTrack = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.containsItem(uri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A record flagged as cached loses the flag when caching is
                                // disabled or its file is missing. A DOWNLOADED record without the
                                // flag gains it if the file exists, or is reset to NONE otherwise.
                                if (cacheItem.isCached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        cacheLoaded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheLoaded = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued downloadable non-live items are
                                // started. A record still marked playing or streaming for a track
                                // the service is not playing is set to STOPPED.
                                if (autoDL && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!same || !sameTrack) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        cacheLoaded = true;
                                    }
                                }
                            }

                            // The service's current track on this playlist gets STREAMING or
                            // PLAYING while playing, or PAUSED when paused.
                            if (same) {
                                if (sameTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                activity.audioService.isStreaming() ?
                                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                        cacheLoaded = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        cacheLoaded = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file reconciliation runs; a record that
                    // already matches its file is skipped with continue and does not count as a
                    // change.
                    size = activity.playlist.size();
                    cacheLoaded = false;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;

                            if (activity.audioCacheService.containsItem(uri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.isCached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheLoaded = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return (cacheLoaded);
        }

        @Override
        protected final void onPostExecute(Boolean cacheLoaded) {
            // Results of a cancelled run are ignored; otherwise the list redraws only when a
            // record changed.
            if (!isCancelled()) {
                if (cacheLoaded) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter;
                        if ((adapter =
                                activity.recyclerView.getAdapter()) != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds the share text for one item. It uses the title plus artist, album and year in
     * parentheses, joined by ", " and only for fields that are present, then the URI if shareable.
     * For example "Howl", artist "Pack", album "Night" gives "Howl (Pack, Night)". Without a title
     * only the bare URI is used; with nothing at all it returns "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() == 0) {
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlaying += album;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying += year;
                            }
                        }
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                if (audioItem.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
        }

        // Non-empty text is wrapped in the listening_to string; empty stays empty so callers can
        // apply their own fallback.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Applies playback service broadcasts to the controls. Every broadcast is dropped unless the
     * service is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.lorlero.suara.srigala.ringthone.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                    intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.STATE");
                intent.getIntExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names an unknown state.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        // Preparing shows the pause button early and resets the position, so the
                        // strip looks active while the track loads.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop blanks the title unless the no_track placeholder is already
                        // showing.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing does a full refresh, which also restarts the progress loop and
                        // the seek listener.
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking elapsed time;
                        // Playing, Preparing and Stopped call stopBlinking.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so the playing marker follows the service.
                RecyclerView.Adapter adapter;
                if ((adapter = recyclerView.getAdapter()) != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorlero.suara.srigala.ringthone.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                        intent.getIntExtra("com.lorlero.suara.srigala.ringthone.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.lorlero.suara.srigala.ringthone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.lorlero.suara.srigala.ringthone.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. Non-empty text that arrives after the
                // service stopped blanks the title instead, unless the placeholder is already
                // showing.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.lorlero.suara.srigala.ringthone.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorlero.suara.srigala.ringthone.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorlero.suara.srigala.ringthone.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lorlero.suara.srigala.ringthone.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces this screen's, a
     * missing file triggers a rebuild from resources, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorlero.suara.srigala.ringthone.Audio438136.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist or holds the same playlist as the old one, and then the new copy is
                // handed over below.
                boolean wasPlaying = audioService == null ? false :
                        audioService.getPlaylist() == null ? true :
                                audioService.getPlaylist().isSamePlaylist(playlist);

                // Modes are read before the swap, and the stored preferences override whatever the
                // loaded file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio438136_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                } else {
                    return;
                }

                // Called before the list refresh, so the adapter sees the current index carried
                // over from the service.
                synchronizePlaylistState(playlist);

                refreshTrackList();

                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());

                // The merged playlist is written back right away, so the file keeps the modes just
                // applied.
                savePlaylistState();

                if (wasPlaying) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                }

                refreshPlaybackState();

                // Blinking resumes when the newly adopted playlist is paused in the service.
                if (audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.lorlero.suara.srigala.ringthone.Audio438136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved file could be loaded, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.lorlero.suara.srigala.ringthone.Audio438136.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as for a loaded playlist, except the result is not saved here; the
                // manager was told to save after expanding. The spinner stops even if no playlist
                // came back.
                boolean wasPlaying = audioService == null ? false :
                        audioService.getPlaylist() == null ? true :
                                audioService.getPlaylist().isSamePlaylist(playlist);

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio438136_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    synchronizePlaylistState(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                stopRefreshSpinner();

            } else if ("com.lorlero.suara.srigala.ringthone.Audio438136.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.lorlero.suara.srigala.ringthone.Audio438136.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName =
                    intent.getStringExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status extra names an unknown status. Only an
                    // expansion error has a visible effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
