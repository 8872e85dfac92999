/*
 * Runs a screen that lists one playlist of audio tracks and drives playback through a bound
 * AudioService, keeping the seek bar, times, title and play/pause buttons in step with the
 * service's state. onStart binds the service and registers local broadcast receivers. When the
 * connection arrives, the screen and the service reconcile their playlists and any pending
 * auto-play track starts. The playlist either comes straight from resource arrays or is loaded and
 * expanded by the playlist manager service, whose broadcasts replace the playlist object. A
 * context menu per track offers track info, sharing, cache actions and setting the track as
 * ringtone, notification or alarm sound after permission checks. Shuffle and repeat modes persist
 * in shared preferences, and onStop unbinds and unregisters everything onStart set up.
 */
package com.lorlero.suara.srigala.ringthone;

import android.Manifest;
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
 * The activity is its own listener for three things: clicks on the transport controls, taps on a
 * list row, and context menu creation for a row. The adapter gets `this` for the last two in
 * refreshList.
 */
public class Audio438134 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.AudioItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRunFlag = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable queries it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    // Basic
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The trackInfo* fields hold the text shown by the track info dialog (id 2). showTrackInfo
     * fills them, onPrepareDialog copies them into the views, and they go through the saved
     * instance state so the dialog survives rotation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's description. onSaveInstanceState reads it from
     * the live view, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while track info is being fetched. It is saved as a parcelable so a recreated
     * activity knows a fetch was pending, and showTrackInfo and the progress dialog's cancel
     * handler clear it.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the value passed to the stream loader's error callback for error codes -3 and -1.
     * hasNewBadHtml compares a stream URI against it, so a URI that failed is not fetched again.
     * It is volatile because the loader callback writes it and UI code reads it.
     */
    volatile String lastBadHtml;
    // Broadcasts
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so a sync still running after the screen stops does not
     * redraw the list.
     */
    private CacheSyncTask cacheSyncTask;
    // Views
    private View trackInfoView;
    // Controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Private
    private int toolbarColor;
    /**
     * The activity's own playlist. It can be the same object the service holds, or a separate
     * object describing the same list. Manager broadcasts replace it with a freshly loaded or
     * expanded one.
     */
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    /**
     * Last text passed to setTrackTitle, including the "no track" string. Callers compare against
     * that string to decide whether a real title is showing.
     */
    private String statusText;
    /**
     * True when the track resources must be expanded by the playlist manager rather than used
     * directly. It decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set when the system asks for a retained instance before a configuration change, and cleared
     * again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps the Refresh item. It is set in onCreate for expandable
     * playlists and restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to animate the Refresh item that arrived before the menu existed.
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean progressPending;
    /**
     * Asks for track 0 to start once both the service and the playlist are ready. onCreate sets it
     * false, and the connection callback and refreshList clear it after acting on it.
     */
    private boolean playFirstPending;
    /**
     * -1 means not resolved yet. onCreate fills it once, and sharing uses it for the app-name
     * fallback text.
     */
    int appNameResId = -1;
    /**
     * Menu id (1 ringtone, 2 notification, 3 alarm) and track index kept across a permission round
     * trip. -1 in either field means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the one showing instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * applyToolbarTheme, first run at the end of onCreate, always reassigns iconColor. It
     * reassigns this field too unless it is passed -1 and no toolbar theme attribute resolves.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in the connection callback. serviceBinding is set as soon as
     * bindService is called, which stops onStart or playTrack from binding a second time while a
     * connection is still on its way. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * On connection, the service is taken from the binder's reference and the seek bar is
     * refreshed. The blink restarts if the service is paused on this playlist. The two playlists
     * are reconciled, and only then is any pending track played, so playTrack sees a bound
     * service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder keeps a reference whose get() may yield null, which is why the following
            // steps check audioService first.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService != null) {
                // A paused track blinks its time display. Rebinding after the screen returns picks
                // the blink up again, because the Paused broadcast may have arrived while the
                // receivers were unregistered.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // Service does not have a playlist yet, so set it
                    audioService.setPlaylist(playlist);
                    // Resetting trackIndex and turning auto-play off goes with every setPlaylist
                    // call in this class, so the service starts from a known state for the
                    // playlist it was handed.
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // Same playlist, so replace it in case the repeat or shuffle mode differs
                    playlist = currentPlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    // The adapter is given the service's object so list highlighting follows the
                    // same current index the service advances.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // If different playlists, don't change the service or the list

                // Now play a track if pending
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // getShuffleMode and getRepeatMode read the persisted preference first, so the icons
            // show the saved choice even before any playlist is loaded.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };
    /**
     * When the cache service connects, it first switches to the shared "audio_cache.dat" cache and
     * then merges this screen's own cache file into it. The merge relies on the switch happening
     * first. Disconnection drops any queued cache action.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio438134_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCacheAction = null;
        }
    };
    private AudioCacheService audioCacheService;
    private CacheManager pendingCacheAction;
    private boolean cacheServiceBound;
    /**
     * Each tick shows or hides the current-time view according to titleVisible, then flips the
     * flag, so the view alternates on every tick. stopTitleBlink stops the timer and leaves the
     * view visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * These flags gate the context menu entries and the share action. All start enabled, and
     * onCreateItemContextMenu, onContextItemSelected and onCreateOptionsMenu check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean titleVisible = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on that thread.
     * Metadata task callbacks go through it before they touch views.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed by the
     * connection callback or by refreshList, whichever runs with both playlist and service
     * available.
     */
    private int autoPlayIndex = -1;
    /**
     * Updates the seek bar and current time once a second. It reposts itself only while the
     * service reports playing, so the loop ends by itself on pause or stop, and updateSeekBar
     * starts it again. onStop nulls seekBar, so a tick that fires after stopping does nothing and
     * does not repost.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position, so the text falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        //  This repeats the timer by posting to itself.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" share text for one item. The title comes first. Artist, album and
     * year follow in parentheses, using only the parts that are non-empty. A shareable URI is
     * appended after a space. For example, title "Howl", artist "A", no album and year "2010"
     * gives "Howl (A, 2010)". An item without a title uses its URI alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Exactly one of the three branches below picks the first part present, and the
                // later parts follow with ", " separators. A year alone gives "(2010)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // The URI goes after the bracketed details only when the item says it is
                // shareable, for example when it is not a local asset.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // With no title, the bare URI is used even if it is not marked shareable.
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty result lets callers substitute the app name instead of wrapping an empty
        // string.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Second stage of setting a sound: the write-settings check has already passed, and this stage
     * makes sure storage writing is granted. With permission it dispatches at once by menu id.
     * Without it, the request code is the menu id, so onRequestPermissionsResult knows which sound
     * type to set when the answer arrives. The pending fields carry the track index across that
     * round trip.
     */
    private void setRingtoneWithPermission(final int menuId, final int trackIndex) {
        pendingPermissionRequest = menuId;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirmation dialog explains the
            // need first, and only OK goes on to the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio438134.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            // Cancelling, any other button and dismissing the dialog all clear the
                            // pending request, so a later permission result cannot act on a stale
                            // track.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuId);
            }
        } else {
            // Menu ids 1, 2 and 3 match the context menu groups for ringtone, notification and
            // alarm. Any other id just clears the pending state.
            switch (menuId) {
                case 1:
                    setRingtoneForType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver. onCreate passes 0 while track info is being restored and
     * 24 hours otherwise.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.lorlero.suara.srigala.ringthone.Audio438134.PlaylistManager.action.LOAD", null,
                this, Audio438134_PlaylistManager.class);
        intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME", "Audio438134_playlist.json");
        intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the results of a metadata fetch. The task and item are cleared immediately, so a state
     * save from now on no longer treats a fetch as pending. The rest is posted to the handler
     * because task callbacks may arrive off the UI thread. There the progress dialog is removed,
     * the fields are filled, and dialog 2 is shown, with onPrepareDialog copying the fields into
     * its views.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo, final TrackInfo trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        // Post the results to the UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String metaTitle = audioItem.title;
                    String shoutcastInfoString;
                    // removeDialog rather than dismiss, so the next request builds a fresh
                    // progress dialog and onPrepareDialog starts a new fetch for it.
                    removeDialog(3);
                    // This is a reference comparison with the empty instance, which is exactly
                    // what the non-stream paths pass.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String br = System.getProperty("line.separator");
                        // The stream's current song goes under the item title after a blank line.
                        // Item "Radio" with song "Tune" becomes "Radio", an empty line, then
                        // "Tune". An empty song title leaves just "Radio".
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? metaTitle + br + br + shoutcastInfo.getSongTitle() : metaTitle;
                        // A non-zero serverStatus selects the online text. Each listener and
                        // bitrate line follows on its own line.
                        shoutcastInfoString = getString(shoutcastInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + br + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                + br + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                                + br + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                                + br + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        shoutcastInfoString = "";
                        trackInfoTitle = metaTitle;
                    }
                    trackInfoShoutcast = shoutcastInfoString;
                    // Stream and failure paths pass null track info, so artist, album and year
                    // become empty and their dialog sections are hidden.
                    trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                    trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                    trackInfoYear = trackInfo != null ? trackInfo.year : "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Shuffle on tints the icon with the accent color. Sequential, and any other mode, puts back
     * the shuffle drawable tinted with the plain icon color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int shuffleColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = iconColor;
                    break;
                case SHUFFLE:
                    shuffleColor = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, redraws the icon, persists it under PLAYLIST_MODE
     * and optionally shows a toast. The service's playlist is reshuffled only when its order
     * differs from this screen's. When both fields refer to the same object, which the connection
     * callback can arrange, the shuffle above already changed it and it is not shuffled a second
     * time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // With no playlist of its own, the screen has nothing to compare against, so switching
            // to shuffle always reshuffles the service's playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value on its very
                // next call.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF uses the repeat drawable in the icon color. ONE_TRACK uses the repeat-one drawable in
     * the accent color. ALL_TRACKS uses the repeat drawable in the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        Drawable repeatDrawable;
        int repeatColor;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(repeatDrawable);
                    repeatColor = iconColor;
                    imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(repeatDrawable);
                    repeatColor = accentColor;
                    imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(repeatDrawable);
                    repeatColor = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(repeatColor);
                    repeatColor = accentColor;
                    imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(repeatDrawable);
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to this screen's playlist, redraws the icon,
     * persists it under REPEAT_MODE and optionally shows a toast. Unlike shuffle, the service is
     * told through its own setter rather than through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show toast
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the `which` argument. The
     * cancel listener covers back-press and outside-touch dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows pause only when the caller reports playing and the service is also on this screen's
     * playlist; otherwise it shows play. Exactly one of the two buttons is visible whenever both
     * are found.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null value that differs from the last value recorded as failing. After a
     * fetch for URI U fails with a recorded error, asking about U again returns false, and
     * onPrepareDialog shows the dialog without fetching.
     */
    private boolean hasNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Static and given the activity explicitly because CacheSyncTask calls it from its background
     * thread. It needs a connected cache service, a non-empty file name, and the file present at
     * the path the service reports.
     */
    private static boolean isCachedFilePresent(Audio438134 activity, String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Hands a newly loaded or expanded playlist to the service without losing the service's
     * current track. If the service is on a different list altogether, it is left alone. If it
     * already holds the object in the playlist field, no index search is needed. Otherwise the new
     * list's current index is set to where the service's track sits. The new list also takes the
     * service's playback state before it is installed.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Callers assign the new list to the playlist field before calling, so this tests
                // whether the service already holds that very object.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there is the track the
                    // service reports. If index 3 holds a different track, the search moves to the
                    // new list: first by item, then by URI, and the index stays -1 when neither
                    // finds it.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that is still -1 leaves the new list's own current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * First stage of setting a sound on systems that gate system settings. It stores the pending
     * menu id and track, then asks for confirmation. OK opens the system settings screen for this
     * package with request code 50, and onActivityResult resumes from the stored values when the
     * user returns.
     */
    private void requestWriteSettingsPermission(final int menuId, final int trackIndex) {
        pendingPermissionRequest = menuId;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorlero.suara.srigala.ringthone"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty text is ignored, and the single Toast is created on first use and reused
     * afterwards.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                // First time a toast has been shown for this Activity
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Picks the control colors and tints the controls. -1 means no swatch color is known yet: the
     * accent then becomes the contrast of the toolbar theme's color, if that theme attribute
     * resolves. A real swatch text color is used as the accent directly. The icon color blends the
     * toolbar text color with the accent, or falls back to the accent.
     */
    private void applyToolbarTheme(int swatchTextColor) {

        // accent color is contrasting color of Toolbar theme color, or the swatch text color
        if (swatchTextColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int color = ThemeUtils.getStyleColor(this, toolbarThemeId);
                accentColor = ThemeUtils.getContrastColor(color);
            }
        } else {
            accentColor = swatchTextColor;
        }
        // icon color is blend of toolbar text color with accent color
        iconColor = accentColor;  // fallback
        // The theme lookup runs again here because the branch above skips it when a swatch color
        // was given.
        int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int toolbarTextColor = ThemeUtils.getStyleColor(this, toolbarThemeId);
            iconColor = ThemeUtils.blendColors(toolbarTextColor, accentColor);
        }

        // Fixup theme components
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Final checks before the ringtone service does the work. External storage must be mounted and
     * the track must exist. Live streams are refused for every type, and the phone ringtone is
     * refused on devices without a phone radio. When all checks pass, the item, the asset folder
     * and the type go to SetRingtoneService, which reports back through broadcasts.
     */
    private void setRingtoneForType(int trackIndex, int ringtoneType) {
        boolean isExternalStorageMounted = isExternalStorageMounted();
        if (isExternalStorageMounted) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (!isCellularNetwork() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.lorlero.suara.srigala.ringthone.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.lorlero.suara.srigala.ringthone.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        serviceIntent.putExtra("com.lorlero.suara.srigala.ringthone.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Makes a row's track the current one and asks the service to play it. The playlist's index
     * changes first even if nothing can play. Playback needs both the adapter's item at that
     * position and a service reference; without either, the call stops after moving the index. The
     * service is handed this screen's playlist so the index in the intent refers to the same list.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // Set the current track in the playlist
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            // Play current track
            Intent player = new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                    .putExtra("com.lorlero.suara.srigala.ringthone.extra.TRACK_INDEX", position);
            this.startService(player);
            // Nulling the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // The start intent doubles as the bind intent when no connection exists yet. The
            // connection callback then refreshes the seek bar; when already bound, the refresh
            // happens right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(player, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update the timings and the seek bar
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        String eventValue = "Audio";
        return eventValue.toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types used here to display names. setRingtoneForType only
     * ever passes those three, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * The text is stored even when the view cannot be found, so it is still saved and restored.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;    // for restoring on device rotation
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. An empty shell
     * with the same id onCreate uses, the current modes and this class as owner is registered as
     * the manager's current playlist. EXPAND then carries the resource ids and file name and asks
     * for a save afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorlero.suara.srigala.ringthone.Audio438134.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio438134_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio438134/playlist_" + 0;
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist newPlaylist = builder.build();

        Audio438134_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio438134_track_files);
        intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio438134_track_titles);
        intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio438134_track_descriptions);
        intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio438134_track_types);
        intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME", "Audio438134_playlist.json");
        intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Binds the list to the current playlist object, creating the adapter on first use, and
     * scrolls back to the saved row. It then consumes any pending auto-play, but starts a track
     * only when the service is stopped, or paused on a different list. Playback in progress is
     * never interrupted. If the service is paused on this same list, autoPlayIndex is still
     * cleared and nothing restarts.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return; // no List to refresh
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio438134));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isPlayingSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingSame)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (playFirstPending) {
                boolean isPlayingSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingSame)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so there is no flag to clear.
                return;
            }
            playFirstPending = false;
        }
    }

    /**
     * A named preferences file shared by every audio screen of the app, unlike getPreferences used
     * for the list position, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lorlero.suara.srigala.ringthone.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. loadRepeatMode returns OFF when the key is absent, so the
     * playlist and service fallbacks are reached only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        return repeatMode != null ? repeatMode : (playlist != null) ? playlist.repeatMode : (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        return shuffleMode != null ? shuffleMode : (playlist != null) ? playlist.shuffleMode : (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The stored name goes through valueOf, so it must be an exact RepeatMode constant name, as
     * setRepeatMode writes it.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Same scheme as loadRepeatMode, with SEQUENTIAL as the default for a missing key.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Row 0 is the default, so a first launch starts at the top.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Restore list position
            int index;
            index = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using row 0 when none is fully visible. It also stores
     * the playlist's playback state and current track. Called from onPause and before a refresh
     * re-expands the list.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // Save list position and player state
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True only when a service reference exists, this screen has a playlist, and that playlist
     * counts as the same list as the service's. Seek bar updates, previous and next, and every
     * service broadcast are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            Playlist currentPlaylist = playlist;
            return currentPlaylist != null && currentPlaylist.isSamePlaylist(servicePlaylist);
        }
        return false;
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so it reports true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Tests for a phone radio rather than the current network. A missing telephony service counts
     * as true; a device that reports PHONE_TYPE_NONE gives false, which hides the ringtone menu
     * entry and makes setRingtoneForType refuse the ringtone type.
     */
    private boolean isCellularNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only or absent volume gives false.
     */
    private static boolean isExternalStorageMounted() {
        boolean isMounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isMounted = true;
        }
        return isMounted;
    }

    /**
     * If the menu has not been created yet, the request is remembered in progressPending and
     * replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        progressPending = refreshMenuItem == null;
        if (!progressPending) {
            refreshMenuItem.expandActionView();
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressPending = false;
    }


    /**
     * Syncs every playback control with the service. The seek bar is looked up afresh each time
     * because onStop drops the reference. If the service is on this playlist, the bar is enabled
     * and gets the duration as its max, the position and times are filled in, a missing title is
     * taken from the service, and the one-second ticker starts while playing. Otherwise everything
     * resets to 0:00 with the "no track" title.
     */
    private void updateSeekBar() {
        // Get the seek bar, duration, and playing state
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
            if (audioService != null && isPlayingCurrentPlaylist) {
                seekBar.setEnabled(true);
                // A track that is not loaded yet has no duration, so only the progress resets
                // while the bar stays enabled.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // If the track title is missing, get it from the service
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    int duration = audioService.getDuration();
                    timeText = duration != -1 ? TimeFormatter.formatTime(duration) : "0:00";
                    setTotalTime(timeText);
                    if (audioService.isPlaying()) {
                        // Position was updated above, so start the timer
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener replaces the previous one on each call. Seeking happens only
                // for user drags, and only while the service is still on this playlist;
                // programmatic setProgress calls pass fromUser false and so do not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Not playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // Redrawing the rows clears any playing or paused marker left on the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static current slot, so that slot is set before the
     * SAVE intent goes out. The PLAYLIST_SAVED reply needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorlero.suara.srigala.ringthone.Audio438134.PlaylistManager.action.SAVE", null,
                this, Audio438134_PlaylistManager.class);
        intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME", "Audio438134_playlist.json");

        Audio438134_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Leaves the time view visible after stopping, so the blink cannot freeze it in its hidden
     * phase.
     */
    private void stopTitleBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackSelected(int trackIndex) {
        // A negative index means the adapter had no valid row for the tap.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. Each entry's item id is the track index and its group id is the
     * action, which onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. Track info is offered only when the item exists, and the ringtone entry only on
     * devices with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Callback from adapter
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && isCellularNetwork()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle;

        activityTitle = getString(R.string.Audio438134_activity_title);

        return activityTitle;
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
        // Delegates to the shared static checker using the "material" key.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant is now present, the flow resumes at the storage-permission stage with the stored
     * menu id and track. Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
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
     * Handles the transport and mode controls. Play gives the service this screen's playlist and
     * starts at its current index, or 0 without a playlist. Previous and next go through the
     * service only while it is on this playlist; otherwise they just move this playlist's current
     * index and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play media
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent player = new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                        .putExtra("com.lorlero.suara.srigala.ringthone.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0)
                        .putExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYER_TYPE", 0);
                this.startService(player);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent player = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                this.startService(player);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent player = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(player);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent player = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                this.startService(player);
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
                        Toast.LENGTH_LONG
                ).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent player = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(player);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes. The mode is read through getShuffleMode, so
            // it follows the stored preference.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                // Enable shuffle
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                // Disable shuffle
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    // Set to repeat current song
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // Set to repeat all
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // Set off
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes a context menu choice. The item id is the track index set in
     * onCreateItemContextMenu, and the group id picks the action. Id -1 and unknown groups go to
     * the base class. Known groups always report handled, even when a missing playlist or service
     * means nothing happened.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 6:
                // Track info
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        // Only the item is recorded and the progress dialog shown; onPrepareDialog
                        // for dialog 3 starts the actual fetch for trackInfoItem.
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                return true;
            case 1:
                if (ringtoneMenuEnabled) {
                    // The write-settings grant is checked first, and setRingtoneWithPermission
                    // then checks storage. Both stages pass the menu id through, so a successful
                    // flow ends in setRingtoneForType with the matching type.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            // An empty share text falls back to "listening to" plus the app name.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Download, then play. A play PendingIntent is prepared for AudioService with the
            // index, playlist id, manager prefix, title, and a nested PendingIntent that can
            // reload the saved playlist. The download goes through the bound cache service when
            // connected, or through a DOWNLOAD intent that carries the play intent. Live streams
            // and items that cannot be downloaded are skipped.
            case 11:
                // Download the track and play it when done
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code from the generator, so the
                        // play and load intents do not overwrite each other or ones made earlier.
                        int playRequestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.lorlero.suara.srigala.ringthone.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYLIST_MANAGER_PREFIX", Audio438134_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio438134_PlaylistManager.createLoadIntent(this, "Audio438134_playlist.json");
                        playIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent play = PendingIntent.getService(this, playRequestCode, playIntent, 0);

                        if (play != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, play);
                            } else {
                                Intent downloadIntent = new Intent("com.lorlero.suara.srigala.ringthone.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY_INTENT", play);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                return true;
            // Download without playing: through the bound cache service when there is one,
            // otherwise through a DOWNLOAD intent with auto-play false.
            case 12:
                // Download the track without playing it
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.lorlero.suara.srigala.ringthone.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadItem(audioItem.uri);
                        }
                    }
                }
                return true;
            // Cancelling a download needs the bound cache service; there is no intent fallback
            // here.
            case 13:
                // Cancel the download
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the chosen row is the service's current track of this
            // same playlist, so the menu cannot stop a different list that happens to be playing.
            case 16:
                // Pause the current track
                if (audioService != null && this.playlist != null) {
                    boolean isPlayingSame = this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if (isPlayingSame) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent player = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(player);
                    }
                }
                return true;
            case 17:
                // Stop the current track
                if (audioService != null && this.playlist != null) {
                    boolean isPlayingSame = this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if (isPlayingSame) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent player = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(player);
                    }
                }
                return true;
            // Rewind seeks the service to 0 when the row is the current track. In either case, if
            // the cache service is bound, the cached size recorded for that track's URI is set to
            // 0. The rows are redrawn only when something was done.
            case 18:
                // Rewind the track to the start
                if (audioService != null && this.playlist != null) {
                    boolean isPlayingSame = this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    boolean handled = false;
                    if (isPlayingSame) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(this.playlist.getTrackUri(position), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(this.playlist.getTrackUri(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Delete from the cache: through the bound cache service when there is one, otherwise
            // through a DELETE intent.
            case 19:
                // Delete the track from the cache
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.lorlero.suara.srigala.ringthone.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Sets up the screen in order: controls from the view stub, click listeners, the list, state
     * restored after rotation, the auto-play index from the intent, then the playlist, volume
     * stream, ad and theme. The playlist comes from the manager when the tracks need expanding, or
     * is built directly from the resource arrays. When the manager is already busy, the activity
     * is being recreated, and it waits for the manager's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio438134_activity_title);


        // Get the controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of replacing
            // it.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton button = null;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }


        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when only the row contents
        // change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Set when track info is being shown or retrieved
        boolean pendingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfo = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState exactly, misspelling
            // included, or the value is lost.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a metadata fetch was running when the old instance was saved.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                pendingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            String statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get parameters from Intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no track should auto-play.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load the playlist, if it exists, expanding resources if necessary
        playFirstPending = false;

        if (!Audio438134_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio438134_track_types, R.array.Audio438134_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeInMillis;
                // While track info is being shown or fetched, max age 0 is passed; otherwise the
                // saved playlist may be up to 24 hours old.
                if (showingTrackInfo || pendingTrackInfo) {
                    maxAgeInMillis = 0L;
                } else {
                    // 24 × 60 × 60 × 1000 = 86,400,000 ms.
                    maxAgeInMillis = 24*60*60*1000L;    // 24 hours
                }
                loadPlaylistIfStale(maxAgeInMillis);
            } else {
                // No playlist to expand, so just use the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio438134/playlist_" + 0;
                builder = builder.addTracks(this, R.array.Audio438134_track_files,
                        R.array.Audio438134_track_titles, R.array.Audio438134_track_descriptions, R.array.Audio438134_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // in case we're just restoring the activity
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio438134_track_types, R.array.Audio438134_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The manager is still expanding, so the spinner resumes and the PLAYLIST_EXPANDED
            // broadcast stops it.
            if (Audio438134_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // Save the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply default colors to controls
        applyToolbarTheme(-1);
    }

    /**
     * Creates the two managed dialogs. Id 2 shows track info in an inflated layout, which is kept
     * in trackInfoView for onPrepareDialog and onSaveInstanceState. OK or cancel clears
     * showingTrackInfo so it is not restored. Id 3 is the indeterminate progress dialog;
     * cancelling it aborts the running fetch and removes the dialog so the next request builds a
     * fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Track Info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
        }
        return super.onCreateDialog(id);
    }

    /**
     * Pins Share as an action when enabled and keeps Refresh only for expandable playlists. A
     * refresh animation requested before this point is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        // Without the refresh action, the field is nulled so startRefreshAnimation only records a
        // pending request instead of touching a removed item.
        if (needRefreshAction) {
            // Need to animate the Refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad once the base class signals that delayed ad loading may proceed.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any running metadata task and drops references. Unbinding already happened in
     * onStop, so only the service reference is cleared here.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. The shuffle items leave handled false, so the base class also sees
     * them after the mode changes. The repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first because the expanded playlist replaces the
                // list contents when it arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(playlistMode, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                playlistMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(playlistMode, null);
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // The share text prefers the service's now-playing text while a track is loaded,
            // ignoring the "no track" placeholder, plus the current item's URI when shareable.
            // Without a loaded track, it uses this playlist's current item. Whatever stays empty
            // falls back to the app name.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                // Launch an activity to share the current playing song
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            case R.id.stop:
                // Stop media
                if (audioService != null) {
                    Intent player = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(player);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, so restoreListPosition finds it after the screen
     * is rebuilt or returns.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog before it is shown. For dialog 2, each of the artist, album, year,
     * stream and description sections shows its heading, divider and text only when its value is
     * non-empty, and hides all three otherwise. For dialog 3, preparing the progress dialog starts
     * the metadata fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or missing title shows the "track has no title" text.
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because it has no effect before the new
                                // text has been laid out; posting defers it until after layout.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (trackInfoItem != null) {
                    // Get track info
                    final AudioItem audioItem = trackInfoItem;
                    // Live streams ask the stream server for status, unless the same URI failed
                    // before. Success shows the dialog through showTrackInfo.
                    if (audioItem.trackType.isLiveStream()) {
                        if (hasNewBadHtml(audioItem.uri)) {
                            // Create HTML Fetch Task
                            trackInfoItem = audioItem;
                            ShoutcastInfoTask htmlFetchTask = new ShoutcastInfoTask(new PageLoader.LoaderListener() {
                                public void onLoaded(ShoutcastInfo shoutcastInfo) {
                                    showTrackInfo(audioItem, shoutcastInfo, null);
                                }

                                public void onLoadError(String html, int errorCode) {
                                    // Only error codes -3 and -1 record the value, which makes
                                    // hasNewBadHtml skip that stream next time.
                                    if (errorCode == -3 || errorCode == -1) {
                                        lastBadHtml = html;
                                    }
                                }
                            });
                            trackInfoTask = htmlFetchTask;

                            // Execute the task
                            htmlFetchTask.execute(new String[]{audioItem.uri});
                        } else {
                            // A stream that failed before goes straight to the dialog with empty
                            // stream info.
                            showTrackInfo(audioItem, ShoutcastInfo.empty(), null);
                        }
                    } else {
                        trackInfoItem = audioItem;
                        // Both file-based tasks share one listener. It clears the task and then
                        // shows whatever metadata came back.
                        TrackInfoListener completeHandler = new TrackInfoListener() {
                            public void onTrackInfoLoaded(TrackInfo trackInfo) {
                                trackInfoTask = null;
                                showTrackInfo(audioItem, ShoutcastInfo.empty(), trackInfo);
                            }
                        };
                        if (audioItem.isAsset()) {
                            // Create Asset Info Task
                            AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(completeHandler);
                            trackInfoTask = assetInfoTask;
                            // Execute the task
                            try {
                                // Assets are opened relative to the playlist's asset folder when
                                // one is set. Folder "audio" and uri "a.mp3" give "audio/a.mp3";
                                // no folder or an empty one uses the uri as it is.
                                String path = audioItem.uri;
                                String folderPath = playlist != null ? playlist.assetFolder : null;
                                if (folderPath != null && !"".equals(folderPath)) {
                                    path = folderPath + "/" + path;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // Post the results to the UI thread
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(audioItem, ShoutcastInfo.empty(), null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Create File Info Task
                            RemoteTrackInfoTask fileInfoTask = new RemoteTrackInfoTask(completeHandler);
                            trackInfoTask = fileInfoTask;
                            // Execute the task
                            fileInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens. Both modes come from the persisted preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = submenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu ids from setRingtoneWithPermission and map to ringtone,
     * notification and alarm. An empty grant array means the request was cancelled and nothing is
     * set. Any result, including ones passed to the base class, clears the pending request
     * afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                // Let super deal with it
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Runs only for expandable playlists. An EXPANDED status triggers a new expansion. A SAVED
     * status reloads the file if it is older than 24 hours. Other statuses leave the current
     * playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio438134_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeInMillis = 24 * 60 * 60 * 1000L;   // 24 hours
                loadPlaylistIfStale(maxAgeInMillis);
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

    /**
     * Marks that the activity is about to be recreated for a configuration change; onPause clears
     * the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated after a configuration change
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate needs to restore track info and UI state. The pending fetch item is
     * saved only while a fetch is running, so a recreated activity restarts it. The description
     * scroll offset is read from the live view only while the info dialog is showing; otherwise
     * the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Need to save and restore various member variables
        if (trackInfoItem != null) {
            // A retrieval of track info was pending, so save state so it can be restarted
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Connects to the audio service and subscribes to broadcasts. Binding uses a START intent and
     * happens only when neither bound nor binding. The three receivers are registered with
     * LocalBroadcastManager, so they hear only broadcasts sent inside this app's process. The
     * final updateSeekBar shows "no track" on a first start, because the connection callback has
     * not run yet and refreshes it later.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // First startup so need to initialise the Audio service
            serviceBinding = true;
            Intent player = new Intent("com.lorlero.suara.srigala.ringthone.audio.action.START", null,
                    this, AudioService.class)
                    .putExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYER_TYPE", 0);
            bindService(player, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorlero.suara.srigala.ringthone.broadcast.STATE_CHANGED");
            filter.addAction("com.lorlero.suara.srigala.ringthone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorlero.suara.srigala.ringthone.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorlero.suara.srigala.ringthone.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorlero.suara.srigala.ringthone.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorlero.suara.srigala.ringthone.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorlero.suara.srigala.ringthone.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorlero.suara.srigala.ringthone.Audio438134.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorlero.suara.srigala.ringthone.Audio438134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorlero.suara.srigala.ringthone.Audio438134.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorlero.suara.srigala.ringthone.Audio438134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorlero.suara.srigala.ringthone.Audio438134.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the seek bar, play/pause status and current/total time/title if playing audio
        updateSeekBar();
    }

    /**
     * Undoes onStart in reverse. An expandable playlist is saved unless a save is already running,
     * the cache sync is cancelled, the service is unbound, and the receivers are unregistered.
     * Unbinding also covers the binding-only state, because bindService was already called. The
     * cached title and seek bar references are dropped so the next updates look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio438134_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Called with the toolbar's swatch colors; -1 for the background means none, and the controls
     * container keeps its color. The text color is passed on as the accent, and applyToolbarTheme
     * treats -1 there as a request for the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // Change the color of the controls container
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout the base activity inflates during its own creation.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache service's per-track records in line with the files on disk and with what
     * the audio service is playing. It runs on a background thread and works through the playlist
     * field of `activity`, which must be assigned before execute. It returns whether any record
     * changed, and onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio438134 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean usingCache = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, an empty placeholder item is compared
                    // instead of the service's current item.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    // The loop checks isCancelled on each item, so the cancel in onStop ends a
                    // long pass early.
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.containsItem(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                                // A preset track keeps its cached flag only if caching is enabled
                                // and its file still exists.
                                if (cacheItem.isCached) {
                                    // It is a preset track. Ensure that cache setting is correct
                                    boolean exists = usingCache && isCachedFilePresent(activity, cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(trackUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // It is a non-preset track. Adjust cache state so it is correct
                                    boolean exists = usingCache && isCachedFilePresent(activity, cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(trackUri, true);
                                    } else {
                                        // Clear cache setting
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks start downloading only when auto-download is on,
                                // and never for live streams or items that cannot be downloaded.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Only the current track of the playing playlist may stay playing
                                    boolean stop = true;
                                    if (isPlaying) {
                                        stop = !isCurrent;
                                    }
                                    if (stop) {
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track takes STREAMING, PLAYING or PAUSED from the
                            // service's live state, overriding what the cache recorded.
                            if (isPlaying && isCurrent) {
                                // Fix the state of the current track
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Only want to synchronize downloaded files, not those that are playing, paused, etc.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                                if (cacheItem.isCached) {
                                    // It is a preset track. Ensure that cache setting is correct
                                    boolean exists = usingCache && isCachedFilePresent(activity, cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(trackUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // It is a non-preset track. Adjust cache state so it is correct
                                    boolean exists = usingCache && isCachedFilePresent(activity, cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(trackUri, true);
                                    } else {
                                        // Clear cache setting
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is the Boolean from doInBackground. A cancelled task or a missing list skips
         * the redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's two result actions, RINGTONE_SET and ERROR.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lorlero.suara.srigala.ringthone.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorlero.suara.srigala.ringthone.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the screen's
     * playlist, and the modes the user chose are carried over onto it. PLAYLIST_NOT_LOADED falls
     * back to expanding the resources. Expansion results and expansion errors stop the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorlero.suara.srigala.ringthone.Audio438134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field changes, so it compares the service against
                // the old list. A service with no playlist also counts as current.
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Save current repeat/shuffle modes, as fresh playlist may have different values
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Changed playlist object for this activity, so also tell the adapter
                Playlist newPlaylist = Audio438134_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is saved again, and the seek bar and blink are brought
                    // up to date, since loading can finish while a track from it is playing.
                    savePlaylist();
                    if (isCurrent) {
                        // Notify audioService of the playlist change, if it is the same playlist
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }

            } else if ("com.lorlero.suara.srigala.ringthone.Audio438134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Just expand the playlist
                expandPlaylist();
            } else if ("com.lorlero.suara.srigala.ringthone.Audio438134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, minus the save and seek bar refresh; expandPlaylist
                // already asked the manager to save after expanding.
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Save current repeat/shuffle modes, as fresh playlist may have different values
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Changed playlist object for this activity, so also tell the adapter
                Playlist newPlaylist = Audio438134_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isCurrent) {
                        // Notify audioService of the playlist change, if it is the same playlist
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.lorlero.suara.srigala.ringthone.Audio438134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.lorlero.suara.srigala.ringthone.Audio438134.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The status travels as an enum name. A name that is not a PlaylistStatus
                    // constant makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts. Every broadcast is ignored unless
     * the service is playing this screen's playlist, so another list's playback never changes this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.lorlero.suara.srigala.ringthone.broadcast.STATE_CHANGED".equals(action)) {
                String stateCode = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.STATE");
                intent.getIntExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button and resets the position.
                // Stopped resets everything and clears a real title. Playing resyncs through
                // updateSeekBar, which restarts the ticker. Paused shows play and starts the
                // blink.
                switch (AudioService.PlaybackState.valueOf(stateCode)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The "no track" placeholder is kept, and only a real title is cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clear the track title unless it is the "No track" message
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }

                // Update currently playing audio image in list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorlero.suara.srigala.ringthone.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek bar
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing, and the time text is
                    // formatted from the same value.
                    int position = intent.getIntExtra("com.lorlero.suara.srigala.ringthone.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            } else if ("com.lorlero.suara.srigala.ringthone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" placeholder. A non-empty text is blanked
                // while the service is stopped and a real title is showing, which keeps a stopped
                // player from displaying stale text.
                if (titleText != null && titleText.length() != 0) {
                    // Clear the text if the service is stopped and a track title is shown
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                } else {
                    // Just use default text
                    titleText = getString(R.string.no_track);
                }
                setTrackTitle(titleText);
            } else if ("com.lorlero.suara.srigala.ringthone.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.lorlero.suara.srigala.ringthone.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.ERROR_MESSAGE");
                // Errors reuse the title line to show their message; a missing message leaves the
                // title unchanged.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }
}
