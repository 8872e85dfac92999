/*
 * Drives a playlist screen for audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView, and forwards play, pause, seek and skip requests to a bound AudioService through
 * intents. onStart binds the service and registers local receivers for playback, ringtone and
 * playlist-manager broadcasts. onStop saves an expandable playlist and undoes that binding and
 * registration. Expandable playlists are loaded or expanded asynchronously by
 * Audio438140_PlaylistManager, whose broadcasts replace the shared playlist field, merge it with
 * the service's playlist and refresh the list. Shuffle and repeat modes live in shared preferences
 * and are mirrored into both playlists, and a per-track context menu sets sounds, shares, caches
 * or shows track info.
 */
package com.lorlero.suara.srigala.ringthone;

import android.annotation.TargetApi;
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

public class Audio438140 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.AudioItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;

    /**
     * Static helper that isParentReachable delegates to; being static, one instance serves every
     * instance of this activity.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * List of playlist rows; its PlaylistAdapter is created lazily in refreshList, and many
     * handlers call notifyDataSetChanged on it because each row reflects playback and cache state.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Obtained in onCreate, which must run before onStart because onStart registers the three
     * receivers with it; onStop unregisters them again.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it, and the share
     * paths use it for the fallback "listening to" text that names the app.
     */
    int appNameResId = -1;

    /**
     * Background color taken from the toolbar swatch and painted onto the music controls bar; it
     * keeps its default until a swatch other than -1 arrives.
     */
    private int toolbarColor;

    private MenuItem refreshMenuItem;

    /**
     * Remember which sound request code and list position are waiting on a permission; -1 in
     * either means nothing is pending. They are set before a request is launched and reset to -1
     * once it is answered, cancelled or carried out, so a stale position is never used for a later
     * grant.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionTrackIndex = -1;

    /**
     * Track index from the launch intent's auto-play extra, or -1; it is consumed once both the
     * service and the playlist are available, then reset to -1 so the same track is not started
     * again.
     */
    private int autoPlayTrack = -1;

    /**
     * Rotation of the default display recorded at the end of onCreate; stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Set when the refresh animation was requested before the options menu created the refresh
     * item; onCreateOptionsMenu sees it and starts the animation then. It is saved in instance
     * state so an expansion that outlives recreation still shows progress.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is set only for expandable
     * playlists and is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True when the track resource arrays describe a playlist that the playlist manager must
     * expand, rather than one built in place; it controls loading in onCreate and onRestart and
     * saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service connection and the playlist are both ready;
     * onCreate resets it to false, and whichever path performs the playback clears it.
     */
    private boolean autoPlayPending;

    /**
     * Read from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Playlist the screen shows. It stays null until loading finishes for expandable playlists,
     * which is why most actions test it first, and it is replaced wholesale by playlist-manager
     * broadcasts or by the service's instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Reset to null when the cache service disconnects.
     */
    private CacheManager pendingPlaylistState;

    /**
     * Looked up again in updateSeekBar and nulled in onStop, which stops progressUpdater from
     * touching it while the screen is hidden.
     */
    private SeekBar seekBar;

    /**
     * Control views cached on first lookup by their setters; trackTitleView is nulled in onStop
     * and playTrack so the next setTrackTitle finds the view afresh.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast reused by showToast, so quickly toggling modes replaces the visible message
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Foreground tints for the controls; applyToolbarColors overwrites both. primaryColor marks
     * normal and active controls, secondaryColor the inactive shuffle and repeat states.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * callback arrives. onStart binds only when both are false, and onStop unbinds when either is
     * true, so a bind still in flight is also undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Set and cleared by cacheServiceConnection.
     */
    private boolean cacheServiceBound;

    /**
     * Phase of the paused-time blink: each tick shows the current-time view when true and hides it
     * when false, then flips the flag.
     */
    private boolean timeBlinkState = false;

    /**
     * Feature switches for the per-track context menu; each gates both adding its menu entry and
     * acting on it. shareMenuAllowed separately decides whether the options menu keeps its share
     * action.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @SuppressWarnings("deprecation")
    @Override
    protected void setContentView() {
        // Supplies the screen layout; onCreate relies on its ids, such as the music_controls stub,
        // the recycler and the ad layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        // Reachability is not computed here; the shared ParentChecker is asked, with the
        // "material" key.
        return helper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string-array resource rather than
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same title resource that onCreate puts on the toolbar.
        return getString(R.string.Audio438140_activity_title);
    }

    private static String getEventName() {
        // Lower-cases the type label, so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A background of -1 means no swatch color, and the controls keep their current background.
     * The foreground is passed on unchanged, and applyToolbarColors treats -1 there as a request
     * to derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bkgndColor, int fgndColor) {
        if (bkgndColor != -1) {
            toolbarColor = bkgndColor;
            // The controls bar may be missing, so the background is set only when the lookup
            // succeeds.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(fgndColor);
    }

    /**
     * Computes primaryColor and secondaryColor, then tints every control. The foreground comes
     * from the caller or, for -1, from the contrast color of the toolbar theme's style color.
     * secondaryColor is the toolbar style color blended with primaryColor, or equals primaryColor
     * when no toolbar theme is set.
     */
    private void applyToolbarColors(int fgndColor) {

        // -1 means the caller has no foreground; if the theme also lacks a toolbar_theme
        // attribute, primaryColor keeps whatever value it had before.
        if (fgndColor == -1) {

            int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                fgndColor = ThemeUtils.getContrastColor(ThemeUtils.getStyleColor(this, toolbarThemeId));
                primaryColor = fgndColor;
            }
        }
        else {
            primaryColor = fgndColor;
        }

        // Fallback used when no toolbar theme exists; otherwise it is replaced by the blend below.
        secondaryColor = primaryColor;

        int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.blendColors(ThemeUtils.getStyleColor(this, toolbarThemeId), primaryColor);
        }

        // Each control is optional in the layout, hence the null checks. Play, pause, previous,
        // next, the title and both time labels take primaryColor.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // This is only the initial tint; updateShuffleIndicator and updateRepeatIndicator later
        // re-tint these two according to the current mode.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Runs each time the screen becomes visible. It reads the player type, binds AudioService
     * unless a bind is active or pending, registers the three local receivers unless already
     * registered, then refreshes the seek bar from whatever service state is known so far.
     */
    @Override
    public void onStart() {

        super.onStart();

        // Re-read on every start, so a preference change made elsewhere takes effect when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a second onStart during a pending bind does not bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running. The service instance arrives later, in
            // audioServiceConnection.
            Intent startIntent = new Intent("com.lorlero.suara.srigala.ringthone.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Register for broadcasts from the AudioService
        if (audioServiceReceiver == null) {

            // Covers the five service broadcasts handled by AudioServiceReceiver: state,
            // now-playing text, position, track change and error.
            IntentFilter inFilter = new IntentFilter("com.lorlero.suara.srigala.ringthone.broadcast.STATE_CHANGED");
            inFilter.addAction("com.lorlero.suara.srigala.ringthone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            inFilter.addAction("com.lorlero.suara.srigala.ringthone.broadcast.POSITION_CHANGED");
            inFilter.addAction("com.lorlero.suara.srigala.ringthone.broadcast.TRACK_CHANGED");
            inFilter.addAction("com.lorlero.suara.srigala.ringthone.broadcast.ERROR");
            inFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, inFilter);
            }
        }

        // Setup to receive broadcasts about ringtone status
        if (setRingtoneReceiver == null) {

            // Results of SetRingtoneService: success or error.
            IntentFilter ringtoneFilter = new IntentFilter("com.lorlero.suara.srigala.ringthone.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.lorlero.suara.srigala.ringthone.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // Setup to receive broadcasts about the playlist
        if (playlistManagerReceiver == null) {

            // Playlist manager results: loaded, not loaded (which starts an expansion), saved,
            // expanded and error.
            IntentFilter playlistFilter = new IntentFilter("com.lorlero.suara.srigala.ringthone.Audio438140.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.lorlero.suara.srigala.ringthone.Audio438140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.lorlero.suara.srigala.ringthone.Audio438140.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.lorlero.suara.srigala.ringthone.Audio438140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.lorlero.suara.srigala.ringthone.Audio438140.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Update the UI and start tracking progress
        updateSeekBar();
    }

    /**
     * After the base class handles the delayed ad load, the content ad is requested again into
     * contentAdLayout.
     */
    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        // Get the content ad's top parent layout
        LinearLayout llLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // Request an ad
        AdHelper.loadContentAd(this, llLayout);
    }

    /**
     * Only expandable playlists are refreshed here. When the manager reports EXPANDED, an
     * expansion is started and the method returns; SAVED starts a load that accepts a saved copy
     * up to DEFAULT_MAX_AGE_MILLISECS old. Any other status does nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            // The status is kept by the playlist manager, so it survives this activity being
            // stopped.
            PlaylistStatus status = Audio438140_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(Audio438140_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Marks that the instance is being retained for a configuration change; the next onPause
     * resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainedForConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list scroll position, playback state and current track to this activity's
     * preferences on every pause, so restoreScrollPosition can return to the same row.
     */
    @Override
    public void onPause() {

        super.onPause();

        saveScrollPosition();

        retainedForConfigChange = false;
    }

    /**
     * Tears down what onStart set up, in order: save an expandable playlist, cancel the cache sync
     * task, unbind from AudioService, unregister the three receivers, drop cached views and stop
     * the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist, if necessary
        if (playlistExpandable && !Audio438140_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding; expandPlaylist already asks the
            // manager to save after expanding.
            savePlaylist();
        }

        // The sync loop checks isCancelled on every item, so cancelling stops it at the next item;
        // the field is cleared so a later start creates a fresh task.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbind from audio service
        if (serviceBound || serviceBinding) {
            // Unbinds whether the connection arrived or is still pending, and clears both flags so
            // the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            // Each receiver field doubles as the "registered" flag; nulling it lets onStart
            // register a new instance next time.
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

        // With seekBar null, progressUpdater stops updating and does not reschedule itself; both
        // views are looked up afresh when the screen returns.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Persists track-info dialog state, status text and playlist flags so onCreate can rebuild the
     * screen after recreation; each key must match the one read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle bn)
    {
        super.onSaveInstanceState(bn);

        // A fetch in progress is saved so that, after recreation, onCreate treats the info dialog
        // as still wanted.
        if (gettingTrackInfoItem != null) {
            bn.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        bn.putString("LastBad7Html", lastBadHtml);
        bn.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is captured only while the info dialog is visible; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bn.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bn.putString("TrackInfoTitle", trackInfoTitle);
        bn.putString("TrackInfoAlbum", trackInfoAlbum);
        bn.putString("TrackInfoArtist", trackInfoArtist);
        bn.putString("TrackInfoYear", trackInfoYear);
        bn.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bn.putString("TrackInfoDescription", trackInfoDescription);

        // These flags let a recreated screen keep the refresh action and resume its progress
        // animation.
        bn.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bn.putBoolean("NeedRefreshAction", needRefreshAction);
        bn.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bn.putString("StatusText", statusText);
    }

    /**
     * Only calls the base class; this screen reads its saved values back in onCreate, which runs
     * earlier.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onRestoreInstanceState(Bundle bn)
    {
        super.onRestoreInstanceState(bn);
    }

    /**
     * Builds the screen: inflates the controls stub, wires click listeners, creates the list and
     * restores saved state. It then starts loading an expandable playlist or builds a fixed one
     * from resource arrays and shows it. Finally it routes volume keys to the music stream,
     * requests an ad, records display rotation and applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio438140_activity_title);

        // The controls are inflated from a ViewStub; NO_ID leaves the inflated root with the id
        // from its own layout, and the stub is hidden if inflate returns null.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View layoutView = musicControls.inflate();
            if (layoutView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields so updatePlayPauseButtons can swap their visibility;
        // every control sends its clicks to this activity's onClick.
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

        // Previous, next, shuffle and repeat buttons need no field; onClick tells them apart by
        // view id.
        ImageButton prevTrackButton = (ImageButton) findViewById(R.id.prev);
        if (prevTrackButton != null) {
            prevTrackButton.setOnClickListener(this);
        }

        ImageButton nextTrackButton = (ImageButton) findViewById(R.id.next);
        if (nextTrackButton != null) {
            nextTrackButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler is expected in the layout; unlike the control buttons, it is used without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size, so updates need
        // no full relayout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The name is looked up once; a retained value other than -1 is kept.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // The local copy also becomes true while a fetch was in progress, while the field keeps
        // the saved dialog flag; both feed the max-age choice for the playlist load.
        boolean showingTrackInfo;

        if (savedInstanceState != null) {

            // Missing keys read as false, null or 0, so a bundle saved by an older layout of this
            // state still restores safely.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A pending fetch means the info dialog was about to be shown, so it counts as
            // showing.
            this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Default 0 covers the case where onSaveInstanceState did not capture an offset.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last status text is shown again immediately, before the service reconnects and
            // updateSeekBar may replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Without these, an expansion started before recreation would lose its refresh action
            // and spinner.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfo = false;
        }

        // The launch intent can request a track to start automatically once the service is
        // connected.
        Intent intent = getIntent();
        if (intent != null) {

            // -1 when the intent names no track.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);

            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Auto-play of the first track is never pending at creation; only a later path could
        // enable it.
        autoPlayPending = false;

        // If the manager is already loading, for example after recreation, no second load starts;
        // the PLAYLIST_LOADED broadcast will deliver the result.
        if (!Audio438140_PlaylistManager.isLoading(this)) {

            // Decided from the track types and files arrays; an expandable playlist is loaded from
            // the saved playlist file or expanded, never built here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio438140_track_types, R.array.Audio438140_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 when the info dialog was showing or being fetched, otherwise
                // DEFAULT_MAX_AGE_MILLISECS; for example, recreation during an info fetch passes
                // 0.
                startPlaylistLoad(!this.showingTrackInfo && !showingTrackInfo ? Audio438140_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0L);
            }
            else {
                // Fixed playlists are built synchronously from four parallel resource arrays under
                // the id "Audio438140/playlist_5", the same id expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio438140/playlist_5";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio438140_track_files, R.array.Audio438140_track_titles, R.array.Audio438140_track_descriptions, R.array.Audio438140_track_types);
                tracksBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                // Modes come from saved preferences first, so the user's last choice survives
                // rebuilding the playlist.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The owner class name is recorded on the playlist.
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                refreshList();
            }
        }
        else {

            // Without saved state the flags are recomputed from the arrays; with saved state they
            // were already restored above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio438140_track_types, R.array.Audio438140_track_files);
            }

            // Resumes the spinner if an expansion is still running from before recreation.
            if (Audio438140_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Use the VOLUME buttons to control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Get the content ad's top parent layout
        LinearLayout llLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // Request an ad
        AdHelper.loadContentAd(this, llLayout);

        // Remember the current display rotation
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation reports the display's current rotation as a Surface rotation constant.
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // -1 makes the foreground come from the theme; onToolbarSwatchReady may later re-apply
        // with a real color.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs by id: the info dialog, whose content view is kept in
     * trackInfoView for onPrepareDialog to fill, and an indeterminate progress dialog shown while
     * info is fetched. Any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent because it becomes the dialog's own content view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Dismissing by OK or by cancel clears the flag, so saved state no longer
                        // asks for the dialog after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                // The progress dialog has no percentage; it only shows that a fetch is running.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch, clears the pending item and removes the
                        // dialog so it is rebuilt fresh next time; if the task has already
                        // finished, nothing happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each showDialog. For the info dialog it fills the title and shows each optional
     * section only when its text is non-empty. For the progress dialog it starts the fetch: a
     * live-stream info task for live streams, an asset task for bundled files, or a remote task
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // Filling happens only while showingTrackInfo is true, so a stale dialog shown after
        // dismissal keeps its earlier content.
        if (id == DIALOG_TRACK_INFO) {

            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title falls back to the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown or hidden together; the
                // album, year, stream and description sections below follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // post delays scrollTo until after layout; a ScrollView clamps
                            // scrollTo to its content height, so scrolling before the text is
                            // measured would lose the offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {

            // The fetch works on the item chosen in the context menu; without one, an error
            // runnable is posted to the handler instead.
            AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {

                // For live streams, info is fetched only when the uri differs from lastBadHtml; a
                // uri equal to it goes straight to the dialog with ShoutcastInfo.empty().
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        Audio438140ShoutcastInfoListener callback = new Audio438140ShoutcastInfoListener(this, item);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                        // Stored in trackInfoTask so the cancel listener and onDestroy can stop
                        // it.
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                this.gettingTrackInfoItem = item;
                Audio438140TrackInfoCallback callback = new Audio438140TrackInfoCallback(this, item);
                // Bundled tracks are read through an asset file descriptor; other tracks take the
                // remote path below.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.assetFolder : null;
                        // The asset path is the uri prefixed with the playlist's asset folder when
                        // one is set; for example folder "audio" and uri "a.mp3" give
                        // "audio/a.mp3", while a null or empty folder uses the uri alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e) {
                        // openFd fails for a missing asset or one stored compressed; the fetch
                        // state is cleared and a runnable for the item is posted to the handler
                        // instead of running the task.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio438140ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                // Any other track is read remotely from its uri.
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // Reached only when no item was pending.
            if (handler != null) {
                handler.post(new Audio438140TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Inflates the menu, pins or removes the share action per shareMenuAllowed, and keeps the
     * refresh item only for expandable playlists. The refresh item is remembered so the refresh
     * animation can expand its action view, and a pending animation request starts here because
     * the item did not exist when it was made.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is disabled the share item is removed rather than hidden, so it cannot
        // appear in the overflow either.
        if (shareMenuAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Clearing refreshMenuItem when the action is dropped makes startRefreshAnimation fall
        // back to setting startProgressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens; any shuffle mode other than SEQUENTIAL checks the "on" item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the appropriate shuffle menu item
        MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleGroup != null) {
            SubMenu shuffleSubMenu = shuffleGroup.getSubMenu();
            if (shuffleSubMenu != null) {

                // Modes are read through getShuffleMode, so the saved preference wins over the
                // playlist's own value.
                MenuItem shuffleItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Check the appropriate repeat menu item
        MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
        if (repeatGroup != null) {
            SubMenu repeatSubMenu = repeatGroup.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatItemId;
                // Modes other than ONE_TRACK and ALL_TRACKS, including OFF, map to the off item.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        // Pass through to the base class
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu actions and returns true only for those it consumed. Shuffle choices leave
     * handled false, and repeat choices set it only when a playlist exists; those cases also reach
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:

                // There is no jump to the playing track here; the user gets a toast instead.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;

            case R.id.share:

                // Share text prefers the service: "listening to" plus its now-playing text unless
                // that is the no_track placeholder, then the current item's shareable uri. Without
                // a loaded track it uses the local playlist's current item, and finally "listening
                // to" with the app name.
                String nowPlayingText = "";
                String nowPlayingTitle;
                AudioItem nowPlayingItem;

                if (audioService != null && audioService.isTrackLoaded()) {

                    nowPlayingTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is excluded so it is never shared as if it were a
                    // title.
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingTitle);
                    }

                    nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.hasShareableUri()) {

                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += nowPlayingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText already wraps its result in the listening_to string, so
                    // nothing else is added.
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Empty text means neither source produced anything, so the app name is shared
                // instead.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                // ACTION_SEND with text/plain lets any app that accepts plain text receive the
                // message.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(shareIntent);

                handled = true;

                break;

            case R.id.shuffle_mode_on:

                // Update the shuffle mode
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            case R.id.shuffle_mode_off:

                // Update the shuffle mode
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.refresh:

                // Saving first lets refreshList restore the same row when the expanded playlist
                // arrives.
                saveScrollPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop intent is built from the service's own stop action and class, so it
                    // reaches the running instance.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;

                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches control clicks by view id. Play hands the local playlist to the service and
     * starts it at the playlist's current index. Previous and next go to the service only when it
     * holds this playlist; otherwise they move the local selection and redraw the list. Shuffle
     * toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v)
    {
        Intent serviceIntent;

        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {

                if (audioService != null) {
                    // The service gets the local playlist before the play intent, so the index in
                    // the intent refers to this playlist.
                    audioService.setPlaylist(playlist);

                    audioService.trackIndex = 0;

                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Starts at the playlist's current index, or 0 without a playlist.
                    serviceIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.prev) {

                // Only a service holding this playlist can step; otherwise the change stays local
                // and becomes the start point for the next play.
                if (isPlayingCurrentPlaylist()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {

                    // The adapter is notified because rows show which track is current.
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {

                if (isPlayingCurrentPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {

                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {

                // Toggle the shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // The toast text is passed along so the indicator tap confirms the new mode,
                    // while the options menu path passes null and shows none.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {

                // Toggle the repeat mode
                switch (getRepeatMode()) {
                    // Any mode outside the three known ones leaves the repeat mode unchanged.
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Context items carry the list position as item id and the action as group id: 6 fetches track
     * info, 1 to 3 set ringtone, notification or alarm sound, 4 shares, and 11 to 19 cover
     * download, cache and playback actions. Returns true for a handled group, otherwise defers to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onCreateItemContextMenu stores the row position as each item's id.
        int position = item.getItemId();

        // NO_POSITION ids do not refer to a row, so they go straight to the base class.
        if (position != RecyclerView.NO_POSITION) {

            boolean handled = false;

            Intent shareIntent = null;
            Intent outIntent;

            // Group 6 is the track-info request, handled in the else branch; every other group is
            // dispatched here.
            if (item.getGroupId() != 6) {

                switch (item.getGroupId()) {
                    case 1:

                        // A disabled feature is still reported as handled, so the click is
                        // consumed silently.
                        if (ringtoneAllowed) {

                            // Setting a sound first needs write-settings access; with it the flow
                            // goes on to the storage permission check, without it the user is
                            // asked to grant access in system settings. Groups 2 and 3 follow the
                            // same pattern.
                            if (canWriteSettings()) {
                                setAsSoundWithPermission(RINGTONE_PERMISSION_REQUEST, position);
                            }
                            else {
                                requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, position);
                            }
                        }

                        handled = true;

                        break;
                    case 2:

                        if (notificationAllowed) {

                            if (canWriteSettings()) {
                                setAsSoundWithPermission(NOTIFICATION_PERMISSION_REQUEST, position);
                            }
                            else {
                                requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, position);
                            }
                        }

                        handled = true;

                        break;
                    case 3:

                        if (alarmAllowed) {

                            if (canWriteSettings()) {
                                setAsSoundWithPermission(ALARM_PERMISSION_REQUEST, position);
                            }
                            else {
                                requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, position);
                            }
                        }

                        handled = true;

                        break;
                    case 4:

                        if (shareAllowed) {

                            if (playlist != null) {

                                // Shares the selected row rather than the one that is playing.
                                AudioItem item2 = playlist.getItem(position);
                                if (item2 != null) {

                                    // An empty result means the item has neither title nor uri, so
                                    // the app-name text is used.
                                    String subjectText = buildNowPlayingText(item2);
                                    if (subjectText.length() == 0) {
                                        subjectText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, subjectText);

                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }

                        handled = true;

                        break;
                    // Download then play: builds a PLAY intent for this position and playlist,
                    // wraps it and a playlist load intent in PendingIntents, and gives it to the
                    // cache service as the autoplay intent. With no bound cache service, the same
                    // request is sent as a DOWNLOAD intent with AUTOPLAY set.
                    case 11:

                        if (playlist != null) {

                            AudioItem newItem = playlist.getItem(position);
                            // Only downloadable tracks that are not live streams can be cached.
                            if (newItem != null && newItem.isDownloadable() && !newItem.trackType.isLiveStream()) {

                                // A fresh request code for each PendingIntent keeps the system
                                // from returning an existing one with an equal intent, whose
                                // extras would be stale.
                                int playRequestCode = RequestCodeGenerator.next();

                                // The playlist id and the manager prefix travel in the intent so
                                // the play request can be matched to this playlist later.
                                Playlist targetPlaylist = playlist;
                                String trackTitle = newItem.title;
                                Intent playIntent = new Intent("com.lorlero.suara.srigala.ringthone.audio.action.PLAY", null, this, AudioService.class);

                                playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                                playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                                if (targetPlaylist != null) {
                                    playIntent.putExtra(EXTRA_PLAYLIST_ID, targetPlaylist.id);
                                }

                                // The playlist manager prefix goes with the play intent.
                                playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio438140_PlaylistManager.getPrefix());

                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra(EXTRA_TITLE, trackTitle);
                                }

                                // The load intent is wrapped as a PendingIntent and sent with the
                                // play intent under EXTRA_PLAYLIST_LOAD_INTENT.
                                Intent loadIntent = Audio438140_PlaylistManager.createLoadIntent(this, "Audio438140_playlist.json");

                                // Flags 0 means neither update nor cancel of an existing match;
                                // the unique request code keeps the match from happening.
                                playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                                PendingIntent uiIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);

                                // A null PendingIntent means the play request cannot be delivered,
                                // so the user is told the service could not start.
                                if (uiIntent != null) {
                                    // A bound cache service is called directly; otherwise the
                                    // download is requested by intent, which also starts the
                                    // service.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(newItem.uri, false, true, uiIntent);
                                    }
                                    else {
                                        // The application context is used so the started service
                                        // is not tied to this activity.
                                        Intent downloadIntent = new Intent("com.lorlero.suara.srigala.ringthone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI", newItem.uri);
                                        downloadIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY_INTENT", uiIntent);

                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        handled = true;

                        break;
                    // Queues a download without autoplay, directly on the bound cache service or
                    // through a DOWNLOAD intent that starts it.
                    case 12:

                        if (playlist != null) {

                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {

                                // Without a bound service the request goes by intent with AUTOPLAY
                                // false, so the track is only stored.
                                if (audioCacheService == null) {

                                    outIntent = new Intent("com.lorlero.suara.srigala.ringthone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    outIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI", selectedItem.uri);
                                    outIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY", false);

                                    // Start the cache service
                                    startService(outIntent);
                                }
                                else {
                                    audioCacheService.downloadItem(selectedItem.uri);
                                }
                            }
                        }

                        handled = true;

                        break;
                    // Cancelling needs a bound cache service; without one the item is ignored.
                    case 13:

                        // Cancel acts on the uri of the selected row.
                        if (playlist != null && audioCacheService != null) {

                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }

                        handled = true;

                        break;
                    // Both groups start playback of the chosen row through playTrack.
                    case 14:
                    case 15:
                        playTrack(position);

                        getEventName();
                        getActivityTitleForAnalytics();

                        handled = true;

                        break;
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track; other rows are ignored.
                    case 16:

                        // Auto-play is turned off before pausing.
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);

                            outIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(outIntent);
                        }

                        handled = true;

                        break;
                    // Same guard as pause, but sends the stop action.
                    case 17:

                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);

                            outIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(outIntent);
                        }

                        handled = true;

                        break;
                    // Resets a track to its start. For the service's current track it seeks to 0
                    // and clears the cached size; for other rows it only clears the cached size.
                    // The list is redrawn when anything changed, and a bound AudioService is
                    // required even for the cache-only path.
                    case 18:

                        if (audioService != null && playlist != null) {

                            boolean positionReset = false;
                            // The current-track test decides whether a seek is needed in addition
                            // to the size reset.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                                audioService.trackIndex = 0;
                                audioService.setAutoPlay(false);

                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getTrackUri(position), 0);
                                }

                                positionReset = true;
                            }
                            else if (audioCacheService != null) {
                                // Size 0 is set for the row's uri.
                                audioCacheService.setItemSize(playlist.getTrackUri(position), 0);
                                positionReset = true;
                            }

                            if (positionReset) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }

                        handled = true;

                        break;
                    // Deletes the cached copy, directly on the bound service or by a DELETE intent
                    // that starts it.
                    case 19:

                        if (playlist != null) {

                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                // The intent path uses the application context so the service
                                // outlives this screen if needed.
                                if (audioCacheService == null) {

                                    outIntent = new Intent("com.lorlero.suara.srigala.ringthone.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    outIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI", selectedItem.uri);

                                    startService(outIntent);
                                }
                                else {
                                    audioCacheService.deleteItem(selectedItem.uri);
                                }
                            }
                        }

                        handled = true;

                        break;
                    default:
                        break;
                }
            }
            else {

                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // fetch for gettingTrackInfoItem.
                if (playlist != null) {

                    AudioItem infoItem = playlist.getItem(position);
                    if (infoItem != null) {
                        gettingTrackInfoItem = infoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                // Handled even without a playlist, so the click is consumed.
                handled = true;
            }

            if (handled) {
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Cancels any info fetch and drops the item and service references before the base class
     * finishes destruction.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Row taps arrive here from the adapter; negative positions are ignored.
     */
    @Override
    public void onTrackSelected(int pos)
    {
        if (pos < 0) {
            return;
        }

        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-row menu, giving every item the row position as its id so
     * onContextItemSelected can recover it, while the group id picks the action. The ringtone
     * entry appears only on devices with a phone radio.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos)
    {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the row has an item; otherwise the header uses
                // the generic title.
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Devices without a phone radio cannot take a ringtone, so the entry is left out,
            // matching the check in setAsSound.
            if (ringtoneAllowed && hasCellularPhone()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Receives the AudioService instance once a bind from onStart or playTrack completes, then
     * syncs playlists, resumes blinking and carries out pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Bound to the AudioService, get the service instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through a reference; the code below allows for the
            // result being null.
            audioService = (AudioService) binder.serviceReference.get();

            // updateSeekBar then sees the new service and shows its current track state.
            serviceBound = true;

            // Adjust the UI based on whether or not a track is loaded
            updateSeekBar();

            // A paused session of this playlist restarts the time blink, since the pause broadcast
            // may have arrived while the screen was not registered.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes the local playlist without autoplay. If it already holds
                // the same playlist, the service's instance replaces the local one so both share
                // one object and its current position.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {

                    // The adapter is pointed at the same instance so rows reflect the service's
                    // state.
                    playlist = servicePlaylist;

                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Pending auto-play runs now that both playlist and service exist; an explicit
                // track wins over autoPlayPending, and both are cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed because getShuffleMode and getRepeatMode can now fall back
            // to the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService instance; on connect it selects the audio_cache.dat cache and
     * merges Audio438140_cache.dat into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Bound to the AudioCacheService, get the service instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // The instance is taken from the binder's reference and used without a null check.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            cacheServiceBound = true;

            // The switch comes before the merge, so the merged entries land in the selected cache.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio438140_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the pending playlist state along with the bound flag.
            cacheServiceBound = false;
            pendingPlaylistState = null;
        }
    };

    /**
     * True when the service exists and holds the same playlist as the screen; it does not check
     * whether anything is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Formats an item for sharing: the title, then the non-empty album, artist and year in
     * parentheses joined by commas, then the shareable uri. For example title "Song", artist
     * "Band", year "1999" and no album give "Song (Band, 1999)" before wrapping in listening_to.
     * An untitled item uses its uri alone, and an empty result returns "" so callers can
     * substitute a fallback.
     */
    private String buildNowPlayingText(AudioItem item) {

        String nowPlayingText = "";
        String nowPlayingTitle;
        String nowPlayingSubtitle;

        if (item != null) {
            nowPlayingTitle = item.title;
            if (nowPlayingTitle != null && nowPlayingTitle.length() > 0) {

                nowPlayingText += nowPlayingTitle;

                String trackTitleAlbum = item.album;
                String trackTitleArtist = item.artist;
                String trackTitleYear = item.year;

                boolean albumSpecified = (trackTitleAlbum != null && trackTitleAlbum.length() > 0);
                boolean artistSpecified = (trackTitleArtist != null && trackTitleArtist.length() > 0);
                boolean yearSpecified = (trackTitleYear != null && trackTitleYear.length() > 0);
                // The parentheses appear only if at least one of album, artist or year is
                // non-empty.
                if (albumSpecified || artistSpecified || yearSpecified) {

                    nowPlayingText += " (";

                    if (albumSpecified) {
                        nowPlayingText += trackTitleAlbum;
                        if (artistSpecified) {
                            nowPlayingText += ", " + trackTitleArtist;
                        }
                        if (yearSpecified) {
                            nowPlayingText += ", " + trackTitleYear;
                        }
                    }
                    else if (artistSpecified) {
                        nowPlayingText += trackTitleArtist;
                        if (yearSpecified) {
                            nowPlayingText += ", " + trackTitleYear;
                        }
                    }
                    else if (yearSpecified) {
                        nowPlayingText += trackTitleYear;
                    }

                    nowPlayingText += ")";
                }

                // A space separates the uri from any text before it.
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else {
                // Without a title the uri is used even when it is not marked shareable.
                nowPlayingSubtitle = item.uri;
                if (nowPlayingSubtitle != null && nowPlayingSubtitle.length() > 0) {
                    nowPlayingText += item.uri;
                }
            }
        }

        // Only non-empty text is wrapped, so callers can test for "" to detect nothing to share.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Maps the three RingtoneManager types to user-visible names for error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                // Any other type is a caller error and throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(nameId);
    }

    /**
     * Validates and hands a track to SetRingtoneService. It requires mounted external storage, a
     * playlist, a valid position and a non-live track, and a ringtone also needs a phone radio;
     * each failure shows a toast naming the reason. The outcome arrives later as a
     * SetRingtoneService broadcast.
     */
    private void setAsSound(int position, int type)
    {
        if (isExternalStorageMounted()) {

            Playlist localPlaylist = playlist;

            if (localPlaylist != null) {
                AudioItem item = localPlaylist.isValidIndex(position) ? localPlaylist.getItem(position) : null;
                if (item != null) {

                    // Live streams have no file to install as a sound.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds are allowed without one.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {

                        // The service receives the item, the asset folder and the sound type,
                        // which together identify which file to install and where.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                        setRingtoneIntent.putExtra("com.lorlero.suara.srigala.ringthone.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.lorlero.suara.srigala.ringthone.SetRingtoneService.AUDIO_FOLDER", localPlaylist.assetFolder);
                        setRingtoneIntent.putExtra("com.lorlero.suara.srigala.ringthone.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(setRingtoneIntent);
                    }
                }
                else {
                    Toast.makeText(Audio438140.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio438140.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Assumes a phone unless TelephonyManager exists and reports PHONE_TYPE_NONE, so a missing
     * manager counts as a phone.
     */
    private boolean hasCellularPhone()
    {
        boolean isPhone = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {

            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = false;
            }
        }

        return isPhone;
    }

    /**
     * Below API 23 (M) write-settings access is granted at install, so true is returned; from M it
     * asks Settings.System.canWrite.
     */
    @TargetApi(23)
    private boolean canWriteSettings()
    {
        boolean allowed;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        else {
            allowed = true;
        }

        return allowed;
    }

    /**
     * Records the pending action, then asks for confirmation. OK opens the system write-settings
     * screen, and the answer returns to onActivityResult with
     * REQUEST_CAN_WRITE_SETTINGS_PERMISSION; cancel, back or any other button clears the pending
     * state.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int pos)
    {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionTrackIndex = pos;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {

                        // ACTION_MANAGE_WRITE_SETTINGS is the system screen where the user grants
                        // this access; it cannot be granted with a runtime permission dialog.
                        Intent settingsAccessIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings entry for this app instead of the
                        // full app list.
                        settingsAccessIntent.setData(Uri.parse("package:com.lorlero.suara.srigala.ringthone"));
                        startActivityForResult(settingsAccessIntent, REQUEST_CAN_WRITE_SETTINGS_PERMISSION);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE: {

                        // Declining clears the pending request so a later grant does not apply an
                        // old choice.
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrackIndex = -1;
                    }
                    break;

                    default: {

                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrackIndex = -1;
                    }
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                pendingPermissionRequestCode = -1;
                pendingPermissionTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Second stage of setting a sound. If storage write permission is missing, it shows a
     * rationale dialog when the platform says one is due, or requests directly, leaving the
     * pending fields set for onRequestPermissionsResult. With permission, it maps the request code
     * to a RingtoneManager type, calls setAsSound and clears the pending state.
     */
    @TargetApi(23)
    private void setAsSoundWithPermission(int requestCode, int position)
    {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionTrackIndex = position;

        // checkSelfPermission returns granted on versions without runtime permissions, so older
        // devices go straight to setAsSound.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            // True when the user has denied once before without choosing not to be asked again;
            // the explanation is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending code is used rather than the parameter; both hold
                                // the same value unless another request replaced it while the
                                // dialog was open.
                                ActivityCompat.requestPermissions(Audio438140.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequestCode);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE: {

                                pendingPermissionRequestCode = -1;
                                pendingPermissionTrackIndex = -1;
                            }
                            break;

                            default: {

                                pendingPermissionRequestCode = -1;
                                pendingPermissionTrackIndex = -1;
                            }
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

                return;
            }

            // The result arrives in onRequestPermissionsResult with this request code.
            ActivityCompat.requestPermissions(this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);

            return;
        }

        // The request code doubles as the sound type selector; an unknown code does nothing.
        switch(requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_PERMISSION_REQUEST:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Clearing after the call means a later grant cannot repeat this action.
        pendingPermissionRequestCode = -1;
        pendingPermissionTrackIndex = -1;
    }

    /**
     * Completes a storage permission request by running setAsSound for the remembered position
     * when the first result is granted; a denial or an empty result drops it. Unknown codes go to
     * the base class, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch(requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {

                // An empty grantResults array means the request was interrupted, which counts as
                // not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case NOTIFICATION_PERMISSION_REQUEST: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case ALARM_PERMISSION_REQUEST: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared even for codes passed to the base class, so no sound request stays pending past
        // a permission result.
        pendingPermissionRequestCode = -1;
        pendingPermissionTrackIndex = -1;
    }

    /**
     * Returning from the write-settings screen, the result code is ignored and access is checked
     * again directly. If access is now allowed and a request is still pending, the storage
     * permission stage runs next; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == REQUEST_CAN_WRITE_SETTINGS_PERMISSION) {
            // The system screen gives no useful result code, so access is tested again here.
            if (canWriteSettings()) {
                // Both fields must still be set; a cancel in between resets them to -1.
                if (pendingPermissionRequestCode != -1 && pendingPermissionTrackIndex != -1) {
                    setAsSoundWithPermission(pendingPermissionRequestCode, pendingPermissionTrackIndex);
                }
            }
            else {
                pendingPermissionRequestCode = -1;
                pendingPermissionTrackIndex = -1;
            }
        }

        // The base class still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Also records the text in statusText, which is saved in instance state and compared against
     * no_track elsewhere to decide whether the title may be overwritten.
     */
    private void setTrackTitle(String text) {

        statusText = text;

        // A nulled field forces a fresh lookup, so the text goes to the view in the current
        // layout.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Both time setters cache their view on first lookup and ignore a layout without it.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Order of preference: saved preference, then the local playlist, then the service, then
     * SEQUENTIAL. loadSavedShuffleMode returns SEQUENTIAL as its default when nothing is stored,
     * so the later fallbacks apply only if preferences cannot be opened.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode currentMode = loadSavedShuffleMode();

        // Reached only when preferences are unavailable.
        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                currentMode = audioService.getShuffleMode();
            }
            else {
                currentMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return currentMode;
    }

    /**
     * Applies a mode to the local playlist and to the service's playlist, reshuffling each on
     * SHUFFLE. It then updates the indicator, stores the mode name under KEY_SHUFFLE_MODE and
     * shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {

        if (playlist != null) {

            // Setting SEQUENTIAL only changes the mode field; no reordering happens here.
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {

            servicePlaylist = audioService.getPlaylist();
        }

        // The service's playlist is updated separately because it may be a different object from
        // the local one.
        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = shuffleMode;

            // The service's playlist is reshuffled only when there is no local playlist or
            // hasSameOrder reports a different order from the freshly shuffled local one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {

                servicePlaylist.shuffle();
            }
        }

        // The indicator follows the requested mode, whether or not any playlist exists.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_SHUFFLE_MODE, shuffleMode.name());
                // commit writes synchronously, so getShuffleMode sees the new value on its next
                // read.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL resets the icon and tints it secondaryColor; SHUFFLE keeps the current icon and
     * tints it primaryColor, so the active state stands out.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {

            int indicatorColor;

            // Any other mode gets the plain icon in secondaryColor and returns early.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = secondaryColor;
                    break;
                case SHUFFLE:
                    indicatorColor = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same order as getShuffleMode: saved preference, local playlist, service, then OFF. The
     * preference default is OFF, so the later branches run only when preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode currentMode = loadSavedRepeatMode();

        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                currentMode = audioService.getRepeatMode();
            }
            else {
                currentMode = Playlist.RepeatMode.OFF;
            }
        }

        return currentMode;
    }

    /**
     * Sets the mode on the service and on the local playlist independently, since either may be
     * absent, then updates the indicator, saves KEY_REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

        // The service gets the mode through its setter rather than by editing its playlist.
        if (audioService != null) {

            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {

            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor; ONE_TRACK shows the repeat-one icon in
     * primaryColor; ALL_TRACKS shows the plain repeat icon in primaryColor.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {

            int indicatorColor;

            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicatorColor = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showConfirmDialog(String text, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument;
        // cancelListener covers back presses and outside taps.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(Audio438140.this)
                        .setMessage(text)
                        .setPositiveButton(android.R.string.ok, confirmListener)
                        .setNegativeButton(android.R.string.cancel, confirmListener)
                        .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Ignores null or empty text and reuses the single toast instance.
     */
    private void showToast(String text) {

        if (text != null && text.length() > 0) {
            // The toast is created with empty text and filled below, so one instance serves every
            // message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Passes the current playlist to the manager through its static setter, then starts a SAVE to
     * Audio438140_playlist.json. The playlist is set before the service starts, since the intent
     * carries only the file name.
     */
    private void savePlaylist() {

        // Save the modified playlist to local storage
        Intent saveIntent = new Intent("com.lorlero.suara.srigala.ringthone.Audio438140.PlaylistManager.action.SAVE", null, Audio438140.this, Audio438140_PlaylistManager.class);
        saveIntent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME", "Audio438140_playlist.json");
        // A null playlist is handed over as is; the manager decides what to do with it.
        Audio438140_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private static boolean isExternalStorageMounted() {

        // Get the external storage state
        // If it is mounted, all is OK
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age; the result
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void startPlaylistLoad(long expiresMillisecs) {

        Intent loadIntent = new Intent("com.lorlero.suara.srigala.ringthone.Audio438140.PlaylistManager.action.LOAD", null, Audio438140.this, Audio438140_PlaylistManager.class);
        loadIntent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME", "Audio438140_playlist.json");
        // The age is sent as a long extra in milliseconds; onCreate sends 0 while track info is
        // involved.
        loadIntent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.MAX_AGE_MILLISECS", expiresMillisecs);
        startService(loadIntent);
    }

    /**
     * Seeds the manager with a playlist built without tracks that carries the id, modes and owner,
     * then starts an EXPAND from the four track resource arrays with SAVE_AFTER_EXPANDING set.
     * PLAYLIST_EXPANDED, or an error with ERROR_EXPANDING, ends the refresh animation started
     * here.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("com.lorlero.suara.srigala.ringthone.Audio438140.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio438140_PlaylistManager.class);

        // Uses the same id and modes as the fixed playlist built in onCreate.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio438140/playlist_5";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio438140_PlaylistManager.setCurrentPlaylist(builder.build());

        // Only resource ids are sent; the manager reads the arrays itself.
        expandIntent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio438140_track_files);
        expandIntent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio438140_track_titles);
        expandIntent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio438140_track_descriptions);
        expandIntent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio438140_track_types);
        expandIntent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME", "Audio438140_playlist.json");
        // onStop relies on this and skips its own save while the manager is expanding.
        expandIntent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Shows progress until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Defaults to OFF when nothing is stored.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; valueOf throws for a stored name that is not
     * a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Marks the position current, then, if the adapter has an item there and the service exists,
     * gives the service the playlist and sends a PLAY intent with the index. A service not yet
     * bound is bound with the same intent; otherwise the seek bar is refreshed at once. Without a
     * service only the local selection changes.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            // The index is set first so the adapter and later play requests agree on the current
            // track.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter item confirms the position is a real row before playback is requested.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);

            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            // Start the audio service
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra(EXTRA_TRACK_INDEX, position);

            startService(playIntent);

            // Forces the next setTrackTitle to look up the title view again.
            trackTitleView = null;

            // Binding here covers playback requested before onStart's bind completed; the
            // connection callback then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Shows pause instead of play only when playing is reported and the service holds this
     * playlist; for example, playback of another playlist leaves play visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Both conditions must hold; a false argument always shows the play button.
        boolean onPlaybackScreen = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (onPlaybackScreen) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (onPlaybackScreen) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Attaches a PlaylistAdapter on first use or gives the existing one the new playlist, restores
     * the saved scroll position, then settles pending auto-play. Auto-play runs only when the
     * service is stopped, or paused on a different playlist, so active playback is not
     * interrupted; an explicit autoPlayTrack is cleared whether or not it played.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        // The adapter receives this activity as its click and context-menu listener, plus the
        // playlist and row layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio438140));
        }
        else {

            // Get the current adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs after the adapter update, so the saved row exists when scrolling to it.
        restoreScrollPosition();

        // With no service yet, pending auto-play waits for audioServiceConnection.
        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service paused on this same playlist is left alone, but one paused on
                // another playlist is replaced by the requested track.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when playback was skipped, so the request does not fire later.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Reads the first-visible row saved by saveScrollPosition from this activity's private
     * preferences, defaulting to the top.
     */
    private void restoreScrollPosition() {

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {

            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index, in this activity's own preferences.
     */
    private void saveScrollPosition() {

        if (layoutManager != null) {

            // NO_POSITION appears when no row is fully visible, for example with an empty list.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt(KEY_LIST_INDEX, listIndex);

                    // Playback state is stored by enum name.
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; separate from the per-activity
     * getPreferences file used for the scroll position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.lorlero.suara.srigala.ringthone.AudioActivity", Context.MODE_PRIVATE);
    }

    // Carries the service's position and state over to a newly loaded playlist
    private void mergeServicePlaylist(Playlist newPlaylist) {

        // If the service holds another instance of the same playlist, the new playlist takes over
        // its current index and playback state. The index is the service's own when its item still
        // matches the service's current item; otherwise the current item is looked up in the new
        // playlist by item, then by uri. A service playlist that is a different playlist leaves
        // everything unchanged; otherwise the service is switched to the new playlist.
        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                // Both callers assign the field before calling, so this asks whether the service
                // already holds that very object; if it does, no index needs copying.
                if (!servicePlaylist.isSameInstance(playlist)) {

                    // A different playlist on the service is left alone and not replaced.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: if index 3 in the service playlist no longer holds the service's
                    // current item, the index comes from indexOf, then indexOfUri. If both fail,
                    // -1 stays and the isValidIndex check leaves the new playlist's index as it
                    // was.
                    if (currentIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {

                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {

                            currentIndex = newPlaylist.indexOf(audioItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // Invalid indexes, including -1, are not applied.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new playlist reflects whether the service is playing, paused or stopped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached for an empty service or a matching playlist, never after the early return.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and a file at the path the service
     * gives for it. It touches the file system, and CacheSyncTask calls it from doInBackground.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Lets code holding an activity reference reach the private showTrackInfo.
     */
    static void showTrackInfo(Audio438140 audio, AudioItem item, ShoutcastInfo shoutcastInfo) {
        audio.showTrackInfo(item, shoutcastInfo);
    }

    /**
     * Resets the info dialog's scroll offset on the given activity.
     */
    static void resetTrackInfoScroll(Audio438140 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * Clears the pending fetch task on the given activity.
     */
    static void clearTrackInfoTask(Audio438140 audio) {
        audio.trackInfoTask = null;
    }

    static void clearTrackInfoItem(Audio438140 audio) {
        audio.gettingTrackInfoItem = null;
    }

    /**
     * Keys in getAudioPreferences; values are enum names read back with valueOf.
     */
    private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys in the activity's own getPreferences file, written by saveScrollPosition.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";

    /**
     * Managed dialog ids shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Storage permission request codes, also kept in pendingPermissionRequestCode to select the
     * sound type; setAsSoundWithPermission and onRequestPermissionsResult map them to
     * RingtoneManager types.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    /**
     * True while the info dialog should be visible; saved in instance state and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedForConfigChange;

    /**
     * Set by the connection callbacks and null before binding and after onDestroy; many actions
     * check it and fall back to local behaviour.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility; resetTimeBlink stops the timer and leaves the view
            // visible.
            if (currentTimeView != null) {
                if (timeBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkState = !timeBlinkState;
            }
        }
    });
    /**
     * Bound to the looper of the thread that creates the activity, so runnables posted here touch
     * views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position into the seek bar and current-time label, rescheduling itself
     * every 1000 ms on the seek bar while playing. It stops when playback stops or onStop nulls
     * seekBar; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {

            if (audioService != null && seekBar != null) {

                int seekPos = audioService.getCurrentPosition();
                // -1 means the service has no valid position yet.
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.formatTime(seekPos));
                }
                else {
                    seekBar.setProgress(seekPos);
                    setCurrentTime("0:00");
                }

                // If we're still playing, schedule the handler to update the progress bar
                if (audioService.isPlaying()) {
                    // Only a playing service keeps the loop alive; a pause or stop ends it until
                    // updateSeekBar starts it again.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Finishes a fetch: it clears the task and item, then on the handler removes the progress
     * dialog, fills the trackInfo fields and shows the info dialog, whose onPrepareDialog reads
     * them. With stream info, the title gains the stream's song title after a blank line and a
     * status block is built; otherwise only the item title and description are used.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {

        // Cleared at once, so a cancel arriving before the posted runnable finds no task to
        // cancel.
        this.trackInfoTask = null;

        this.gettingTrackInfoItem = null;

        if (handler != null) {
            // Dialog work is posted rather than run directly, so it happens on the handler's
            // thread even when called from a task callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String lineSeparator = System.getProperty("line.separator");
                    String shoutcastText;

                    // Removing the progress dialog lets onCreateDialog build it fresh for the next
                    // fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Stream details are used only for a non-null value other than
                    // ShoutcastInfo.empty().
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle()
                                : item.title;
                        // The status line says online when serverStatus is non-zero, followed by
                        // current and unique listeners, peak, maximum and bitrate lines.
                        shoutcastText = getString(shoutcastInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else {
                        // Without stream info, the stream section is empty and therefore hidden.
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are always cleared here, so those sections of the
                    // dialog stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Text behind the info dialog; filled by showTrackInfo, saved and restored across recreation,
     * and read by onPrepareDialog. Null or empty values hide their section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;

    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Content view of the info dialog, created in onCreateDialog.
     */
    private View trackInfoView;
    /**
     * Non-null while a fetch is pending for this item; onPrepareDialog reads it to start the
     * fetch.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml and saved in instance state; volatile makes a write from any thread
     * visible to the others.
     */
    volatile String lastBadHtml;

    /**
     * Each is non-null only while registered with broadcastManager, between onStart and onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask metadataTask;

    /**
     * Last text put in the track title, kept so a recreated screen can show it again.
     */
    private String statusText;

    /**
     * Intent extra keys for requests to the audio and cache services and for the launch intent.
     */
    private static final String EXTRA_TRACK_INDEX = "com.lorlero.suara.srigala.ringthone.extra.TRACK_INDEX";
    private static final String EXTRA_TITLE = "com.lorlero.suara.srigala.ringthone.extra.TITLE";
    private static final String EXTRA_PLAYLIST_ID = "com.lorlero.suara.srigala.ringthone.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.lorlero.suara.srigala.ringthone.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.lorlero.suara.srigala.ringthone.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYER_TYPE = "com.lorlero.suara.srigala.ringthone.extra.PLAYER_TYPE";

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CAN_WRITE_SETTINGS_PERMISSION = 50;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorlero.suara.srigala.ringthone.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.lorlero.suara.srigala.ringthone.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service holds this screen's
     * playlist, so another playlist's playback leaves the screen alone. STATE_CHANGED updates
     * buttons, title, seek bar and blinking and redraws the list; POSITION_CHANGED moves the seek
     * bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every action is dropped when another playlist is playing.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.lorlero.suara.srigala.ringthone.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name, so the
                // sender must always include a valid one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {

                    // Preparing resets the position to 0:00 and shows pause, since playback is
                    // about to begin.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // The seek bar may have been nulled in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // The title is cleared unless it already shows the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updateSeekBar restarts the progress polling loop, which ends when playback
                    // stops.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    // Paused shows play and starts the time blink, which Preparing, Stopped and
                    // Playing all reset.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows reflect playback state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lorlero.suara.srigala.ringthone.broadcast.POSITION_CHANGED".equals(action)) {

                // Without a seek bar, for example after onStop, the position update is dropped.
                if (seekBar != null) {

                    int newPosition = intent.getIntExtra("com.lorlero.suara.srigala.ringthone.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.formatTime(newPosition));
                }
            }
            else if ("com.lorlero.suara.srigala.ringthone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // While stopped, a title other than no_track is cleared rather than replaced
                    // with new text.
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.lorlero.suara.srigala.ringthone.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.lorlero.suara.srigala.ringthone.broadcast.ERROR".equals(action)) {

                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED make the manager's playlist the
     * screen's, keep the saved shuffle and repeat modes, merge the service position, refresh the
     * list and indicators, and hand it to the service when the service had none or held the old
     * one. LOADED also saves the playlist and refreshes the seek bar; NOT_LOADED starts an
     * expansion; EXPANDED and ERROR_EXPANDING stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorlero.suara.srigala.ringthone.Audio438140.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist is loaded. Get a reference to it.
                boolean updateServicePlaylist = true;
                // Computed before the field is replaced: the service is updated only if it exists
                // and has no playlist or holds the same playlist as the old local one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateServicePlaylist = false;
                }

                // Modes are read before the swap, so without preferences they come from the old
                // playlist; they are then forced onto the new one.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // The manager hands the result over through a static getter; a null result leaves
                // the screen as it was.
                Playlist newPlaylistLocal = Audio438140_PlaylistManager.getCurrentPlaylist();
                if (newPlaylistLocal != null) {

                    // Replacing the field before mergeServicePlaylist makes its same-instance test
                    // compare the service against the new playlist.
                    playlist = newPlaylistLocal;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Copies the service's position and state into the new playlist before the
                    // list is drawn.
                    mergeServicePlaylist(playlist);

                    // Update the UI
                    refreshList();

                    // Update the shuffle indicator
                    updateShuffleIndicator(getShuffleMode());

                    // Update the repeat indicator
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist to local storage
                    savePlaylist();

                    // updateServicePlaylist was decided before the swap, so a service playing
                    // another playlist is not switched.
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    // The service may now hold this playlist, so the controls are refreshed.
                    updateSeekBar();

                    // Only need to use blinking when paused
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            }
            else if ("com.lorlero.suara.srigala.ringthone.Audio438140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the new playlist
                expandPlaylist();
            }
            else if ("com.lorlero.suara.srigala.ringthone.Audio438140.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handover as for PLAYLIST_LOADED, except no save is requested here, because
                // the expansion was started with SAVE_AFTER_EXPANDING.
                boolean updateServicePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateServicePlaylist = false;
                }

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylistLocal = Audio438140_PlaylistManager.getCurrentPlaylist();
                if (newPlaylistLocal != null) {

                    playlist = newPlaylistLocal;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    mergeServicePlaylist(playlist);

                    // Update the UI
                    refreshList();

                    // Update the shuffle indicator
                    updateShuffleIndicator(getShuffleMode());

                    // Update the repeat indicator
                    updateRepeatIndicator(getRepeatMode());

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // Stops the spinner even if the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.lorlero.suara.srigala.ringthone.Audio438140.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.lorlero.suara.srigala.ringthone.Audio438140.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only error broadcasts carrying a status name are examined.
                String statusName = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.STATUS");
                if (statusName != null) {

                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect.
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

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean progressPending = true;

        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            progressPending = false;
        }

        // False when the animation started now, true when it must wait for the menu.
        startProgressWhenReady = progressPending;
    }

    /**
     * Collapses the refresh action view if present and drops any pending start request.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }

        // Cleared so a later onCreateOptionsMenu does not restart a finished animation.
        startProgressWhenReady = false;
    }

    /**
     * Re-reads all playback UI from the service. With no service, or one holding another playlist,
     * the controls reset to 0:00 and no_track and the seek bar is disabled. Otherwise the seek bar
     * is enabled, sized to the duration, set to the current position and polled every second while
     * playing, and a user drag seeks the service.
     */
    private void updateSeekBar()
    {
        // Locate the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // isPlayingCurrentPlaylist already requires a service; the explicit null check keeps
            // the else branch safe to dereference audioService.
            if (audioService == null || !isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {

                // An enabled seek bar with no loaded track stays at 0.
                seekBar.setEnabled(true);

                // Duration and position are meaningful only once a track is loaded.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title replaces the label only when the label is unknown or still
                    // shows no_track, so an error message or other status is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Get the current position in the stream and display it
                    int seekPos = audioService.getCurrentPosition();

                    String progressText;
                    // -1 means no valid position, shown as 0 and 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        progressText = TimeFormatter.formatTime(seekPos);
                    }
                    else {
                        seekBar.setProgress(0);
                        progressText = "0:00";
                    }

                    setCurrentTime(progressText);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    progressText = (duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");

                    setTotalTime(progressText);

                    // Starts the polling loop in progressUpdater.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    // A service holding this playlist with nothing loaded shows an empty bar.
                    seekBar.setProgress(0);
                }

                // Add listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; programmatic setProgress calls from polling arrive
                        // with fromUser false, so polling never feeds back into a seek. The time
                        // label follows the drag even when the service holds another playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // If the audio is playing, change the play button to a pause button
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; null always counts as not new.
     */
    private boolean isNewHtml(String newHtml) {
        return (newHtml != null && !newHtml.equals(lastBadHtml));
    }

    /**
     * Reconciles the cache service's per-item records with the playlist in the background and
     * redraws the list if anything changed. Items marked cached lose the mark when caching is off
     * or the file is gone; DOWNLOADED items become cached if their file exists, otherwise NONE.
     * With a service, queued items start downloading when auto-download is on, stale PLAYING or
     * STREAMING marks become STOPPED, and the current item is marked PLAYING, STREAMING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground dereferences it without a check.
         */
        Audio438140 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] unused) {

            // The local copy is only used for the null check; the loops read activity.playlist
            // directly.
            Playlist localPlaylist = activity.playlist;

            boolean changed = false;

            // Without a bound cache service there are no records to reconcile, and nothing
            // changes.
            if (localPlaylist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();

                // With a service, playing and paused marks are reconciled too; without one only
                // the cached and downloaded marks are.
                if (activity.audioService != null) {

                    // Playback marks are applied only when the service holds this playlist.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop re-reads activity.playlist on each item and stops early once
                    // cancelled.
                    for (int i = 0, listSize = activity.playlist.size(); i < listSize && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;

                        // Identifies the row the service is currently playing.
                        boolean isCurrentItem = item.isSameTrack(audioItem);

                        // Items the cache service has no record for skip the reconciliation and
                        // only get playback marks below.
                        if (activity.audioCacheService.containsItem(fromUri)) {
                            CacheItem cacheItemWas = activity.audioCacheService.getCacheItem(fromUri);

                            // A cached mark survives only while caching is enabled and the file
                            // still exists.
                            if (cacheItemWas.isCached) {
                                if (!(cachingEnabled && activity.cachedFileExists(cacheItemWas.fileName))) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItemWas.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download is promoted to cached when its file is
                                // present, otherwise reset to NONE; either way the row changes.
                                if (cachingEnabled && activity.cachedFileExists(cacheItemWas.fileName)) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            // The state is read from the record fetched before the updates above.
                            CacheItem.CacheState cacheState = cacheItemWas.state;

                            // Queued items download only with auto-download enabled, and only when
                            // downloadable and not a live stream.
                            if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    activity.audioCacheService.downloadItem(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrentItem)) {
                                // A PLAYING or STREAMING mark on anything but the current item of
                                // the playing playlist is stale and becomes STOPPED.
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item is marked even when it has no cache record yet.
                        if (playingThisPlaylist && isCurrentItem) {

                            // Streaming playback is marked STREAMING and local playback PLAYING,
                            // so rows can tell them apart.
                            if (activity.audioService.isPlaying()) {

                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {

                                // A paused current item gets its own mark; a stopped one keeps
                                // what it had.
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {

                    // Without a service only the cached and downloaded marks are reconciled;
                    // records already correct are skipped with continue, so changed reflects real
                    // updates.
                    for (int i = 0, listSize = activity.playlist.size(); i < listSize && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;

                        if (activity.audioCacheService.containsItem(fromUri)) {

                            CacheItem cacheItemWas = activity.audioCacheService.getCacheItem(fromUri);
                            // A valid cached item is skipped; an invalid one loses its cached
                            // mark.
                            if (cacheItemWas.isCached) {
                                if (cachingEnabled && activity.cachedFileExists(cacheItemWas.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(fromUri, false);
                            }
                            else {
                                // Only DOWNLOADED records are examined; all other states are
                                // skipped.
                                if (cacheItemWas.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && activity.cachedFileExists(cacheItemWas.fileName)) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }

                            // Reached only after one of the updates above.
                            changed = true;
                        }
                    }
                }

            } else if (activity.playlist != null) {

                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // result is the Boolean returned by doInBackground.
            final Boolean changed = (Boolean) result;

            // The list is redrawn only when a record changed and the task was not cancelled; a
            // cleared recycler skips it.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops blinking and forces the time visible, so a stop during the hidden phase does not leave
     * the label invisible; it does nothing before currentTimeView has been looked up.
     */
    private void resetTimeBlink() {

        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

}
