/*
 * Plays a list of audio tracks through a bound playback service and lets the user set a track as
 * ringtone, notification or alarm sound, share it, download it, cancel or delete its download, or
 * view its details. The activity binds to AudioService in onStart, unbinds in onStop, and talks to
 * it both by direct method calls and by start intents. In return, three local broadcast receivers
 * registered in onStart and removed in onStop report playback state, playlist load results and
 * ringtone results. The Playlist object is the shared state: the activity either builds it from
 * resource arrays or has the playlist manager service load or expand it, then gives it to both the
 * service and the RecyclerView adapter. Repeat and shuffle modes live in shared preferences and
 * are applied again to each playlist that arrives. Track details are fetched by background tasks
 * between a progress dialog and an info dialog, and CacheSyncTask matches download states against
 * the files on disk.
 */
package com.lorlero.suara.srigala.ringthone;

import android.app.Activity;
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * Serves as the click listener for the player buttons and as the adapter's row-tap and
 * context-menu callback, so refreshPlaylistView passes this activity to PlaylistAdapter in all
 * three roles.
 */
public class Audio438142 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.AudioItemClickListener, PlaylistAdapter.ContextMenuListener {

    /* -------------------------------------------------------------------- */
    /* Broadcast Receiver (for Audio cache Service)                         */
    /* -------------------------------------------------------------------- */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /* -------------------------------------------------------------------- */
    /* Broadcast Receiver (for Audio playback Service)                      */
    /* -------------------------------------------------------------------- */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every action is ignored unless the bound service holds the same playlist as this
            // screen, so broadcasts about playback of some other list never change these controls.
            // The check runs again on each broadcast, because the service's playlist can change
            // between broadcasts.
            if (isPlayingCurrentPlaylist()) {
                /* ------------------------------------------------------ */
                /* STATE_CHANGED                                          */
                /* ------------------------------------------------------ */
                if ("com.lorlero.suara.srigala.ringthone.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra carries the name of a PlaybackState constant. Enum valueOf
                    // throws IllegalArgumentException for a name that is not a constant and
                    // NullPointerException when the extra is missing, so the sender must always
                    // include a valid name.
                    String stateName = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.STATE");
                    intent.getIntExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // While a track prepares, the pause button is shown and the time blink is
                        // stopped. Progress and the current-time label go back to zero for the
                        // incoming track, and the title is taken from the service when it is
                        // known.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            // onStop nulls the seekBar field, so it is looked up again here before
                            // the reset. Otherwise a stop arriving before updatePlayerUi runs
                            // would leave an old position on screen.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(
                                            R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopTitleBlink();
                            // A stop blanks the title, but an existing "no track" message is kept.
                            // The NOW_PLAYING_TEXT_CHANGED branch below applies the same rule, so
                            // the two broadcasts agree whichever arrives first.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing hands off to updatePlayerUi, which reads the duration and
                        // position again, sets the seek maximum and starts the once-a-second
                        // progressUpdater loop.
                        case Playing:
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            break;

                        // A pause keeps play visible and starts blinking the current-time label.
                        // That blink is the only paused cue the controls give, and stopTitleBlink
                        // in the other cases makes the label visible again.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTitleBlink();
                            break;

                        default:
                            break;
                    }
                    // After any state change every row is redrawn, whichever case ran, so the
                    // adapter can show the new state of each row. A missing adapter is tolerated.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                /* ------------------------------------------------------ */
                /* POSITION_CHANGED                                       */
                /* ------------------------------------------------------ */
                } else if ("com.lorlero.suara.srigala.ringthone.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Moves the seek bar and the current-time label to the reported position.
                        // If updatePlayerUi has not looked up the seek bar yet, the broadcast is
                        // dropped and the next progressUpdater tick or state change catches up.
                        int pos = intent.getIntExtra("com.lorlero.suara.srigala.ringthone.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatTime(pos));
                    }

                /* ------------------------------------------------------ */
                /* NOW_PLAYING_TEXT_CHANGED                               */
                /* ------------------------------------------------------ */
                } else if ("com.lorlero.suara.srigala.ringthone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes the "no track" string. A non-empty text is
                    // blanked when the service is stopped and the label shows something other than
                    // "no track", which matches the Stopped case above. Any other text is shown
                    // unchanged.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);

                /* ------------------------------------------------------ */
                /* TRACK_CHANGED                                          */
                /* ------------------------------------------------------ */
                } else if ("com.lorlero.suara.srigala.ringthone.broadcast.TRACK_CHANGED".equals(action)) {

                /* ------------------------------------------------------ */
                /* ERROR                                                  */
                /* ------------------------------------------------------ */
                } else if ("com.lorlero.suara.srigala.ringthone.broadcast.ERROR".equals(action)) {
                    // Puts the service's error message in the title slot. With no message the
                    // title stays as it was, and the next state or text broadcast overwrites the
                    // error.
                    String err = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.ERROR_MESSAGE");
                    if (err != null) {
                        setTrackTitle(err);
                    }
                }
            }
        }

    }

    /* -------------------------------------------------------------------- */
    /* Broadcast Receiver (for SetRingtoneService)                          */
    /* -------------------------------------------------------------------- */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lorlero.suara.srigala.ringthone.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorlero.suara.srigala.ringthone.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /* -------------------------------------------------------------------- */
    /* Broadcast Receiver (for Audio_PlaylistManager Service)               */
    /* -------------------------------------------------------------------- */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorlero.suara.srigala.ringthone.Audio438142.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // newList decides whether the loaded list is pushed to the service below. It stays
                // true only when the service is bound and holds either no playlist or one that
                // isSamePlaylist accepts against the list shown before this load. A service
                // playing another list is left alone, and an unbound service keeps newList false,
                // so the audioService calls further down are skipped.
                boolean newList = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                            && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    newList = false;
                }
                // Read the playlist from the playlist manager
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through a static slot rather than the
                // broadcast intent. A null result leaves the current list, the adapter and the
                // service as they were.
                Playlist readPlaylist = Audio438142_PlaylistManager.getCurrentPlaylist();
                if (readPlaylist != null) {
                    playlist = readPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // This runs after playlist has been reassigned, so inside
                    // syncPlaylistWithService the field and the argument are the same object. The
                    // service's current track is then carried into the new list before it is
                    // shown.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    // Writes the list back through the manager so the stored copy also carries the
                    // modes applied above. savePlaylist puts the list in the manager's static slot
                    // before starting the SAVE action.
                    savePlaylist();
                    // Every time this class gives a playlist to the service, trackIndex is set to
                    // 0 right after. The row to play travels separately in the TRACK_INDEX extra
                    // of the play intents.
                    if (newList) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updatePlayerUi();

                    // Start blinking the title text if we are paused
                    // but have just loaded a new playlist that matches
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState()
                                == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }

            } else if ("com.lorlero.suara.srigala.ringthone.Audio438142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When loading fails, expandPlaylist rebuilds the list from the resource arrays
                // through the manager. It also shows the refresh spinner, which the EXPANDED or
                // ERROR_EXPANDING broadcast later hides.
                expandPlaylist();

            } else if ("com.lorlero.suara.srigala.ringthone.Audio438142.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that nothing is saved here, because
                // expandPlaylist already asked the manager to save after expanding. Only the list
                // and the mode indicators are refreshed, not the player controls.
                boolean newList = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                            && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    newList = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist readPlaylist = Audio438142_PlaylistManager.getCurrentPlaylist();
                if (readPlaylist != null) {
                    playlist = readPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    if (newList) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Runs even when no list could be read, so the spinner that expandPlaylist started
                // always stops once expansion reports back.
                hideRefreshItem();

            } else if ("com.lorlero.suara.srigala.ringthone.Audio438142.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else {
                // The STATUS extra holds a PlaylistStatus constant name, and valueOf throws for
                // any other text. Only ERROR_EXPANDING is handled: it stops the spinner that
                // expandPlaylist started, and every other status is ignored.
                if ("com.lorlero.suara.srigala.ringthone.Audio438142.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String err = intent.getStringExtra(
                                    "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.STATUS");
                    if (err != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(err);
                        switch (status) {
                            case ERROR_EXPANDING:
                                hideRefreshItem();
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
        }

    }

    /* -------------------------------------------------------------------- */
    /* Member Variables                                                     */
    /* -------------------------------------------------------------------- */
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance. isParentReachable asks it about the
     * parent named "material".
     */
    private static AndromoActivity.ParentChecker materialChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Copy of the text that setTrackTitle last put in the title label. It is kept even while
     * trackTitleView is null and is saved across recreation. The Stopped, text-changed and
     * updatePlayerUi paths compare it with the "no track" string to decide whether to overwrite
     * the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Clicks and broadcasts
     * can arrive before binding completes, so most uses check it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop together with the rest of the per-start state.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;

    /**
     * Track-details dialog state: whether dialog 2 is showing, its scroll offset, and the texts
     * that fillTrackInfo writes. onSaveInstanceState saves all of them and onCreate reads them
     * back, so dialog 2 can be filled again after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is non-null while progress dialog 3 is pending, and
     * it is saved as a parcelable so that after recreation onCreate knows a lookup was cut off.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Address that differsFromLastBad compares against. A live stream at this address gets no
     * metadata request and goes straight to the dialog. It is saved and restored under the key
     * "LastBad7Html", which must be the same in onCreate and onSaveInstanceState.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a list that the playlist manager must load or expand,
     * rather than one built here directly. onCreate decides it, onRestart and onStop read it, and
     * it survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the service exist. onCreate sets it false,
     * and refreshPlaylistView and onServiceConnected clear it after acting.
     */
    private boolean needsAutoPlay;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, and also null when the refresh action was removed.
     * showRefreshItem and hideRefreshItem handle both cases.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before refreshMenuItem existed, so
     * onCreateOptionsMenu can start it once the item is found. It is saved across recreation for
     * the same reason.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. Only expandable lists set it, in onCreate.
     */
    private boolean needRefreshAction;
    /**
     * List shown by the adapter. When the service already holds an equivalent list,
     * onServiceConnected adopts the service's instance, so changes made through either reference
     * then act on one object.
     */
    private Playlist playlist;
    private CacheManager cacheRef;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id of the app name, used in fallback share texts. It is -1 until onCreate resolves
     * it through AppUtils.
     */
    int appNameResId = -1;

    // For tracking selected item for set as sound actions
    private int permissionRequestCode = -1;
    /**
     * Pending set-as-sound request, kept while a permission dialog or the system settings screen
     * is open. Code 1, 2 or 3 picks ringtone, notification or alarm, and the index is the playlist
     * row. Both fields return to -1 when the request completes, is refused or is cancelled.
     */
    private int permissionItemIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * accentColor colours active controls and tintColor the inactive mode indicators.
     * applyToolbarColors recomputes both, starting from onCreate.
     */
    private int accentColor = -536870913; // 0xDFFFFFFF
    private int tintColor = -536870913; // 0xDFFFFFFF
    /**
     * serviceBound follows the connection callbacks. bindRequested is set as soon as bindService
     * is called, so onStart does not bind twice while a connection is pending, and onStop unbinds
     * even if onServiceConnected never ran.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /**
     * Visibility that the blink runnable applies next to the current-time label. It flips on every
     * run.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate; -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1. It is consumed by
     * whichever of refreshPlaylistView or onServiceConnected first runs with both a playlist and
     * the service present.
     */
    private int autoPlayTrack = -1;

    /* -------------------------------------------------------------------- */
    /* Service connections                                                  */
    /* -------------------------------------------------------------------- */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Gets the service from the binder's serviceReference, refreshes the controls, then works
        // out which playlist the service and this screen share before handling any pending
        // auto-play request.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Store the connection object
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Update the UI
            updatePlayerUi();
            // A service already paused on this list starts the blink at once, so a pause made
            // before this screen bound still shows up.
            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Check if the playlist needs to be handed to the service
            if (playlist != null && audioService != null) {
                // There are three outcomes. If the service holds a non-empty list that
                // isSamePlaylist matches, the activity adopts the service's instance and the
                // adapter is pointed at it. If the service holds no list or an empty one, it
                // receives this activity's list. If it holds a different non-empty list, that list
                // is left as it is.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null
                        && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;

                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                                        (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track requested by the launching intent takes precedence over the plain
                // auto-play of track 0. Both requests are consumed here, so refreshPlaylistView
                // does not act on them a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;

                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }

            // Mode indicators are redrawn after binding because getRepeatMode and getShuffleMode
            // fall back to the service's modes when no preferences object is available.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Once set, cacheService is what the context-menu download, cancel, reset and delete
            // actions call directly instead of sending start intents, and CacheSyncTask reads it
            // too. On each connection, switchCache runs first and loadAndMerge second.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio438142_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheRef = null;
        }
    };

    /**
     * Each run toggles the current-time label between visible and invisible. startTitleBlink and
     * stopTitleBlink drive it while playback is paused. Example: starting with blinkVisible false,
     * the first run hides the label and the second shows it again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(
            new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Toggle the current time display while paused
                currentTimeView.setVisibility(
                        blinkVisible
                                ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
            }
    );

    /**
     * Re-posts itself on the seek bar every 1000 ms only while the service reports playing, so the
     * loop ends by itself on pause or stop. updatePlayerUi starts it. A position of -1 leaves the
     * label at "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Update the seek bar with the current
                    // playback or stopped time
                    String newText = "0:00";
                    int curPos = audioService.getCurrentPosition();
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        newText = TimeFormatter.formatTime(curPos);
                    } else {
                        seekBar.setProgress(curPos);
                    }
                    setCurrentTimeText(newText);

                    // If playback is in progress, send another update
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /* -------------------------------------------------------------------- */
    /* Overridden Activity Lifecycle Methods                                */
    /* -------------------------------------------------------------------- */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 belongs to the system write-settings screen opened by
        // requestWriteSettingsPermission. If the permission is now granted and a request is still
        // pending, the set-as-sound flow continues with the storage-permission step. Otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            boolean applyPermissionChange = false;
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    applyPermissionChange = true;
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }

            if (applyPermissionChange) {
                applySoundWithPermission(permissionRequestCode, permissionItemIndex);
            }
        }

        // The base class is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second permission step of set-as-sound: writing the sound needs WRITE_EXTERNAL_STORAGE. The
     * code and row are stored first because the system answers later in
     * onRequestPermissionsResult, which maps the same codes 1, 2 and 3 to ringtone, notification
     * and alarm.
     */
    private void applySoundWithPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the platform says a rationale is due, the app's own dialog explains first, and
            // only its OK button leads to the system request. Cancelling or dismissing it clears
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio438142.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                permissionRequestCode);
                                        break;

                                    default:
                                    // default shares the branch with BUTTON_NEGATIVE, so any
                                    // button other than OK abandons the request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        });
                return;
            } else {
                // With no rationale due, the system prompt is shown directly, with the same code
                // so the answer maps back to the sound type.
                ActivityCompat.requestPermissions(
                        this, new String[] {
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
                return;
            }
        }

        // Permission is already granted, so the sound is applied now. Example: code 2 with row 5
        // calls setAsSound(5, TYPE_NOTIFICATION). A code outside 1 to 3 does nothing but still
        // clears the pending state below.
        switch (requestCode) {
            case 1:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio438142_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return materialChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play gives the current list to the service and starts the row the list marks
                    // as current, or row 0 when there is no list. Nothing happens until the
                    // service is bound.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent serviceIntent = new Intent(
                                    audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    serviceIntent.putExtra(
                            "com.lorlero.suara.srigala.ringthone.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra(
                            "com.lorlero.suara.srigala.ringthone.extra.PLAYER_TYPE",
                            0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }

            } else if (id == R.id.prev) {
                // When the service is not on this list, prev and next only move the list's own
                // current index and redraw the rows, without playing anything. When it is, the
                // service's previous or next action steps playback instead.
                if (!isPlayingCurrentPlaylist()) {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        if (recyclerView.getAdapter() != null) {
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent serviceIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }

            } else if (id == R.id.next) {
                if (!isPlayingCurrentPlaylist()) {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        if (recyclerView.getAdapter() != null) {
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent serviceIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the persisted mode rather than
                // the list's own field. setShuffleMode then applies, saves and announces the new
                // mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step toasting the new mode's
                // name. Other modes are left unchanged.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu uses the playlist row as item id and the action as group id, so
        // here the id gives the row and the group picks the action. Items with id -1 go straight
        // to the base class.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            // Group 6 is the track-details item, handled after this switch. Every other group is
            // dispatched here.
            if (groupId != 6) {
                switch (groupId) {
                    // Groups 1 to 3 first need WRITE_SETTINGS. Without it,
                    // requestWriteSettingsPermission stores the pending action and
                    // onActivityResult resumes it later. With it, the storage-permission step
                    // follows at once.
                    case 1:
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                applySoundWithPermission(1, index);
                            } else {
                                requestWriteSettingsPermission(1, index);
                            }
                        }
                        break;

                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                applySoundWithPermission(2, index);
                            } else {
                                requestWriteSettingsPermission(2, index);
                            }
                        }
                        break;

                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                applySoundWithPermission(3, index);
                            } else {
                                requestWriteSettingsPermission(3, index);
                            }
                        }
                        break;

                    // Shares the text built by getListeningText. When the row has neither title
                    // nor address, the "listening to" string with the app's name is used. A
                    // missing playlist or row only shows an error toast.
                    case 4:
                        if (shareMenuEnabled) {
                            Intent sendIntent = null;
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(index);
                                if (selectedItem != null) {
                                    String shareText = getListeningText(selectedItem);
                                    if (shareText.length() == 0) {
                                        shareText = getString(
                                                            R.string.listening_to,
                                                            AppUtils.getAppName(
                                                                this,
                                                                appNameResId));
                                    }

                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (sendIntent != null) {
                                startActivity(sendIntent);
                            }
                        }
                        break;

                    case 11:
                        // Download the track and play it when done
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null
                                    && selectedItem.isDownloadable()
                                    && !selectedItem.trackType.isLiveStream()) {
                                // Both PendingIntents get fresh request codes, because
                                // PendingIntent.getService returns an existing PendingIntent when
                                // the request code and a matching Intent are the same, so reusing
                                // a code could hand back an older play or reload request.
                                int requestId = RequestCodeGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = selectedItem.title;
                                // The play request is fully built in advance: row index, player
                                // type, playlist id, manager action prefix and, when present, the
                                // title. That way it can be sent later without this activity.
                                Intent serviceIntent = new Intent(
                                        "com.lorlero.suara.srigala.ringthone.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                serviceIntent.putExtra(
                                        "com.lorlero.suara.srigala.ringthone.extra.TRACK_INDEX",
                                        index);
                                serviceIntent.putExtra(
                                        "com.lorlero.suara.srigala.ringthone.extra.PLAYER_TYPE",
                                        0);
                                if (currentPlaylist != null) {
                                    serviceIntent.putExtra(
                                            "com.lorlero.suara.srigala.ringthone.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                serviceIntent.putExtra(
                                        "com.lorlero.suara.srigala.ringthone.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio438142_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    serviceIntent.putExtra(
                                            "com.lorlero.suara.srigala.ringthone.extra.TITLE",
                                            title);
                                }

                                // Reload the playlist when the download is complete
                                Intent refreshIntent = Audio438142_PlaylistManager.createLoadIntent(this,
                                        "Audio438142_playlist.json");
                                serviceIntent.putExtra(
                                        "com.lorlero.suara.srigala.ringthone.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                RequestCodeGenerator.next(),
                                                refreshIntent,
                                                0));

                                // If no PendingIntent comes back, the download is not started and
                                // a toast reports that the audio service could not be started.
                                PendingIntent startIntent = PendingIntent.getService(this, requestId, serviceIntent, 0);
                                if (startIntent != null) {
                                    // Use the cache service if it is connected, otherwise
                                    // start the download through an intent
                                    if (cacheService != null) {
                                        cacheService.download(selectedItem.uri, false, true, startIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.lorlero.suara.srigala.ringthone.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra(
                                                "com.lorlero.suara.srigala.ringthone.extra.FROM_URI",
                                                selectedItem.uri);
                                        downloadIntent.putExtra(
                                                "com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra(
                                                "com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY_INTENT",
                                                startIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    // Download only, with autoplay false. Rows that are live streams or not
                    // downloadable are skipped without a message.
                    case 12:
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null
                                    && selectedItem.isDownloadable()
                                    && !selectedItem.trackType.isLiveStream()) {
                                if (cacheService == null) {
                                    Intent serviceIntent = new Intent(
                                            "com.lorlero.suara.srigala.ringthone.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra(
                                            "com.lorlero.suara.srigala.ringthone.extra.FROM_URI",
                                            selectedItem.uri);
                                    serviceIntent.putExtra(
                                            "com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY",
                                            false);
                                    startService(serviceIntent);
                                } else {
                                    cacheService.downloadItem(selectedItem.uri);
                                }
                            }
                        }
                        break;

                    // Cancelling needs a bound cache service; without one the request is dropped.
                    case 13:
                        if (playlist != null && cacheService != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                cacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                        break;

                    // Both groups play the row through playTrack, which also marks it as current
                    // and binds again if needed.
                    case 14:
                    case 15:
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    // Pause and stop apply only when the row is the service's current track in
                    // this same list; every other row is ignored.
                    case 16:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(
                                            audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                        }
                        break;

                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(
                                            audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                        }
                        break;

                    // Resets a row's download state. For the track the service is on, it also
                    // seeks back to 0. In either case the cached size drops to 0 when the cache
                    // service is bound. The list is redrawn when the current track was reset or
                    // the size was cleared.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean doNotify = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index)) {
                                // Reset the player if this is the track being played
                                audioService.trackIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getTrackUri(index), 0);
                                }
                                doNotify = true;
                            } else if (cacheService != null) {
                                cacheService.setItemSize(playlist.getTrackUri(index), 0);
                                doNotify = true;
                            }
                            if (doNotify) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    // Deletes the cached copy through the bound service or, when unbound, through
                    // a DELETE start intent for the cache service.
                    case 19:
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                if (cacheService == null) {
                                    Intent serviceIntent = new Intent(
                                            "com.lorlero.suara.srigala.ringthone.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra(
                                            "com.lorlero.suara.srigala.ringthone.extra.FROM_URI",
                                            selectedItem.uri);
                                    startService(serviceIntent);
                                } else {
                                    cacheService.deleteItem(selectedItem.uri);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    trackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            // Returns true for any group handled above, even when a guard skipped the action, so
            // the base class never sees those items.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty fields, adds the shareable address
     * after a space, and wraps the result in the listening_to string. Example: title "Howl",
     * artist "Pack", album "Night", no year and a shareable uri give "Howl (Pack, Night) "
     * followed by the uri. Without a title only the uri is used. With neither, or for a null item,
     * the result is "" so callers can substitute their own text.
     */
    private String getListeningText(AudioItem selectedItem) {
        String shareText = "";
        if (selectedItem != null
                && selectedItem.title != null
                && selectedItem.title.length() > 0) {
            shareText = selectedItem.title;
            boolean showArtist = (selectedItem.artist != null && selectedItem.artist.length() > 0);
            boolean showAlbum = (selectedItem.album != null && selectedItem.album.length() > 0);
            boolean showYear = (selectedItem.year != null && selectedItem.year.length() > 0);
            if (showArtist || showAlbum || showYear) {
                shareText += " (";
                if (showArtist) {
                    shareText += selectedItem.artist;
                    if (showAlbum) {
                        shareText += ", " + selectedItem.album;
                    }
                    if (showYear) {
                        shareText += ", " + selectedItem.year;
                    }
                } else if (showAlbum) {
                    shareText += selectedItem.album;
                    if (showYear) {
                        shareText += ", " + selectedItem.year;
                    }
                } else if (showYear) {
                    shareText += selectedItem.year;
                }
                shareText += ")";
            }
            if (selectedItem.hasShareableUri()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += selectedItem.uri;
            }
        } else {
            if (selectedItem != null
                    && selectedItem.uri != null
                    && selectedItem.uri.length() > 0) {
                shareText = selectedItem.uri;
            }
        }
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    /**
     * Sets up the local broadcast manager before onStart needs it, inflates the controls, wires
     * the buttons and list, restores dialog and title state, and records any auto-play request. It
     * then either starts a playlist load or expansion or builds the static list directly, and
     * finally applies volume routing, the content ad and the colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio438142_activity_title);

        // Find the music controls stub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID means the inflated layout keeps the id of its own root instead of taking one
            // from the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Assign the click event handlers for all buttons
        if (playButton == null) {
            // Only play and pause are kept in fields, because updatePlayPauseButtons switches
            // their visibility. The other buttons just get this activity as click listener.
            playButton = (ImageButton) findViewById(
                                                R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(
                                                R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton b;
        b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // needRefresh turns true when the details dialog was showing or a lookup was cut off by
        // recreation. That makes the expandable-list load below pass a max age of 0 instead of one
        // day.
        boolean needRefresh = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needRefresh = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needRefresh = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // setTrackTitle puts the saved title back on screen and into statusText before the
            // service connects and updatePlayerUi decides whether to replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if there is a track to play automatically
        Intent i = getIntent();
        if (i != null) {
            // A non-negative AutoPlayTrack extra names the row to start once playlist and service
            // are both ready.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        needsAutoPlay = false;

        // When the playlist manager is idle, the activity either asks it to load an expandable
        // list or builds a static list itself. When it is busy, no new request is started here.
        if (!Audio438142_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                                        this,
                                        R.array.Audio438142_track_types,
                                        R.array.Audio438142_track_files);
            if (playlistExpandable) {
                // Live / growing playlist
                needRefreshAction = true;

                // The max age is 0 while dialog state is being restored, otherwise one day
                // (DateUtils.DAY_IN_MILLIS, 86,400,000 ms), and it is passed to the manager's LOAD
                // action.
                startLoadPlaylist(
                    (showingTrackInfo || needRefresh) ? 0L : DateUtils.DAY_IN_MILLIS);

            } else {
                // Static / complete playlist
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                // Uses the same id, expansion mode and owner class as expandPlaylist, and the
                // persisted modes, so both paths describe the list the same way.
                builder.id = "Audio438142/playlist_6";
                builder = builder.addTracks(
                                    this,
                                    R.array.Audio438142_track_files,
                                    R.array.Audio438142_track_titles,
                                    R.array.Audio438142_track_descriptions,
                                    R.array.Audio438142_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // With the manager busy, expandability is worked out again only on a fresh start;
            // after recreation the saved flags stand. The spinner is shown if an expansion is
            // under way.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                                        this,
                                        R.array.Audio438142_track_types,
                                        R.array.Audio438142_track_files);
            }
            if (Audio438142_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 equals Color.WHITE, so the first colouring takes its accent from the toolbar theme;
        // onToolbarSwatchReady colours the controls again later.
        applyToolbarColors(-1);
    }

    /**
     * Two managed dialogs are built here: 2 shows track details and 3 shows progress while they
     * are fetched. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 is built once around the inflated trackInfoView, and onPrepareDialog fills
            // it each time it opens. OK and cancel both clear showingTrackInfo, so saved state no
            // longer reports it open.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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

            // Indeterminate progress shown during a lookup. Cancelling it cancels the running
            // task, forgets the item and removes the dialog, so it is built fresh next time.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured only when the refresh action is wanted. A spinner requested
        // before the menu existed (startProgressWhenReady) starts now that the item can be
        // reached.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling with interruption means AsyncTask delivers onCancelled instead of
        // onPostExecute, so the lookup's result does not reach this destroyed activity. The
        // service reference is dropped too; unbinding already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // Saves the scroll position first, because the expanded list replaces the current
                // one and refreshPlaylistView scrolls back to the saved position.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            // Prefers what the service is actually playing: its now-playing text, unless that is
            // the "no track" string, plus the current item's shareable address. Without a loaded
            // track it uses the list's current row, and with nothing at all it names the app.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    shareText = getListeningText(selectedItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                                          AppUtils.getAppName(this, appNameResId));
                }

                // Create and launch a share intent
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;
            }

            // handled stays false for both shuffle items, so the base class's
            // onOptionsItemSelected still runs for them after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        // The base class is called only for items this switch did not handle.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the scroll position of the list view
        saveListPosition();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when the
        // instance is kept across a configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Dialog 2 is filled only while showingTrackInfo is set and its view exists. Each
                // of the artist, album, year, stream-status and description sections hides its
                // heading, divider and text when the value is null or empty, and shows them
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }

                    View heading;
                    View line;
                    TextView text;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The restored offset is applied in a posted runnable so it runs after
                            // the new text is laid out. An immediate scrollTo would be clamped to
                            // the height of the old content.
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
                    }
                }
                break;

            case 3: {
                // Picks the lookup by the kind of item: live streams get a stream-metadata
                // request, asset tracks are read from the app's assets, and any other track goes
                // to the remote task. Each task gets a listener that holds this activity and the
                // item.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // Request the stream metadata unless this address failed last time
                        if (differsFromLastBad(item.uri)) {
                            trackInfoItem = item;
                            Audio438142ShoutcastInfoListener listener = new Audio438142ShoutcastInfoListener(this, item);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        // A stream whose address equals lastBadHtml, or that has none, goes
                        // straight to the dialog with empty metadata.
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    // Read the tags from an asset or a file
                    trackInfoItem = item;
                    Audio438142TrackInfoCallback listener = new Audio438142TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            // Assets may sit inside the playlist's asset folder. Example: folder
                            // "sounds" and uri "howl.mp3" open "sounds/howl.mp3". An empty or
                            // missing folder uses the uri as it is.
                            String folder = playlist != null ? playlist.assetFolder : null;
                            if (folder != null
                                    && !"".equals(folder)) {
                                path = folder
                                                + "/"
                                                + path;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;

                        } catch (IOException e) {
                            // openFd throws for a missing asset and for an asset stored
                            // compressed. The task and item are then cleared and an
                            // Audio438142ShowTrackInfoRunnable for the item is posted instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio438142ShowTrackInfoRunnable(this, item));
                            }
                            return;
                        }
                    }

                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[] { item.uri });
                    return;
                }
                // With no item to look up, an error runnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio438142TrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }

    /**
     * Static helpers that give package-level code access to private state and to the private
     * showTrackInfo, each acting on the given instance.
     */
    static void showTrackInfo(Audio438142 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Audio438142 audio) {
        audio.trackInfoTask = null;
    }

    static void clearTrackInfoItem(Audio438142 audio) {
        audio.trackInfoItem = null;
    }

    static void resetTrackInfoScroll(Audio438142 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state at once. On the handler, which was created with the activity, it
     * then removes progress dialog 3, fills the fields, resets the scroll offset and opens dialog
     * 2. Removing dialog 3 rather than just dismissing it means the next lookup gets a freshly
     * built dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * With real metadata, the title becomes the item title, two line separators and the current
     * song when there is one. The stream section lists online or offline status, current and
     * unique listeners, peak, maximum and bitrate, one per line. Example: item "Night Radio" and
     * song "Howl" give "Night Radio", a blank line, then "Howl". The empty() instance is compared
     * by identity. Artist, album and year are always set to empty, which hides those sections.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.serverStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Each time the menu opens, the submenu entries that match the persisted modes are checked.
     * Any repeat mode not listed falls back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleModeMenuItem = item.getSubMenu();
            if (shuffleModeMenuItem != null) {
                MenuItem currentShuffleItem = shuffleModeMenuItem.findItem(
                                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                            ? R.id.shuffle_mode_off
                                            : R.id.shuffle_mode_on);
                if (currentShuffleItem != null) {
                    currentShuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatModeMenuItem = item.getSubMenu();
            if (repeatModeMenuItem != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeItemId;
                switch (repeatMode) {
                    default:
                    case OFF:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem currentRepeatItem = repeatModeMenuItem.findItem(repeatModeItemId);
                if (currentRepeatItem != null) {
                    currentRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from applySoundWithPermission. When the permission is granted, the pending
     * row is set as the matching sound type; when it is refused, nothing happens. The pending
     * state is cleared for every code, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Only expandable lists react on return. An EXPANDED status runs expandPlaylist again, and a
     * SAVED status starts a load with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            // Check if there is a playlist update needed or expected
            PlaylistStatus status =
                    Audio438142_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back, under the same keys. trackInfoItem is written only
     * when non-null. The dialog scroll offset is read live from its scroll view, and only while
     * dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Load saved preferences for the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service if it isn't bound
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before bindService, so a repeated onStart does not bind again
            // while the connection is still pending.
            bindRequested = true;
            Intent bindIntent = new Intent(
                    "com.lorlero.suara.srigala.ringthone.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            bindIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYER_TYPE", 0);
            bindService(bindIntent,
                        audioConnection,
                        BIND_AUTO_CREATE);
        }

        // Register to receive service state broadcasts
        if (audioReceiver == null) {
            // Each receiver is created and registered once per start, and onStop unregisters it
            // and nulls the field. LocalBroadcastManager delivers only broadcasts sent within this
            // app's process.
            IntentFilter filter = new IntentFilter("com.lorlero.suara.srigala.ringthone.broadcast.STATE_CHANGED");
            filter.addAction("com.lorlero.suara.srigala.ringthone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorlero.suara.srigala.ringthone.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorlero.suara.srigala.ringthone.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorlero.suara.srigala.ringthone.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(
                                    audioReceiver,
                                    filter);
            }
        }

        // Register to receive ringtone set broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lorlero.suara.srigala.ringthone.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorlero.suara.srigala.ringthone.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                                    ringtoneReceiver,
                                    filter);
            }
        }

        // Register to receive playlist manager service broadcasts
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lorlero.suara.srigala.ringthone.Audio438142.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorlero.suara.srigala.ringthone.Audio438142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorlero.suara.srigala.ringthone.Audio438142.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorlero.suara.srigala.ringthone.Audio438142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorlero.suara.srigala.ringthone.Audio438142.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                                    playlistReceiver,
                                    filter);
            }
        }

        // Initialize UI elements from the service status
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on every stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable
                && !Audio438142_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only the request is pending, then resets both flags so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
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

        // Dropping the cached title and seek-bar views makes the next setTrackTitle and
        // updatePlayerUi look them up again. A null trackTitleView also makes updatePlayerUi
        // rewrite the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextTitleColor) {
        // A white swatch leaves the controls' background as it was, while the text and icon
        // colours are recomputed either way.
        if (swatchColor != Color.WHITE) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(bodyTextTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // onCreate uses R.id.recycler without a null check, so this layout must contain it. The
        // other views it looks up are optional.
        setContentView(R.layout.audio_main);
    }

    /* -------------------------------------------------------------------- */
    /* Helper Methods                                                       */
    /* -------------------------------------------------------------------- */
    /**
     * Check whether external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Saved in this activity's own getPreferences file, separate from the getPrefs file that holds
     * the modes. An empty list reports NO_POSITION and is saved as 0. The list's playback state
     * and current index go in too, and commit writes synchronously before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // Check for a missing position (e.g. empty list)
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, shared by every activity that
     * opens the same name.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(
                "com.lorlero.suara.srigala.ringthone.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The list reaches the manager through its static current-playlist slot, filled before
     * startService so it is in place when the SAVE action runs. Only the file name travels in the
     * intent.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.lorlero.suara.srigala.ringthone.Audio438142.PlaylistManager.action.SAVE",
                null,
                this,
                Audio438142_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME",
                "Audio438142_playlist.json");
        Audio438142_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Asks the manager to load the playlist file no older than maxAge milliseconds.
     * PlaylistManagerReceiver handles the broadcasts that report the outcome.
     */
    private void startLoadPlaylist(final long maxAge) {
        Intent serviceIntent = new Intent(
                "com.lorlero.suara.srigala.ringthone.Audio438142.PlaylistManager.action.LOAD",
                null,
                this,
                Audio438142_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME",
                "Audio438142_playlist.json");
        serviceIntent.putExtra(
                "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(serviceIntent);
    }

    /**
     * Seeds the manager with a list that has the id, modes and owner this activity uses but no
     * tracks added. It then passes the resource-array ids for the files, titles, descriptions and
     * types, and asks the manager to save after expanding. The spinner stays up until
     * PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.lorlero.suara.srigala.ringthone.Audio438142.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio438142_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio438142/playlist_6";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio438142_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra(
                "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio438142_track_files);
        serviceIntent.putExtra(
                "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio438142_track_titles);
        serviceIntent.putExtra(
                "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio438142_track_descriptions);
        serviceIntent.putExtra(
                "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio438142_track_types);
        serviceIntent.putExtra(
                "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME",
                "Audio438142_playlist.json");
        serviceIntent.putExtra(
                "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on first use, otherwise swaps the new list into the existing one, then
     * scrolls back to the saved position.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Update the existing adapter with the new playlist
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio438142));

        } else {
            PlaylistAdapter adapter =
                   (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position
        restoreListPosition();

        // Start the requested track if the service is not already playing this playlist
        if (playlist != null && audioService != null) {
            // A requested track starts only when the service is stopped, or paused on a different
            // list. A pause on this same list, or active playback, is left alone. The request is
            // consumed either way, and needsAutoPlay is cleared only once a playlist and the
            // service are both present.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (needsAutoPlay) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            needsAutoPlay = false;
        }
    }

    /**
     * Reads the row index that saveListPosition stored, defaulting to 0, and scrolls the list
     * there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Marks the row as current, then plays only if the adapter returns an item for that row and
     * the service is known. The service gets the latest list with trackIndex 0, and the row
     * travels in the TRACK_INDEX extra.
     */
    private void playTrack(int index) {
        // Notify the playlist of the current track
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                // Ensure the latest playlist is in use
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);

                Intent serviceIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                serviceIntent.putExtra(
                        "com.lorlero.suara.srigala.ringthone.extra.TRACK_INDEX",
                        index);
                startService(serviceIntent);

                // Force an update of the title
                trackTitleView = null;

                // If the binding was lost, the play intent itself is used to bind again, and
                // onServiceConnected refreshes the controls later. Otherwise they are refreshed at
                // once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent,
                        audioConnection,
                        BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Prepares a newly loaded list before it goes to the service. When the service holds a
     * different instance that isSamePlaylist accepts, the service's current track is carried over.
     * Example: the old list's current index 3 no longer holds the service's current item, so that
     * item is searched in the new list, first by item and then by uri. If it is found at 5, 5
     * becomes current; if not, -1 fails isValidIndex and the new list keeps its own index. A
     * service on an unrelated list returns early and is left untouched.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null
                && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                if (!audioServicePlaylist.isSameInstance(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is currently on
                    int currentTrackIndex = audioServicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1
                            || !AudioItem.areSameTrack(
                                audioServicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(
                                                        currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The playback state is copied both for a same-instance list and for an equivalent
                // one.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service holds no list, the same instance, or an equivalent list; in
            // each case the new list replaces it.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Looks up the seek bar again on every call, since onStop clears it. When the service is on
     * this list, seeking is enabled, the maximum is set to the track duration and the time labels
     * are synced. Otherwise every control is reset to the no-track state and the rows are redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // Update the track title if it wasn't loaded already
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    /* Synchronize display details with the current playback status */
                    String newText = "0:00";
                    int curPos = audioService.getCurrentPosition();
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        newText = TimeFormatter.formatTime(curPos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(newText);

                    newText = "0:00";
                    // A duration of -1 shows "0:00" as the total time.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        newText = TimeFormatter.formatTime(duration);
                    }
                    setTotalTimeText(newText);

                    // If playback is in progress, send another update
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Allow the user to seek within the track
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress,
                                                          boolean fromUser) {
                                // The listener is replaced on each call. It seeks only for user
                                // drags while the service still plays this list, but updates the
                                // time label for any user drag while the service is known.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingCurrentPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(
                                                TimeFormatter.formatTime(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Exactly one of play and pause is visible: pause while playing this list, play otherwise. A
     * service playing some other list counts as not playing here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /* -------------------------------------------------------------------- */
    /* ContextMenuListener                                                  */
    /* -------------------------------------------------------------------- */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Adds actions only for a valid row, with the row as item id and the action as group: 6
        // details, 1 ringtone, 2 notification, 3 alarm, 4 share. The details item needs a non-null
        // item. The ringtone item also needs isNotPhoneDevice to return true, which happens when a
        // phone radio is reported or no telephony manager exists.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled
                    && isNotPhoneDevice()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the row is valid with an
     * item, the item is not a live stream, and a ringtone is not being requested where
     * isNotPhoneDevice is false. Each failure shows its own toast. On success SetRingtoneService
     * receives the item, the asset folder and the sound type.
     */
    private void setAsSound(final int index,
                            final int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // A live stream cannot be used as a sound
                        Toast.makeText(
                                Audio438142.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                    } else if (!isNotPhoneDevice()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                Audio438142.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(
                                Audio438142.this,
                                SetRingtoneService.class);
                        serviceIntent.putExtra(
                                "com.lorlero.suara.srigala.ringthone.SetRingtoneService.AUDIO_ITEM",
                                item);
                        serviceIntent.putExtra(
                                "com.lorlero.suara.srigala.ringthone.SetRingtoneService.AUDIO_FOLDER",
                                playlist.assetFolder);
                        serviceIntent.putExtra(
                                "com.lorlero.suara.srigala.ringthone.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(Audio438142.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio438142.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio438142.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(int ringtoneType) {
        int ringtoneTypeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(ringtoneTypeName);
    }

    /**
     * Stores the pending action, then explains with a dialog. OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult handles. Any other
     * button, or cancelling, drops the pending action.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int index) {
        permissionRequestCode = requestCode;
        permissionItemIndex = index;
        showPermissionDialog(
                    this.getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestCode = -1;
                                    permissionItemIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                                            .setData(Uri.parse("package:com.lorlero.suara.srigala.ringthone"));
                                    startActivityForResult(intent, 50);
                                    break;

                                default:
                                    permissionRequestCode = -1;
                                    permissionItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;
                        }
                    });
    }

    /**
     * The same click listener serves OK and Cancel, so it tells them apart by its which argument.
     */
    private void showPermissionDialog(String text,
                                      DialogInterface.OnClickListener onCloseListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onCloseListener)
                .setNegativeButton(android.R.string.cancel, onCloseListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns true when a phone radio is reported (phone type other than NONE) or when no
     * telephony manager exists. It is false only when the manager reports no phone radio, and on
     * such devices the context menu omits the ringtone item and setAsSound refuses ringtones.
     */
    private boolean isNotPhoneDevice() {
        // Without a telephony manager the device is treated as a phone
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the service is known and its list is the same playlist as the one shown; most
     * control updates and broadcast handling are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Needs a bound cache service and a non-empty file name. The path comes from the service and
     * is checked against the file system.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * getString falls back to OFF, so this returns null only when getPrefs does. A stored name
     * that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    /**
     * The saved preference comes first; the list, the service and OFF are consulted, in that
     * order, only when preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Before Android 6.0 (API 23, VERSION_CODES.M) there is no runtime grant for changing system
     * settings, so this is true there; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /**
     * Same pattern as loadSavedRepeatMode: the SEQUENTIAL default means null only without
     * preferences, and an unknown stored name throws.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * The saved preference comes first; the list, the service and SEQUENTIAL are used only when
     * preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Expands the refresh item's action view. When the item does not exist yet,
     * startProgressWhenReady remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        boolean isShowing = false;
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            isShowing = true;
        }
        startProgressWhenReady = !isShowing;
    }

    /**
     * Collapses the action view when the item exists and always clears the pending request, so a
     * later menu creation does not start the spinner again.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * White body text (Color.WHITE, also the -1 passed from onCreate) takes the accent from the
     * contrast colour of the toolbar theme. Any other text colour becomes the accent itself.
     * tintColor starts equal to the accent and, when a toolbar theme exists, becomes a blend of
     * the theme colour and the accent. Play, pause, prev, next, title and time labels use the
     * accent, and the two mode indicators use the tint.
     */
    private void applyToolbarColors(int bodyTextTitleColor) {
        if (bodyTextTitleColor == Color.WHITE) {
            int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getStyleColor(this, theme));
            }

        } else {
            accentColor = bodyTextTitleColor;
        }
        tintColor = accentColor;

        int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.blendColors(ThemeUtils.getStyleColor(this, theme), accentColor);
        }

        ImageView pbtn = (ImageView) findViewById(R.id.play);
        if (pbtn != null) {
            pbtn.setColorFilter(accentColor,
                                PorterDuff.Mode.SRC_IN);
        }

        pbtn = (ImageView) findViewById(R.id.pause);
        if (pbtn != null) {
            pbtn.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(
                            R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        pbtn = (ImageView) findViewById(R.id.prev);
        if (pbtn != null) {
            pbtn.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        pbtn = (ImageView) findViewById(R.id.next);
        if (pbtn != null) {
            pbtn.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView btn = (ImageView) findViewById(
                                            R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(tintColor,
                    PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(tintColor,
                    PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * OFF shows the plain repeat icon in tintColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in accentColor. The colour filter after the switch is the
     * one left in place for every mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            Drawable image = null;
            int color = accentColor;
            switch (repeatMode) {
                default:
                case OFF:
                    image = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    color = tintColor;
                    break;

                case ONE_TRACK:
                    image = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    color = accentColor;

                    break;

                case ALL_TRACKS:
                    image = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = accentColor;

                    break;

            }
            indicator.setImageDrawable(image);
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL and any unlisted mode set the shuffle icon in tintColor. SHUFFLE keeps the
     * drawable already shown and only recolours it to accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(
                                                R.id.indicator_shuffle);
        if (indicator != null) {
            int color = accentColor;
            switch (shuffleMode) {
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;

                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources()
                                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /* -------------------------------------------------------------------- */
    /* Member Methods                                                       */
    /* -------------------------------------------------------------------- */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Applies the mode to the shown list, shuffling it when shuffle is turned on, then to the
        // service's list. The service list is shuffled only when hasSameOrder reports a different
        // order from the shown list, so a list already in that order is not reordered again. The
        // mode is then saved under PLAYLIST_MODE and any non-empty message is shown.
        Playlist adapterPlaylist = playlist;
        if (adapterPlaylist != null) {
            // Shuffle the adapter playlist, if required
            adapterPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                adapterPlaylist.shuffle();
            }
        }

        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            // Shuffle the playlist held by the service unless it
            // already has the same order as the adapter playlist
            playlist.shuffleMode = shuffleMode;
            boolean shuffleService = (shuffleMode == Playlist.ShuffleMode.SHUFFLE);
            if (shuffleService && adapterPlaylist != null) {
                shuffleService = !playlist.hasSameOrder(adapterPlaylist);
            }

            if (shuffleService) {
                playlist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the service and on the shown list separately, since they may be different
     * objects, then saves it under REPEAT_MODE and shows any non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void startTitleBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Makes the label visible after stopping, so a blink that ended in its hidden phase does not
     * leave the time invisible. Nothing happens before setCurrentTimeText has looked up the label.
     */
    private void stopTitleBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A single Toast is reused, so quick successive mode changes replace its text instead of
     * queueing separate toasts.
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
     * A null url counts as matching, so it gets no metadata request.
     */
    private boolean differsFromLastBad(String url) {
        // Check if the current URL matches the last bad one
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Looks the label up only on first use and then reuses it; the text is silently dropped when
     * the layout has no such view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(
                    R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(
                    R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the label cannot be found, so later comparisons and saved
     * state still follow the intended title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(
                    R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /* -------------------------------------------------------------------- */
    /* Audio Cache Task                                                     */
    /* -------------------------------------------------------------------- */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads the playlist, the cache
         * service and the audio service through it.
         */
        Audio438142 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Synchronize the cache service state with the playing or cached items
            Playlist currentPlaylist = activity.playlist;
            // Becomes true when any cache entry changes; onPostExecute turns that into a redraw of
            // the list.
            boolean refreshRequired = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // localCacheEnabled comes from isCacheEnabled and decides whether a file on disk
                // counts as cached. cacheEnabled comes from isAutoDownloadEnabled and decides
                // whether queued entries start downloading.
                boolean localCacheEnabled = CachePrefs.isCacheEnabled();
                boolean cacheEnabled = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // isPlaying here means the service holds this same playlist, not that audio is
                    // sounding. When it does not, playingItem is the empty item, so no row matches
                    // it.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = isPlaying
                                                ? activity.audioService.getCurrentItem()
                                                : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0;
                         i < itemCount
                                 && !isCancelled();
                         i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playingThisTrack = item.isSameTrack(playingItem);

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(uri);
                                // A cached entry whose file is missing, or for which caching is
                                // off, loses its cached flag. A DOWNLOADED entry gets the flag
                                // when its file exists and goes back to NONE otherwise; both cases
                                // mark a refresh.
                                if (ci.isCached) {
                                    if (!(localCacheEnabled && activity.isCachedFilePresent(ci.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        refreshRequired = true;
                                    }

                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check that the downloaded file is still there
                                    if (localCacheEnabled && activity.isCachedFilePresent(ci.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refreshRequired = true;
                                }

                                CacheItem.CacheState cacheState = ci.state;
                                // Queued, downloadable, non-stream entries start downloading when
                                // auto-download is on. Entries marked PLAYING or STREAMING that
                                // are not the service's current track in this list become STOPPED.
                                if (cacheEnabled
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.trackType.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }

                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                                || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !playingThisTrack)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    refreshRequired = true;
                                }
                            }

                            // The service's current row is then marked STREAMING or PLAYING while
                            // it plays and PAUSED while it is paused. When it is neither, the
                            // continue skips it without setting refreshRequired.
                            if (isPlaying && playingThisTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                refreshRequired = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags and DOWNLOADED states are
                    // reconciled, and play states are left alone. Entries that need no change
                    // continue without setting refreshRequired.
                    int itemCount = activity.playlist.size();
                    for (int i = 0;
                         i < itemCount
                                 && !isCancelled();
                         i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(uri);
                                if (ci.isCached) {
                                    if (localCacheEnabled && activity.isCachedFilePresent(ci.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (localCacheEnabled && activity.isCachedFilePresent(ci.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                refreshRequired = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return refreshRequired;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task, an unchanged cache or a missing list view skips the redraw.
            Boolean refreshRequired = (Boolean)result;
            if (!isCancelled()
                    && refreshRequired
                    && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
