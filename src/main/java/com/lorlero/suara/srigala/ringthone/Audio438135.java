/*
 * Drives one audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and controls playback by sending action intents to AudioService, which
 * it binds in onStart and unbinds in onStop. Playlists whose track arrays allow expansion are
 * loaded, expanded and saved by Audio438135_PlaylistManager, which answers through local
 * broadcasts handled by PlaylistManagerReceiver; AudioServiceReceiver mirrors player state onto
 * the seek bar, time labels and play/pause buttons. Shuffle and repeat modes persist in shared
 * preferences and are applied to both the local playlist and the service's playlist. A per-track
 * context menu sets the track as ringtone, notification or alarm sound after permission steps,
 * shares it, or opens a track-info dialog filled by background tasks.
 */
package com.lorlero.suara.srigala.ringthone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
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

import com.lorlero.suara.srigala.ringthone.AudioService.PlaybackState;
import com.lorlero.suara.srigala.ringthone.Playlist.AdvanceReason;
import com.lorlero.suara.srigala.ringthone.Playlist.ExpansionMode;
import com.lorlero.suara.srigala.ringthone.Playlist.PlaylistBuilder;
import com.lorlero.suara.srigala.ringthone.Playlist.RepeatMode;
import com.lorlero.suara.srigala.ringthone.Playlist.ShuffleMode;

import java.io.IOException;

/**
 * The activity is itself the click listener for every player button, and it acts as item-click and
 * context-menu callback for PlaylistAdapter; refreshAdapter passes this for all three roles.
 */
public class Audio438135 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.AudioItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean isFirstRun = true;
    private static final String PACKAGE_NAME_PREFIX = "com.lorlero.suara.srigala.ringthone";
    /**
     * The same file name goes into the LOAD, SAVE and EXPAND intents, so all three manager actions
     * work on one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio438135_playlist.json";
    /**
     * Given to both the playlist built inline in onCreate and the placeholder passed to the
     * manager in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio438135/playlist_1";
    /**
     * Stored with getPreferences, the activity's own preferences, not the file returned by
     * getAppPrefs.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. KEY_GETTING_TRACK_INFO holds the
     * item whose info was being fetched, so a recreated activity can start that lookup again when
     * its progress dialog is prepared.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_LAST_BAD_7 = "LastBad7Html";
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Request code for the system write-settings screen. It differs from the runtime-permission
     * codes 1 to 3, so onActivityResult can tell it apart.
     */
    private static final int REQUEST_CODE_CHANGE_WRITE_SETTINGS = 50;

    /**
     * Each code is also the runtime-permission request code, which tells
     * onRequestPermissionsResult which sound type to set. The values match context-menu groups 1
     * to 3, and onContextItemSelected maps them explicitly.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    /**
     * These two fields carry the chosen action and list position across the permission and
     * settings round trips. -1 means nothing is pending. They are reset on cancel, on refusal and
     * after the sound has been set.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once.
     */
    int appNameResId = -1;

    /**
     * Static and without state, so one instance serves every activity instance.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    private int toolbarSwatchColor;
    private LocalBroadcastManager broadcastManager;
    private String statusText;
    /**
     * This starting colour stays in use until applyThemeColors replaces it, which it does either
     * from the toolbar theme or from a colour passed in.
     */
    private int secondaryColor = -536870913;
    /**
     * True when the track arrays need the playlist manager. It decides between manager loading and
     * inline building in onCreate, and it also controls the manager sync in onRestart and the save
     * in onStop.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused, so a rapid series of messages replaces the text instead of queueing
     * several toasts.
     */
    private Toast statusToast = null;
    private int accentColor = -536870913;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used
     * once, by refreshAdapter or by the service connection, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 starts once both a playlist and a connected service are available; both
     * consumers then clear it.
     */
    private boolean autoPlayPending;

    /**
     * Each menu flag controls both whether the context-menu entry is added and whether its
     * selection is acted on.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * True keeps the share action pinned to the toolbar; false removes it from the options menu.
     */
    private boolean shareInOptionsMenu = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private int lastRotation = -1;
    /**
     * Inflated in onCreateDialog. onPrepareDialog reads it to fill the sections, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is open. The dialog's OK button and cancel clear it. It is
     * saved across recreation, and while it is set onCreate loads the playlist with a max age of
     * 0.
     */
    boolean showingTrackInfo;
    private TextView totalTimeView;
    private Playlist playlist;
    /**
     * The trackInfo strings are rendered by onPrepareDialog; a null or empty value hides that
     * section's heading, rule and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    /**
     * Scroll offset of the info dialog. onSaveInstanceState captures it, and it is applied after
     * layout through a posted runnable.
     */
    int trackInfoScrollY;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * isNewBadHtml compares against this value: a live stream whose uri equals it skips the
     * network lookup and shows empty stream info. volatile makes a write from another thread
     * visible here.
     */
    volatile String lastBadHtml;
    /**
     * Non-null while a track-info lookup is requested or running. onPrepareDialog reads it to
     * choose and start the lookup.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * bindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either is set, so a bind that has not yet connected is released
     * as well.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Null when the refresh action was removed or the menu has not been built yet;
     * startRefreshAnimation then defers the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the refresh menu item existed. onCreateOptionsMenu
     * starts the spinner once the item is built.
     */
    private boolean startProgressWhenReady;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio438135_activity_title);

        // The player controls are inflated from a ViewStub. NO_ID lets the inflated root keep the
        // id from its own layout, and the stub is hidden if inflation yields nothing.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseVisibility toggles
        // them later. Every button is optional, so each lookup is null-checked.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler view must exist; the later calls on it are not null-guarded. Fixed size is
        // declared because content changes do not resize the view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) appNameResId = AppUtils.getAppNameResId(this);

        // Becomes true when a track-info lookup was in progress before recreation; it forces a
        // fresh playlist load below.
        boolean needInfoData = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7);
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingInfoItem != null) needInfoData = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Puts back the last title shown before the service reconnects, so the bar is not
            // empty in the meantime.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // This instance starts with no auto-play request; only autoPlayTrack from the intent can
        // trigger playback.
        autoPlayPending = false;

        // When the manager is already loading or expanding, for example for a previous instance of
        // this screen, no new request is sent. Its completion broadcast reaches the receiver
        // registered in onStart.
        if (!Audio438135_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio438135_track_types,
                    R.array.Audio438135_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is used when the info dialog is shown or pending; otherwise it is
                // one day, 24*60*60*1000 = 86,400,000 ms.
                long maxAge = (showingTrackInfo || needInfoData) ? 0 : (24 * 60 * 60 * 1000);
                loadPlaylist(maxAge);
            } else {
                // A playlist that cannot expand is built synchronously from the four resource
                // arrays, without the manager.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio438135_track_files,
                        R.array.Audio438135_track_titles,
                        R.array.Audio438135_track_descriptions,
                        R.array.Audio438135_track_types);
                tracksBuilder.expansionMode = ExpansionMode.AUTOMATIC;
                // The modes come from saved preferences first (see getEffectiveShuffleMode), so
                // the user's last choice survives rebuilding the playlist.
                tracksBuilder.shuffleMode = getEffectiveShuffleMode();
                tracksBuilder.repeatMode = getEffectiveRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                // Installs the adapter, restores the scroll position and may start auto-play.
                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are worked out again here; on
            // recreation they were already restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio438135_track_types,
                        R.array.Audio438135_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Resumes the spinner for an expansion started earlier. If the menu is not built yet,
            // startRefreshAnimation defers it through startProgressWhenReady.
            if (Audio438135_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the accent colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value = false;

        // value records whether a case handled the item. The result is ORed with super, so
        // unhandled ids such as home reach AndromoActivity.
        switch (item.getItemId()) {
            // The share text is chosen in this order: the service's now-playing text plus the
            // current item's shareable uri; otherwise the local current item through describeItem;
            // otherwise a generic listening-to line with the app name.
            case R.id.share: {
                String msg = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as a title.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        // A single space separates the title from the uri; with no title, the uri
                        // stands alone.
                        if (msg.length() > 0) msg += " ";
                        msg += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    msg = describeItem(audioItem);
                }

                if (msg.length() == 0) msg = getString(R.string.listening_to,
                        AppUtils.getAppName(this, appNameResId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                value = true;

                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            // The repeat choices count as handled only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    value = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    value = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    value = true;
                }
                break;
            }
            // Shows the no-current-track toast in every case.
            case R.id.goto_current_track: {
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                value = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so that restoreListPosition, called through
                // refreshAdapter when the expanded playlist arrives, returns to the same place.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                value = true;
                break;
            }
            case R.id.stop: {
                // The stop action and service class come from the bound service, so nothing is
                // sent before the service connects.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                value = true;

                break;
            }
        }

        return value || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned and given the share icon; when sharing is off it is removed
        // entirely.
        if (shareInOptionsMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                int iconResId = R.drawable.ic_share_black_24dp;
                menuItem.setIcon(iconResId);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists. If an expansion began before the
        // menu existed, the deferred spinner starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses AndromoActivity's three-argument overload, which returns the platform's
        // onCreateOptionsMenu result.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int i = v.getId();
            // Play hands the local playlist to the service and then sends the play action with the
            // local current index, or 0 when there is no playlist.
            if (i == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // trackIndex is set to 0 on every playlist handoff in this class.
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.TRACK_INDEX", trackIndex);

                    intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (i == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pause);
                }

            } else if (i == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stop);
                }

            } else if (i == R.id.prev) {
                // When the service holds this playlist, the service moves to the previous track.
                // Otherwise only the local selection moves and the list is redrawn; nothing plays.
                if (isPlayingThisPlaylist()) {
                    Intent prev = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prev);

                } else if (playlist != null) {
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (i == R.id.next) {
                // Same split as for previous: the service advances, or only the local selection
                // moves with a MANUAL reason.
                if (isPlayingThisPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(next);

                } else if (playlist != null) {
                    playlist.moveToNext(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (i == R.id.indicator_shuffle) {
                // Toggles between the two modes and shows a toast naming the new state.
                if (getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    String msg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(ShuffleMode.SHUFFLE, msg);

                } else {
                    String msg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(ShuffleMode.SEQUENTIAL, msg);
                }

            } else if (i == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                RepeatMode repeatMode = getEffectiveRepeatMode();

                switch (repeatMode) {
                    case OFF: {
                        String msg = getString(R.string.repeating_current_song);
                        setRepeatMode(RepeatMode.ONE_TRACK, msg);
                        break;
                    }
                    case ONE_TRACK: {
                        String msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(RepeatMode.ALL_TRACKS, msg);
                        break;
                    }
                    case ALL_TRACKS: {
                        String msg = getString(R.string.repeat_is_off);
                        setRepeatMode(RepeatMode.OFF, msg);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position adds no entries. The menu group encodes the action (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share), and the item id carries the list position
        // that onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony; see hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // A position of -1 goes straight to super.
        if (itemId != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                case 1: {
                    // Each sound type goes through two steps. Without the write-settings
                    // permission, the user is first sent to the settings screen and
                    // onActivityResult continues the action; with it, the storage permission step
                    // follows.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RINGTONE_REQUEST_CODE, itemId);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(NOTIFICATION_REQUEST_CODE, itemId);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(ALARM_REQUEST_CODE, itemId);
                        } else {
                            requestWriteSettingsPermission(ALARM_REQUEST_CODE, itemId);
                        }
                    }
                    break;
                }
                // Sharing a single track uses the same describeItem text and app-name fallback as
                // the toolbar share action.
                case 4: {
                    if (shareMenuEnabled) {
                        int errorResId;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String msg = describeItem(audioItem);

                                if (msg.length() == 0)
                                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);

                            } else {
                                intent = null;
                                errorResId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(
                                        this,
                                        errorResId,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            intent = null;
                            errorResId = R.string.error_no_playlist;
                            Toast.makeText(
                                    this,
                                    errorResId,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // The item is stored before showDialog, because onPrepareDialog on the progress
                // dialog reads pendingInfoItem to start the lookup.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Other groups go to super. Groups 1 to 6 return true even when their feature flag
                // is off.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Second permission step: WRITE_EXTERNAL_STORAGE. The pending fields are stored first so the
     * asynchronous permission callback knows which action and row to finish.
     */
    private void setRingtoneWithPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a dialog is shown first. OK requests the permission with
            // pendingRequestCode; Cancel or dismissing the dialog clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio438135.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };

                showChoiceDialog(msg, clickListener, cancelListener);

            } else {
                // Without a rationale the permission is requested directly, and
                // onRequestPermissionsResult continues.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

            return;
        } else {
            // With the permission held, the request code is mapped to a RingtoneManager type and
            // the sound is set. An unknown code does nothing, and the pending action is cleared
            // either way.
            int type;
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFromItem(itemId, type);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFromItem(itemId, type);
                    break;
                case ALARM_REQUEST_CODE:
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtoneFromItem(itemId, type);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) the write-settings permission is granted at install, so no check is
        // needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);

        } else {
            return true;
        }
    }

    /**
     * The pending fields are stored so that onActivityResult can resume the action after the
     * system settings screen returns.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system write-settings page for this package. Its result
                        // comes back under REQUEST_CODE_CHANGE_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorlero.suara.srigala.ringthone"));
                        startActivityForResult(intent, REQUEST_CODE_CHANGE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };

        showChoiceDialog(msg, clickListener, cancelListener);
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, not a
     * live stream, telephony for the ringtone type. Each failure shows its own toast. On success
     * the item, the asset folder and the type go to SetRingtoneService.
     */
    private void setRingtoneFromItem(final int itemId, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();

                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorlero.suara.srigala.ringthone.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lorlero.suara.srigala.ringthone.SetRingtoneService.AUDIO_FOLDER",
                                playlist.assetFolder);
                        intent.putExtra("com.lorlero.suara.srigala.ringthone.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);

                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are mapped; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(id);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio438135_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
        return;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource. AndromoActivity uses the first one
        // as the up target.
        Resources resources = getResources();
        int resId = R.array.activity_000_classes;
        return resources.getStringArray(resId);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int secondaryColor) {
        // A swatch of -1 means no colour, and the controls background is left as it is.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            // The controls root is looked up by the stub's id and must be a LinearLayout for this
            // cast to succeed.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);

            }
        }

        // The parameter shadows the field of the same name. Its value becomes the accent colour,
        // unless it is -1, in which case applyThemeColors derives the colour from the theme.
        applyThemeColors(secondaryColor);
    }

    /**
     * Builds the lowercase type plus a suffix: "Audio" becomes "audio_event".
     */
    private static String getEventName() {
        String type = "Audio";
        String lowerCase = type.toLowerCase();
        return lowerCase + "_event";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // After the settings screen returns, the permission is checked again. If it is granted
            // and an action is still pending, the flow continues to the storage permission step;
            // otherwise the pending action is dropped.
            case REQUEST_CODE_CHANGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingItemId);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                // Only the first grant result is checked. A refusal sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending action is cleared after the switch in every case, including unrelated
        // request codes. This comes after setRingtoneFromItem has already read pendingItemId.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the scroll position, playback state and current track in the activity preferences
        // before the screen goes to the background.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag marks a configuration-change restart in progress; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only playlists run by the manager are synced here. EXPANDED status triggers a new
        // expansion, SAVED triggers a load with a one-day max age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus expansionStatus = Audio438135_PlaylistManager.getStatus(this);

            if (expansionStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (expansionStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags stop a second bind while one is pending or active; onStop clears both
        // after unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The connection is handled
            // by audioConnection.
            Intent intent = new Intent("com.lorlero.suara.srigala.ringthone.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field back to null, so start and stop always pair up.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorlero.suara.srigala.ringthone.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorlero.suara.srigala.ringthone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorlero.suara.srigala.ringthone.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorlero.suara.srigala.ringthone.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorlero.suara.srigala.ringthone.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.lorlero.suara.srigala.ringthone.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorlero.suara.srigala.ringthone.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.lorlero.suara.srigala.ringthone.Audio438135.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorlero.suara.srigala.ringthone.Audio438135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorlero.suara.srigala.ringthone.Audio438135.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorlero.suara.srigala.ringthone.Audio438135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorlero.suara.srigala.ringthone.Audio438135.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the seek bar at once; before the service connects, this shows the disabled
        // no-track state.
        updateSeekBar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item being looked up is saved only while a lookup is pending.
        if (pendingInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingInfoItem);
        }

        outState.putString(KEY_LAST_BAD_7, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is captured only while the dialog is open; otherwise the key is absent
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();

        // A manager-run playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio438135_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Unbinds even if the connection never arrived, because bindRequested alone counts.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached view references are dropped so the next lookups after a restart find the current
        // views.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears any deferred spinner request.
        stopRefreshAnimation();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Ids for the managed dialogs shown through showDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Looked up lazily by setTrackTitle. Setting it to null forces a fresh lookup and, in
     * updateSeekBar, a fresh title.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Flipped by each blink tick to alternate the visibility of the time label.
     */
    private boolean blinkState = false;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The track-info view is inflated each time this dialog is created. Both OK and cancel
            // clear showingTrackInfo, so a later recreation does not reopen the dialog.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();

                break;
            }
            // Indeterminate progress shown during a lookup. Cancelling it stops the task and
            // removes the dialog, so the next request builds a new one.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Nothing happens if no task was started, for example when the lookup
                        // ended in the error runnable.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            TextView textView;

            // Stops when the dialog is being restored after it was closed, or when its view does
            // not exist.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            textView = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (textView != null) {
                String txtValue;
                // A null or empty title falls back to the no-title string.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    txtValue = trackInfoTitle;
                } else {
                    int txtResId = R.string.track_has_no_title;
                    txtValue = getString(txtResId);
                }

                textView.setText(txtValue);
            }

            View artistHdr = trackInfoView.findViewById(R.id.artist_heading);
            View artistRule = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // The same pattern repeats for artist, album, year, stream status and description: the
            // heading, rule and text are shown together for a non-empty value and hidden together
            // otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHdr != null) {
                    artistHdr.setVisibility(View.VISIBLE);
                }

                if (artistRule != null) {
                    artistRule.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }

            } else {
                if (artistHdr != null) {
                    artistHdr.setVisibility(View.GONE);
                }

                if (artistRule != null) {
                    artistRule.setVisibility(View.GONE);
                }

                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHdr = trackInfoView.findViewById(R.id.album_heading);
            View albumRule = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHdr != null) {
                    albumHdr.setVisibility(View.VISIBLE);
                }

                if (albumRule != null) {
                    albumRule.setVisibility(View.VISIBLE);
                }

                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }

            } else {
                if (albumHdr != null) {
                    albumHdr.setVisibility(View.GONE);
                }

                if (albumRule != null) {
                    albumRule.setVisibility(View.GONE);
                }

                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHdr = trackInfoView.findViewById(R.id.year_heading);
            View yearRule = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHdr != null) {
                    yearHdr.setVisibility(View.VISIBLE);
                }

                if (yearRule != null) {
                    yearRule.setVisibility(View.VISIBLE);
                }

                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }

            } else {
                if (yearHdr != null) {
                    yearHdr.setVisibility(View.GONE);
                }

                if (yearRule != null) {
                    yearRule.setVisibility(View.GONE);
                }

                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHdr = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHdr != null) {
                    shoutcastHdr.setVisibility(View.VISIBLE);
                }

                if (shoutcastRule != null) {
                    shoutcastRule.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }

            } else {
                if (shoutcastHdr != null) {
                    shoutcastHdr.setVisibility(View.GONE);
                }

                if (shoutcastRule != null) {
                    shoutcastRule.setVisibility(View.GONE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHdr = trackInfoView.findViewById(R.id.description_heading);
            View descriptionRule = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHdr != null) {
                    descriptionHdr.setVisibility(View.VISIBLE);
                }

                if (descriptionRule != null) {
                    descriptionRule.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after layout has measured the new
                    // description; scrolling before that has no content height to scroll within.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                if (descriptionHdr != null) {
                    descriptionHdr.setVisibility(View.GONE);
                }

                if (descriptionRule != null) {
                    descriptionRule.setVisibility(View.GONE);
                }

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks the lookup for the pending item. A live stream gets a stream info fetch,
            // unless its uri equals lastBadHtml, in which case empty stream info is shown. A
            // packaged asset gets AssetTrackInfoTask. Anything else gets RemoteTrackInfoTask on
            // the uri. With no pending item, the error runnable is posted.
            AudioItem audioItem;

            audioItem = pendingInfoItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingInfoItem = audioItem;

                        Audio438135ShoutcastInfoListener completeListener = new Audio438135ShoutcastInfoListener(this, audioItem);
                        ShoutcastInfoTask fetchTask = new ShoutcastInfoTask(completeListener);
                        // Kept in infoTask so that cancelling the dialog or destroying the
                        // activity can cancel the fetch.
                        infoTask = fetchTask;

                        fetchTask.execute(new String[]{audioItem.uri});
                        return;
                    }

                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }

                pendingInfoItem = audioItem;

                Audio438135TrackInfoCallback completeListener = new Audio438135TrackInfoCallback(this, audioItem);

                if (audioItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(completeListener);
                    infoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.assetFolder : null;

                        // A non-empty asset folder is put in front of the file name: folder
                        // "sounds" and uri "a.mp3" open "sounds/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            uri = folder + "/" + uri;
                        }

                        AssetFileDescriptor fd = getAssets().openFd(uri);

                        // The descriptor is handed over to the task, which closes it when it
                        // finishes.
                        assetTask.execute(new AssetFileDescriptor[]{fd});

                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup is abandoned and the info
                        // dialog is shown through a posted Audio438135ShowTrackInfoRunnable,
                        // without metadata.
                        e.printStackTrace();

                        infoTask = null;
                        pendingInfoItem = null;

                        if (handler != null) {
                            handler.post(new Audio438135ShowTrackInfoRunnable(this, audioItem));
                        }
                    }
                    return;
                }

                RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(completeListener);
                infoTask = fileTask;
                fileTask.execute(new String[]{audioItem.uri});
                return;
            }

            if (handler != null) {
                handler.post(new Audio438135TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service is playing. It stops once playback stops, the
     * service reference is gone, or onStop has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.formatTime(position);
                    setCurrentTimeText(timeText);

                } else {
                    // A position of -1 means none is known; the label shows 0:00.
                    seekBar.setProgress(position);
                    String text = "0:00";
                    setCurrentTimeText(text);
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * Created when the activity is constructed, so it posts work to the thread that built the
     * activity.
     */
    private final Handler handler = new Handler();

    private void applyThemeColors(int themeColor) {
        // With -1, the accent is the contrast colour of the toolbar style, if a toolbar theme
        // exists. Otherwise the given colour is used.
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getStyleColor(this, toolbarTheme));
                themeColor = primaryColor;
                accentColor = primaryColor;
            }

        } else {
            accentColor = themeColor;
        }

        // The secondary colour blends the toolbar colour with the accent and is used for the
        // shuffle and repeat indicators in their inactive state. Without a toolbar theme it equals
        // the accent.
        secondaryColor = accentColor;

        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.blendColors(ThemeUtils.getStyleColor(this, toolbarTheme), accentColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_title);
        if (trackTextView != null)
            trackTextView.setTextColor(accentColor);

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null)
            timeTextView.setTextColor(accentColor);

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(accentColor);

        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative positions are ignored, so no play request is sent for them.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The local selection is updated even when the service is not connected yet.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Without an adapter there is no item, and nothing is sent to the service.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            // Auto-play is turned off on the service before the explicit play action, here and in
            // the service connection callback.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio438135.this, audioService.getClass());
            intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.TRACK_INDEX", index);
            startService(intent);
            // Setting this to null makes updateSeekBar take the new track's title from the
            // service.
            trackTitleView = null;

            // If the service is not bound yet, it is bound with the same intent, so the connection
            // callback takes over. Otherwise the seek bar is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else updateSeekBar();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the effective mode each time the menu is shown.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                int shuffleModeMenuItemId;
                ShuffleMode shuffleMode = getEffectiveShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleModeMenuItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleModeMenuItemId = R.id.shuffle_mode_on;
                }

                MenuItem checkMenuItem = subMenu.findItem(shuffleModeMenuItemId);
                if (checkMenuItem != null) {
                    checkMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int repeatModeMenuItemId;
                RepeatMode repeatMode = getEffectiveRepeatMode();

                switch (repeatMode) {
                    // default is placed with OFF, so any unlisted mode checks the off entry.
                    default:
                    case OFF:
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem checkMenuItem = subMenu.findItem(repeatModeMenuItemId);
                if (checkMenuItem != null) {
                    checkMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * These static package-level methods let other classes in the package reach private state of
     * an activity instance, including the private showTrackInfo.
     */
    static void showTrackInfo(Audio438135 audio, AudioItem item, ShoutcastInfo shoutcastInfo) {
        audio.showTrackInfo(item, shoutcastInfo);
    }

    static void clearTrackInfoTask(Audio438135 audio) {
        audio.infoTask = null;
    }

    static void clearTrackInfoItem(Audio438135 audio) {
        audio.pendingInfoItem = null;
    }

    static void resetTrackInfoScroll(Audio438135 audio) {
        audio.trackInfoScrollY = 0;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // The task and pending item are cleared at once, so a cancel arriving before the posted
        // work runs finds no task.
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not dismissed, so the next lookup builds a
                    // fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The empty info is recognised by reference, so only the exact
                    // ShoutcastInfo.empty() result takes the plain branch.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String statusText;
                        String lineSeparator = System.getProperty("line.separator");

                        String streamTitle = shoutcastInfo.getSongTitle();
                        if (streamTitle.length() > 0) {
                            // A non-empty stream title goes under the item title after a blank
                            // line: title "Radio" and stream title "Song" become "Radio", an empty
                            // line, then "Song".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + streamTitle;

                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero server status is shown as online, zero as offline.
                        boolean onlineStatus = shoutcastInfo.serverStatus != 0;
                        if (onlineStatus) {
                            int statusResId = R.string.metadata_status_online;
                            statusText = getString(statusResId);
                        } else {
                            int statusResId = R.string.metadata_status_offline;
                            statusText = getString(statusResId);
                        }

                        int statusDetailsResId = R.string.metadata_current_listeners;
                        // The listener counts, peak, maximum and bitrate are each added on their
                        // own line below the online line.
                        String listenerStatus = getString(statusDetailsResId,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                        statusText += lineSeparator + listenerStatus;

                        statusDetailsResId = R.string.metadata_peak_listeners;
                        listenerStatus = getString(statusDetailsResId,
                                shoutcastInfo.peakListeners);
                        statusText += lineSeparator + listenerStatus;

                        statusDetailsResId = R.string.metadata_max_listeners;
                        listenerStatus = getString(statusDetailsResId,
                                shoutcastInfo.maxListeners);
                        statusText += lineSeparator + listenerStatus;

                        statusDetailsResId = R.string.metadata_bitrate;
                        listenerStatus = getString(statusDetailsResId,
                                shoutcastInfo.bitrate);
                        statusText += lineSeparator + listenerStatus;

                        trackInfoShoutcast = statusText;

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // This path fills only the title, description and stream status; artist, album
                    // and year are set to empty, which hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    // The flag is set before showDialog because onPrepareDialog returns early
                    // while it is false.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Its result is not used here.
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds "title (artist, album, year) uri", leaving out empty parts and their separators. For
     * example, title "Howl" with artist "A" and album "B" gives "Howl (A, B)". A missing title
     * falls back to the uri alone. If anything was produced, it is wrapped in the listening-to
     * string; otherwise the result is empty.
     */
    private String describeItem(AudioItem item) {
        String titleText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                titleText = title;

                if (hasArtist || hasAlbum || hasYear) {
                    titleText = title + " (";

                    if (hasArtist) {
                        titleText += artist;

                        if (hasAlbum) {
                            titleText += ", " + album;
                        }

                        if (hasYear) {
                            titleText += ", " + year;
                        }

                    } else if (hasAlbum) {
                        titleText += album;

                        if (hasYear) {
                            titleText += ", " + year;
                        }

                    } else if (hasYear) {
                        titleText += year;
                    }

                    titleText = titleText + ")";
                }

                // The uri is added only for items marked shareable.
                if (item.hasShareableUri()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }

                    titleText += item.uri;
                }

            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    titleText = item.uri;
                }
            }
        }

        return titleText.length() > 0 ? getString(R.string.listening_to, titleText) : "";
    }

    private boolean isNewBadHtml(String url) {
        // A null url counts as not new, so no fetch starts.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public void onDestroy() {
        // The running task is cancelled and the service reference dropped, so callbacks that
        // arrive after destroy find nothing to act on.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once and its text replaced afterwards; null or empty text shows
            // nothing.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    private void updatePlayPauseVisibility(boolean isPlaying) {
        // The pause button appears only when the service is playing and holds this playlist;
        // otherwise play is shown.
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void updateRepeatIcon(RepeatMode mode) {
        ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            // OFF shows the repeat icon in the secondary colour, ONE_TRACK shows the repeat-one
            // icon in the accent colour, and ALL_TRACKS shows the repeat icon in the accent
            // colour.
            switch (mode) {
                case OFF: {
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageButton.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.getAttributeColor(this,
                            R.attr.colorPrimary);
                    imageButton.setColorFilter(colorPrimary);
                    imageButton.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
        }
    }

    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SEQUENTIAL restores the shuffle icon in the secondary colour; SHUFFLE keeps the
            // current drawable and only changes its colour to the accent.
            switch (mode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
        }
    }

    private void setShuffleMode(ShuffleMode mode, String message) {
        // The local list is reshuffled only when shuffle is turned on; turning it off changes only
        // the mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when its order differs from the local list.
            // When both refer to the same object, it was already shuffled above and is not
            // shuffled twice.
            if (mode == ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Saved under PLAYLIST_MODE with commit, which writes synchronously, so
        // getSavedShuffleMode sees the new value at once.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The new mode is applied to the service, the local playlist, the icon and the saved
     * preference, in that order.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPrefs();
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

    private void expandPlaylist() {
        Intent expand = new Intent(
                "com.lorlero.suara.srigala.ringthone.Audio438135.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio438135_PlaylistManager.class);

        // A playlist with the id, modes and owner but no added tracks is registered with the
        // manager before EXPAND starts. The resource array ids in the intent tell the manager
        // where to read the tracks.
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.expansionMode = ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist fakePlaylist = builder.build();
        Audio438135_PlaylistManager.setLoadedPlaylist(fakePlaylist);

        expand.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio438135_track_files);
        expand.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio438135_track_titles);
        expand.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio438135_track_descriptions);
        expand.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio438135_track_types);
        expand.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // SAVE_AFTER_EXPANDING lets the manager save the result itself, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        expand.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call; later calls only swap in the new playlist, so
        // the view keeps its adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio438135));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // A requested track plays only if the service is stopped, or paused on a different
            // playlist, so a paused session of this playlist is not interrupted. autoPlayTrack is
            // cleared whether or not it played.
            if (autoPlayTrack >= 0) {
                Playlist playingPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(playingPlaylist);

                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else if (autoPlayPending) {
                Playlist playingPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(playingPlaylist);

                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

            } else {
                // Without an auto-play request there is nothing to clear, so the method returns
                // here.
                return;
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getAppPrefs() {
        // The file name is the package prefix plus ".AudioActivity"; it holds the shuffle and
        // repeat modes.
        String prefsName = PACKAGE_NAME_PREFIX + ".AudioActivity";
        int mode = Context.MODE_PRIVATE;
        return getSharedPreferences(prefsName, mode);
    }

    private RepeatMode getEffectiveRepeatMode() {
        // getSavedRepeatMode returns OFF when nothing is stored, so the playlist and service
        // fallbacks apply only when getAppPrefs yields null.
        RepeatMode savedMode = getSavedRepeatMode();
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.repeatMode;
            } else if (audioService != null) {
                savedMode = audioService.getRepeatMode();
            } else {
                savedMode = RepeatMode.OFF;
            }
        }
        return savedMode;
    }

    private ShuffleMode getEffectiveShuffleMode() {
        // Same order as for repeat: the saved preference, then the local playlist, then the
        // service, then SEQUENTIAL.
        ShuffleMode savedMode = getSavedShuffleMode();
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.shuffleMode;
            } else if (audioService != null) {
                savedMode = audioService.getShuffleMode();
            } else {
                savedMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return savedMode;
    }

    private RepeatMode getSavedRepeatMode() {
        RepeatMode mode;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String prefKey = "REPEAT_MODE";
            String prefDefValue = RepeatMode.OFF.name();
            String oldString = prefs.getString(prefKey, prefDefValue);
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            mode = RepeatMode.valueOf(oldString);
        } else mode = null;
        return mode;
    }

    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode mode;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String prefKey = "PLAYLIST_MODE";
            String prefDefValue = ShuffleMode.SEQUENTIAL.name();
            String oldString = prefs.getString(prefKey, prefDefValue);
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            mode = ShuffleMode.valueOf(oldString);
        } else mode = null;
        return mode;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // With nothing stored, the list scrolls to position 0.
            int index = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        final int defIndex = RecyclerView.NO_POSITION;
        if (layoutManager != null) {
            // Uses the first fully visible row. NO_POSITION, for example when no row is fully
            // shown, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == defIndex) index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);

                    if (playlist != null) {
                        // The playback state is saved by name and the current index as an int,
                        // next to the scroll index, in the same commit.
                        PlaybackState playerState = playlist.playbackState;

                        String key = "playerState";
                        editor.putString(key, playerState.name());

                        key = "currentTrack";
                        int currentTrack = playlist.getCurrentIndex();

                        editor.putInt(key, currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener onClickListener,
                                  DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the which argument;
        // dismissing the dialog goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service holds the same playlist as this screen, whether or not audio is
        // actually playing.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void loadPlaylist(long maxAge) {
        Intent load = new Intent(
                "com.lorlero.suara.srigala.ringthone.Audio438135.PlaylistManager.action.LOAD", null,
                this, Audio438135_PlaylistManager.class);
        load.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, after which the
        // receiver starts an expansion.
        load.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // When the service already holds this exact object (callers have just set the
                // field to newPlaylist), the selection needs no carrying over and only the
                // playback state is copied.
                if (!currentPlaylist.isSameInstance(playlist)) {
                    // A service playing a different playlist keeps it; the new list is not handed
                    // over.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service playlist's index is trusted only if its item is still the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first as an item and then by uri; -1 leaves the selection unchanged.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(currentPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied, so the new list shows whether it is
                // playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // audioService stays null if the binder yields no reference; the null checks below
            // cover that case.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A service paused on this playlist makes the time label blink at once.
            if (audioService != null && isPlayingThisPlaylist()
                    && (audioService.getPlaybackState() == PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist receives the local one, without auto-play.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // For the same playlist the activity adopts the service's object, so both
                    // share one instance and selection changes made by the service show in the
                    // list.
                    playlist = servicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending auto-play runs only now, once both a playlist and the service are
                // present.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private void setTrackTitle(String text) {
        // The text is kept in statusText, which is saved in the bundle, even when the label view
        // does not exist.
        statusText = text;
        if (trackTitleView == null) {
            int resId = R.id.track_title;
            trackTitleView = (TextView) findViewById(resId);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            int resId = R.id.time_current;
            currentTimeView = (TextView) findViewById(resId);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            int resId = R.id.time_total;
            totalTimeView = (TextView) findViewById(resId);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Each tick flips the visibility of the time label. blinkState starts false, so the first tick
     * hides the label and the second shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            int visibility;

            if (currentTimeView != null) {
                if (blinkState) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }

                currentTimeView.setVisibility(visibility);

                blinkState = !blinkState;
            }
        }
    });

    private void startBlinking() {
        // Stops the timer and leaves the label visible; called whenever playback is not paused.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void savePlaylist() {
        Intent save = new Intent(
                "com.lorlero.suara.srigala.ringthone.Audio438135.PlaylistManager.action.SAVE", null,
                this, Audio438135_PlaylistManager.class);
        save.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager reads the playlist from this static slot when it handles SAVE, so it is set
        // before the service starts.
        Audio438135_PlaylistManager.setLoadedPlaylist(playlist);
        startService(save);
    }

    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view serves as the spinner. If the item does not
            // exist yet, the spinner is deferred to onCreateOptionsMenu.
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }

        startProgressWhenReady = false;
    }

    /**
     * Null until the connection arrives; onDestroy clears it again.
     */
    private AudioService audioService;

    private void updateSeekBar() {
        int resId = R.id.seekbar;
        // Looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(resId);

        if (seekBar != null) {
            // When the service holds this playlist, the bar is enabled and synced: maximum from
            // the duration, progress, time labels and title. Otherwise every control is reset to
            // the no-track state.
            if (audioService != null
                    && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                boolean hasTrack = audioService.isTrackLoaded();

                if (hasTrack) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is replaced only when no label is cached, no text is set, or the
                    // no-track placeholder is showing.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.formatTime(position);
                        setCurrentTimeText(timeText);

                    } else {
                        seekBar.setProgress(0);
                        String text = "0:00";
                        setCurrentTimeText(text);
                    }

                    int duration2 = audioService.getDuration();
                    String totalTime;
                    // A duration of -1 shows 0:00 as the total.
                    if (duration2 != -1) {
                        totalTime = TimeFormatter.formatTime(duration2);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // Starts the one-second progress loop; progressUpdater reposts itself from
                        // then on.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress,
                                                        boolean fromUser) {
                        // Only drags by the user seek; calls to setProgress from code do not. The
                        // service seeks only if it still holds this playlist, but the label always
                        // follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.formatTime(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseVisibility(isPlaying);

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();

                // Rows are redrawn so they no longer show a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistLoadedAction =
                    "com.lorlero.suara.srigala.ringthone.Audio438135.PlaylistManager.broadcast.PLAYLIST_LOADED"
                            .equals(action);
            // Starts true and is cleared when the service is missing or holds another playlist.
            boolean updateService = true;

            if (playlistLoadedAction) {
                // && binds tighter than ||. The condition means: no service, or a service whose
                // playlist exists and differs. A service with no playlist keeps updateService
                // true, and a true value means audioService is not null below.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                RepeatMode repeatMode = getEffectiveRepeatMode();
                ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist playlistManagerPlaylist = Audio438135_PlaylistManager.getLoadedPlaylist();

                if (playlistManagerPlaylist != null) {
                    // Adopts the manager's playlist and puts back the effective modes, so a stored
                    // file does not override the user's shuffle and repeat choices.
                    playlist = playlistManagerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // Writes the loaded playlist back through SAVE.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }

            // With no usable stored playlist, it is rebuilt from the resource arrays.
            if ("com.lorlero.suara.srigala.ringthone.Audio438135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.lorlero.suara.srigala.ringthone.Audio438135.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                RepeatMode savedRepeatMode = getEffectiveRepeatMode();
                ShuffleMode savedShuffleMode = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio438135_PlaylistManager.getLoadedPlaylist();

                // Handled like a load, but without saving, since the expand request already asked
                // the manager to save.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // The spinner stops even when no playlist arrived.
                stopRefreshAnimation();
                return;
            }

            // Entered only for ERROR broadcasts. Of the possible statuses, only ERROR_EXPANDING
            // stops the spinner.
            if (!"com.lorlero.suara.srigala.ringthone.Audio438135.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.lorlero.suara.srigala.ringthone.Audio438135.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // All broadcasts are ignored while the service is unbound or holds another playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.lorlero.suara.srigala.ringthone.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.STATE");
                intent.getIntExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYER_TYPE", 0);

                // The STATE extra must be present and must be a PlaybackState name; otherwise
                // valueOf throws.
                switch (PlaybackState.valueOf(stateName)) {
                    // While a track prepares, the pause button is already shown and the position
                    // resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);
                        startBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar may have been set to null by onStop, so it is looked up again
                    // here. The title is cleared unless it is the no-track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            int resId = R.id.seekbar;
                            seekBar = (SeekBar) findViewById(resId);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        startBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updateSeekBar restarts the progress loop for the newly playing track.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        startBlinking();
                        break;

                    // A paused state shows the play button and makes the time label blink.
                    case Paused:
                        updatePlayPauseVisibility(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.lorlero.suara.srigala.ringthone.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    String timeText;
                    // The position extra defaults to 0 when missing.
                    int seekPosition = intent.getIntExtra(
                            "com.lorlero.suara.srigala.ringthone.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    timeText = TimeFormatter.formatTime(seekPosition);
                    setCurrentTimeText(timeText);
                }
                return;
            }

            if ("com.lorlero.suara.srigala.ringthone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.lorlero.suara.srigala.ringthone.extra.NOW_PLAYING_TEXT");

                // While the service is stopped and a real title is shown, non-empty now-playing
                // text is blanked. Empty text is replaced by the no-track placeholder.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            // Only ERROR reaches the body; its message, when present, replaces the title.
            if (!"com.lorlero.suara.srigala.ringthone.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lorlero.suara.srigala.ringthone.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.lorlero.suara.srigala.ringthone.extra.ERROR_MESSAGE");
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
            if (!"com.lorlero.suara.srigala.ringthone.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorlero.suara.srigala.ringthone.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
