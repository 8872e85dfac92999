/*
 * Shows one playlist of tracks in a RecyclerView and drives a bound AudioService with
 * start-service intents, and from a track's context menu sets the track as ringtone, notification
 * or alarm sound, shares it, or shows its track info. The playlist is either built straight from
 * resource arrays in onCreate or, when it is expandable, loaded or expanded by the
 * Audio438143_PlaylistManager service, whose results come back as local broadcasts handled by
 * PlaylistManagerReceiver. Playback state comes back the same way: AudioServiceReceiver updates
 * the play and pause buttons, seek bar, time labels and status text, and progressRunnable polls
 * the position once a second while a track plays. The playlist field is shared with the service
 * and is resynchronised when the service connects or a new list arrives. onStart binds the service
 * and registers the receivers, and onStop undoes both, so every path that uses the service must
 * allow audioService to be null.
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

public class Audio438143 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.AudioItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Lower-cases the activity type and appends a suffix, so the result is "audio_event".
	 */
	private static String getEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio438143_activity_title);
	}

	/**
	 * Group ids for the per-track context menu. onCreateItemContextMenu adds each entry under one
	 * of these groups with the playlist position as its item id, and onContextItemSelected
	 * switches on the group to find the action and reads the item id to find the track.
	 */
	static final int CONTEXT_MENU_TYPE_RINGTONE = 1;
	static final int CONTEXT_MENU_TYPE_NOTIFICATION_SOUND = 2;
	static final int CONTEXT_MENU_TYPE_ALARM_SOUND = 3;
	static final int CONTEXT_MENU_TYPE_SHARE = 4;
	static final int CONTEXT_MENU_TYPE_TRACK_INFO = 6;

	/**
	 * The playlist manager stores the saved list under this file name. loadPlaylist passes the max
	 * age with it: 86400000 ms is 24 × 60 × 60 × 1000. onCreate passes 0 instead when a track-info
	 * dialog is showing or a lookup is pending.
	 */
	private static final String AUDIO_LIST_FILENAME = "Audio438143_playlist.json";
	private static final long AUDIO_LIST_MAX_AGE_MILLISECS = 86400000L; // 24 hours

	/**
	 * Static, so every instance of this activity shares one helper for the parent-reachability
	 * check.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
	private static boolean firstResume = true;
	/**
	 * Each flag gates one context-menu entry. onCreateItemContextMenu checks it when it builds the
	 * menu, and onContextItemSelected checks it again before it acts.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotification = true;
	private boolean allowAlarm = true;
	private boolean allowShare = true;
	/**
	 * Keeps or removes the refresh menu item. It is set when the playlist can be expanded, and it
	 * survives recreation through the saved instance state.
	 */
	private boolean needRefreshAction;
	private boolean showShareMenu = true;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * DIALOG_GETTING_INFO is an indeterminate progress dialog, and its prepare step starts the
	 * lookup task. When the result arrives, showTrackInfo swaps it for DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;
	/**
	 * Vertical scroll offset of the track-info dialog. onSaveInstanceState captures it and
	 * onPrepareDialog restores it, so the dialog reopens at the same place after rotation.
	 */
	int trackInfoScrollY;
	/**
	 * The text shown in the track-info dialog. setTrackInfoFields fills these fields, and they are
	 * written to and read back from the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being looked up. A non-null value means a lookup is in progress; it
	 * is saved as a parcelable so onCreate can treat the lookup as pending after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * True while the track-info dialog is up. The dialog's OK button and cancel listener clear it,
	 * and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The running lookup task. It is cancelled when the progress dialog is cancelled and again in
	 * onDestroy.
	 */
	TrackInfoTask infoTask;
	private int toolbarColor;
	/**
	 * -1 means the app-name resource has not been resolved yet; onCreate resolves it once, and the
	 * share actions read it for the fallback share text.
	 */
	int appNameResId = -1;
	/**
	 * Compared against a stream uri by isNewHtml. It is kept across recreation through the
	 * instance state, and volatile makes writes from any thread visible to readers.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private Playlist playlist;
	/**
	 * The ringtone request waiting on a permission or the system settings screen, with -1 meaning
	 * none. It must survive the round trip so that onRequestPermissionsResult and onActivityResult
	 * know which track and which sound type to set.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Codes 1 to 3 serve as runtime-permission request codes and also choose the sound type in
	 * requestRingtoneSet and onRequestPermissionsResult. Code 50 identifies the return from the
	 * write-settings screen in onActivityResult.
	 */
	private static final int STORAGE_PERMISSION_REQUEST_CODE = 1;
	private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
	private static final int ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;
	private static final int WRITE_PERMISSION_REQUEST_CODE = 50;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item exists only after onCreateOptionsMenu. If an animation is requested
	 * before that, progressPending records the request so the menu can start the animation when it
	 * is built.
	 */
	private MenuItem refreshItem;
	private boolean progressPending;

	// audio service
	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * bindRequested is set as soon as bindService is called, and serviceBound is set only once the
	 * connection is delivered. onStart checks both to avoid binding twice, and onStop unbinds if
	 * either is set.
	 */
	private boolean bindRequested = false;
	private boolean serviceBound = false;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private boolean titleBlinkVisible = false;
	/**
	 * Mirrors the text in the title view. Several paths compare it with the no_track string to
	 * decide whether to replace it or blank it.
	 */
	private String statusText;
	/**
	 * Views looked up lazily by the setters. onStop clears titleView and seekBar, and playTrack
	 * clears titleView, so the next call finds them again.
	 */
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, titleView;

	// cache service
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	private CacheManager cacheManager;

	/**
	 * Reused, so a quick series of mode changes replaces the text of one toast instead of queuing
	 * several.
	 */
	private Toast toast = null;
	/**
	 * Tint values for the controls. applyThemeColors replaces both from the toolbar theme or the
	 * swatch colour, and the shuffle and repeat icons use active or inactive to show their mode.
	 */
	private int activeColor = -536870913; // active shuffle or repeat mode indicator
	private int inactiveColor = -536870913;
	/**
	 * Created while the activity is constructed, so posted runnables run on that thread's looper.
	 */
	private final Handler uiHandler = new Handler();
	private View trackInfoView;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	private boolean autoPlayFirst;
	/**
	 * Track index to play once the playlist and the service are both ready, read from the
	 * "AutoPlayTrack" intent extra; -1 means none. It takes precedence over autoPlayFirst and is
	 * consumed after one attempt.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Screen rotation recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Background pass that reconciles the cache service's entries with the files on disk and with
	 * what the audio service is playing. It returns whether any entry changed, so the list is
	 * redrawn only when needed. The activity field must be assigned before execute, because
	 * doInBackground reads the playlist and both services through it.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio438143 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needListUpdate = (Boolean) result;
			// The list is not redrawn after a cancel, which onStop issues, or when the
			// RecyclerView is gone.
			if (!isCancelled() && needListUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist currentPlaylist = activity.playlist;
			boolean needListUpdate = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// Read once per pass, so a setting change made during the loop takes effect on the
				// next pass.
				boolean cacheAvailable = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				// With the audio service connected, the pass also mirrors the playback state into
				// the cache entries. Without it, the else branch only checks the files.
				if (activity.audioService != null) {
					boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, every item is compared against an
					// empty item, so no row counts as the playing track.
					AudioItem playingTrack = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int len = activity.playlist.size();
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isPlayingTrack = audioItem.isSameTrack(playingTrack);

							// check to see if the mount state needs to be updated
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// An entry flagged as cached loses the flag if caching is disabled
								// or its file is gone. An entry marked DOWNLOADED but not flagged
								// gains the flag if its file exists and is reset to NONE
								// otherwise; both outcomes change the list.
								if (cacheItem.isCached) {
									if (!(cacheAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(uri, false);
										needListUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									needListUpdate = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// With auto-download on, queued items are downloaded unless they
								// are live streams or cannot be downloaded. An entry still marked
								// PLAYING or STREAMING that is not the service's current track is
								// reset to STOPPED. For example, after the service moves from
								// track 2 to track 3, track 2's stale STREAMING entry becomes
								// STOPPED.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									// start downloading queued items that are not live streams
									if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
										activity.cacheService.downloadItem(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!isCurrent || !isPlayingTrack)) {
									// the track is out of sync with now playing, so change the cache state
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									needListUpdate = true;
								}
							}

							// The service's current track gets STREAMING or PLAYING while it plays
							// and PAUSED while paused. In any other service state its entry is
							// left as set above.
							if (isCurrent && isPlayingTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									needListUpdate = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									needListUpdate = true;
								}
							}
						}
					}
				} else {
					int len = activity.playlist.size();
					// Each consistent entry is skipped with continue, so needListUpdate becomes
					// true only after a flag or status has actually changed.
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.isCached) {
									if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								needListUpdate = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return needListUpdate;
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service rather than the service itself; the
			// checks below allow for the result being null.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Runs before the playlist sync below, which may replace the playlist reference;
			// updateModeIcons runs last, after the sync.
			updateMusicControls();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist is adopted only if it is the same playlist as ours.
				// A null or empty one is replaced with ours, so a service that has nothing to play
				// picks up this screen's list.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Both sides now share one Playlist instance, and the adapter is pointed at it
					// too, so index and shuffle changes made on either side show in the list.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// keep the service's playlist and synchronize our reference
						playlist = servicePlaylist;
						// The track index is reset and auto-play turned off, so binding alone
						// never starts playback; only the auto-play requests below, or the user,
						// start a track.
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false); // don't auto-play
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// the service has no playlist, so give it the current one
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false); // don't auto-play
				}
				// Auto-play requests are honoured once and then cleared. An explicit track index
				// wins over playing the first track.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The service first switches to the shared cache file and then merges this activity's
			// own cache file into it; in the reverse order the merged entries would go into the
			// previous cache.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// set the cache and then merge the activity's own cache into it
			cacheService.switchCache("audio_cache.dat");
			cacheService.loadAndMerge("Audio438143_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Clears the cache manager reference together with the bound flag.
			cacheBound = false;
			cacheManager = null;
		}
	};

	// blinks the current time while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the current-time label between visible and invisible.
			// titleBlinkVisible holds the state to apply next, so two ticks make one blink. Tick
			// timing belongs to BlinkTimer.
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Polls the playback position. It reposts itself after 1000 ms only while the service reports
	 * playing, so polling stops by itself after a pause or a stop. A position of -1 shows as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * True for any non-null string other than lastBadHtml. onPrepareDialog uses it to decide
	 * whether to query a live stream for its status.
	 */
	private boolean isNewHtml(String s) {
		return s != null && !s.equals(lastBadHtml);
	}

	/**
	 * Fills the dialog fields from the item and the optional stream info. The info is compared by
	 * reference with ShoutcastInfo.empty(), so only a real result adds the stream section. For
	 * example, title "Morning" with song title "Song A" gives "Morning", a blank line, then "Song
	 * A". The status line is online for any non-zero serverStatus. Artist, album and year are set
	 * to empty strings, which hides those sections.
	 */
	private void setTrackInfoFields(AudioItem item, ShoutcastInfo info) {
		String shoutcast;
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSep = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSep + lineSep + info.getSongTitle()
					: item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.serverStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSep)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSep)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineSep)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineSep)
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
	 * Static wrappers that let code holding an Audio438143 reference call the private
	 * showTrackInfo and reset the lookup fields.
	 */
	static void showTrackInfo(Audio438143 audio, AudioItem item, ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	static void clearTrackInfoTask(Audio438143 audio) {
		audio.infoTask = null;
	}

	static void clearTrackInfoItem(Audio438143 audio) {
		audio.trackInfoItem = null;
	}

	static void resetTrackInfoScroll(Audio438143 audio) {
		audio.trackInfoScrollY = 0;
	}

	/**
	 * Clears the task and item at once, so a save made before the posted work runs no longer
	 * records a pending lookup. Posting runs the dialog work on the thread that created uiHandler,
	 * so the caller may be on another thread.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed rather than dismissed, so the next lookup
					// creates a fresh one with a new cancel listener.
					Audio438143.this.removeDialog(DIALOG_GETTING_INFO);
					setTrackInfoFields(item, info);
					trackInfoScrollY = 0;
					Audio438143.this.showingTrackInfo = true;
					Audio438143.this.showDialog(DIALOG_TRACK_INFO);
					Audio438143.this.isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise the name
	 * is turned into a path by the service and the file is checked on disk.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getItemPath(path)).exists();
	}

	/**
	 * Ignores null or empty text. The one toast is created with empty text and then given each new
	 * message.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument.
	 * Dismissing the dialog without a button goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Records the pending request first, because the answer arrives later in onActivityResult. OK
	 * opens the system screen that lets this package write settings; Cancel, any other button and
	 * dismissal all clear the pending request.
	 */
	private void requestWriteSettings(final int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		String msg = getString(R.string.write_settings_permission_request);
		showPermissionDialog(msg,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.lorlero.suara.srigala.ringthone"));
								startActivityForResult(intent, WRITE_PERMISSION_REQUEST_CODE);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Three outcomes. Without the storage permission, it either shows a rationale dialog or asks
	 * the system directly, and the result comes back through onRequestPermissionsResult with the
	 * same request code. With the permission already granted, it sets the sound at once. Example:
	 * code 2 with index 4 and permission granted calls setRingtone(4, TYPE_NOTIFICATION).
	 */
	private void requestRingtoneSet(final int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
				showPermissionDialog(msg,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// Uses the stored pendingRequestCode, so the system's
										// answer is routed by the code that was current when the
										// dialog opened.
										ActivityCompat.requestPermissions(
												Audio438143.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// permission already granted
		switch (requestCode) {
			// Maps each request code to its RingtoneManager type; any other code does nothing but
			// still clears the pending request below.
			case STORAGE_PERMISSION_REQUEST_CODE: {
				setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE: {
				setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case ALARM_SOUND_PERMISSION_REQUEST_CODE: {
				setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * True only when the primary external storage reports MEDIA_MOUNTED; setRingtone needs it.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Registered in onStart for the set-ringtone service's result and error actions, and
	 * unregistered in onStop.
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
	 * Maps a RingtoneManager type to its display label for the error toasts. Any other type throws
	 * IllegalArgumentException, for example "Invalid type: 99".
	 */
	private String getTypeLabel(int type) {
		int labelId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				labelId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				labelId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				labelId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		}
		return getString(labelId);
	}

	/**
	 * Reports false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
	 * manager counts as telephony being present.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	/**
	 * Checks, in order, mounted storage, a playlist, a valid item, not a live stream, and
	 * telephony for ringtones, and shows a long toast for the first one that fails. The actual
	 * work is handed to SetRingtoneService with the item, the playlist's asset folder and the
	 * sound type.
	 */
	private void setRingtone(int itemIndex, int type) {
		if (!isStorageMounted()) {
			String msg = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;
		if (playlist.isValidIndex(itemIndex)) {
			audioItem = playlist.getItem(itemIndex);
		}
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.trackType.isLiveStream()) {
			// unable to set live stream as ringtone, notification, or alarm
			String msg = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}
		// Only the ringtone type needs telephony; notification and alarm sounds can be set on
		// devices without a phone.
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.lorlero.suara.srigala.ringthone.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.lorlero.suara.srigala.ringthone.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
		intent.putExtra("com.lorlero.suara.srigala.ringthone.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist, so
	 * another screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.lorlero.suara.srigala.ringthone.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.STATE");
				intent.getIntExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYER_TYPE", 0);
				// The state extra must be the name of an AudioService.PlaybackState constant;
				// valueOf throws on null or an unknown name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing: {
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// A stop clears the status only when it shows something other than the
						// no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}
						break;
					}
					case Playing: {
						updateMusicControls();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					}
					default:
						break;
				}
				// The list is redrawn after every state change, so the row indicators follow
				// playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// Moves the seek bar and the time label to the position the service reports; a missing
			// extra counts as 0.
			if ("com.lorlero.suara.srigala.ringthone.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.lorlero.suara.srigala.ringthone.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
				}
				return;
			}
			// An empty or missing text shows the no_track string. A non-empty text is blanked
			// while the service is stopped, unless the status already shows no_track.
			if ("com.lorlero.suara.srigala.ringthone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}
				setStatusText(nowPlaying);
				return;
			}
			// TRACK_CHANGED is accepted but needs no work here; only ERROR puts its message into
			// the status line, and a null message is ignored.
			if (!"com.lorlero.suara.srigala.ringthone.broadcast.TRACK_CHANGED".equals(action)
					&& "com.lorlero.suara.srigala.ringthone.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * The pause button shows only when playing is reported and the service holds this playlist;
	 * otherwise the play button shows, so one of the two is visible at any time.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean pauseVisible = (isPlaying && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (pauseVisible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (pauseVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the service is not bound or there is no playlist; otherwise the playlists are
	 * compared with isSamePlaylist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The time, total and status setters each find their view on first use and do nothing while
	 * the view is missing. setStatusText still records the text in statusText.
	 */
	private void setCurrentTime(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	private void setTotalTime(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	private void setStatusText(String s) {
		statusText = s;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(s);
		}
	}

	/**
	 * Puts the seek bar back to 0 and the time label to 0:00; the total label is left as it is.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startTitleBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Reads the modes through the preference-first getters, so the icons match what is saved
	 * rather than what a playlist object holds.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Looks up the seek bar again on every call, because onStop clears it. When the service plays
	 * this playlist, the seek bar is enabled, sized to the track, polled and made draggable.
	 * Otherwise every control is reset to idle and the status shows no_track.
	 */
	private void updateMusicControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isTrackLoaded()) {
				seekBar.setMax(audioService.getDuration());
				// The now-playing text replaces the status only when the status is missing or
				// shows no_track, so an error message or existing text stays.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setStatusText(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				String currentTime;
				if (position != -1) {
					seekBar.setProgress(position);
					currentTime = TimeFormatter.formatTime(position);
				} else {
					seekBar.setProgress(0);
					currentTime = "0:00";
				}
				setCurrentTime(currentTime);
				int duration = audioService.getDuration();
				setTotalTime(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");
				// monitor the position
				if (audioService.isPlaying()) {
					// Starts the one-second polling loop; progressRunnable keeps it going only
					// while the track plays.
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// The listener is installed again on every call. A user drag seeks only when this
			// playlist is the one playing, but the time label follows the drag in any case while
			// the service is bound.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTime("0:00");
		setTotalTime("0:00");
		setStatusText(getString(R.string.no_track));
		stopTitleBlink();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, such as with an empty
	 * list. The playlist's playback state and current index go into the activity's own
	 * preferences, which are separate from the getPrefs file that holds the modes.
	 */
	private void saveScrollPosition() {
		if (layoutManager == null) {
			return;
		}
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) {
			listIndex = 0;
		}
		// save the list index
		SharedPreferences sf = getPreferences(Context.MODE_PRIVATE);
		if (sf != null) {
			SharedPreferences.Editor editor = sf.edit();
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

	/**
	 * Scrolls to the saved row, or to row 0 when nothing was saved.
	 */
	private void restoreScrollPosition() {
		// restore the list index
		SharedPreferences sf = getPreferences(Context.MODE_PRIVATE);
		if (sf != null) {
			int listIndex = sf.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * A named preferences file that holds the repeat and shuffle modes, separate from the
	 * activity's own preferences used for the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.lorlero.suara.srigala.ringthone.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A missing key gives OFF. valueOf throws if a stored name does not match a constant, and the
	 * method returns null only when the preferences are unavailable.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences sf = getPrefs();
		return sf != null ? Playlist.RepeatMode.valueOf(sf.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences sf = getPrefs();
		return sf != null
				? Playlist.ShuffleMode.valueOf(sf.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * The saved preference comes first. The playlist's mode, then the service's, then SEQUENTIAL
	 * are used only when the preferences cannot be opened, because a missing key already falls
	 * back to SEQUENTIAL inside loadShuffleMode.
	 */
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

	/**
	 * Applies the mode to this playlist and to the service's playlist, updates the icon, saves the
	 * mode and shows the optional toast. Choosing SHUFFLE reshuffles this playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String showToastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// shuffle the service's playlist unless it already has the same order as ours
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needsShuffle;
				if (playlist != null) {
					needsShuffle = !servicePlaylist.hasSameOrder(playlist);
				} else {
					needsShuffle = true;
				}
				if (needsShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		// save the new shuffle state
		SharedPreferences sf = getPrefs();
		if (sf != null) {
			SharedPreferences.Editor editor = sf.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (showToastText != null && showToastText.length() > 0) {
			showToast(showToastText);
		}
	}

	/**
	 * The service is told through setRepeatMode, while this playlist's field is set directly; the
	 * mode is then saved and the icon updated.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String showToastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		// save the new repeat state
		SharedPreferences sf = getPrefs();
		if (sf != null) {
			SharedPreferences.Editor editor = sf.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (showToastText != null && showToastText.length() > 0) {
			showToast(showToastText);
		}
	}

	/**
	 * SHUFFLE only retints the indicator and keeps its current drawable, while SEQUENTIAL and any
	 * other value restore the shuffle drawable with the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
	 * drawable and differ only in their tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * Without the menu item yet, only progressPending is set. onCreateOptionsMenu calls this again
	 * once the item exists, and that call clears the flag.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			refreshItem.expandActionView();
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Clears progressPending even when there is no item, so a later menu build does not start a
	 * stale animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			refreshItem.collapseActionView();
		}
		progressPending = false;
	}

	/**
	 * The playlist travels to the manager through the static setCurrentPlaylist and not in the
	 * intent, which carries only the action and the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.lorlero.suara.srigala.ringthone.Audio438143.PlaylistManager.action.SAVE",
				null, this, Audio438143_PlaylistManager.class);
		intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME", AUDIO_LIST_FILENAME);
		Audio438143_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to load the saved list, passing the age limit with it. The outcome arrives
	 * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMS) {
		Intent intent = new Intent("com.lorlero.suara.srigala.ringthone.Audio438143.PlaylistManager.action.LOAD",
				null, this, Audio438143_PlaylistManager.class);
		intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME", AUDIO_LIST_FILENAME);
		intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.lorlero.suara.srigala.ringthone.Audio438143.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio438143_PlaylistManager.class);
		// create or re-set the playlist manager playlist
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// An empty playlist shell with the same id as the list onCreate builds directly, carrying
		// the current modes and this class as owner. The manager fills it from the resource arrays
		// below, and PlaylistManagerReceiver reads it back with getCurrentPlaylist on
		// PLAYLIST_EXPANDED.
		builder.id = "Audio438143/playlist_7";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio438143_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio438143_track_files);
		intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio438143_track_titles);
		intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio438143_track_descriptions);
		intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio438143_track_types);
		intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME", AUDIO_LIST_FILENAME);
		intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// Uses the application context, and SAVE_AFTER_EXPANDING asks the manager to write the
		// expanded list to the same file.
		startService(intent);
		// start refresh icon animation
		startRefreshAnimation();
	}

	// RecyclerView

	private void refreshList() {
		// Creates the adapter on first use and afterwards only swaps its playlist, then restores
		// the scroll position. A pending auto-play then starts only when the service is stopped,
		// or paused on a different playlist, so the user's current playback is never interrupted.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio438143));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			// The explicit track is tried once and cleared whether or not it played. autoPlayFirst
			// is cleared below only after a check against a bound service, so it waits for
			// onServiceConnected if the service is not bound yet.
			if (autoPlayTrack >= 0) {
				boolean isRunningPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isRunningPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				boolean isRunningPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isRunningPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Each entry takes the action as its group and the track position as its item id. Track info
	 * is offered only for a real item. The ringtone entry also needs telephony, matching the check
	 * in setRingtone.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXT_MENU_TYPE_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (allowRingtone && hasTelephony()) {
				menu.add(CONTEXT_MENU_TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotification) {
				menu.add(CONTEXT_MENU_TYPE_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarm) {
				menu.add(CONTEXT_MENU_TYPE_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(CONTEXT_MENU_TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions, such as a row that is no longer in the adapter, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the share line for a track. The title gets any artist, album and year in parentheses,
	 * joined by commas in that order; for example title "Song", artist "Band" and album "Live"
	 * give "Song (Band, Live)". A shareable uri is appended after a space. Without a title the uri
	 * alone is used, and when nothing is left the result is an empty string rather than the
	 * wrapped listening_to text.
	 */
	private String getListeningText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					StringBuilder temp = new StringBuilder();
					temp.append(title);
					temp.append(" (");
					if (hasArtist) {
						temp.append(artist);
						if (hasAlbum) {
							temp.append(", ");
							temp.append(album);
						}
						if (hasYear) {
							temp.append(", ");
							temp.append(year);
						}
					} else if (hasAlbum) {
						temp.append(album);
						if (hasYear) {
							temp.append(", ");
							temp.append(year);
						}
					} else if (hasYear) {
						temp.append(year);
					}
					temp.append(')');
					title = temp.toString();
				}
				if (audioItem.hasShareableUri()) {
					text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				} else {
					text = title;
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	// end RecyclerView

	private void stopTitleBlink() {
		// Does nothing until the time view has been found. After stopping it makes the label
		// visible, so a blink never leaves the label hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * -1 asks for the colour to be derived from the toolbar theme as a contrast colour; if the
	 * theme has none, activeColor keeps its old value. The inactive colour blends the toolbar
	 * style colour with the active colour, or equals the active colour when there is no theme.
	 * Playback controls and text get the active tint, and the shuffle and repeat indicators start
	 * with the inactive one.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			// no color passed, so derive it from the toolbar theme
			int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getContrastColor(ThemeUtils.getStyleColor(this, themeResId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}

		inactiveColor = activeColor;
		int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.blendColors(ThemeUtils.getStyleColor(this, themeResId), activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeColor);
		}
	}

	/**
	 * Marks the track current in our playlist, then starts it only if the adapter has an item at
	 * that index and the service is bound. The playlist is handed over first, so the play intent's
	 * index refers to our list.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Cleared so the next status update looks the view up again.
			titleView = null;
			// bind to the audio player service if it's not already bound
			if (!serviceBound) {
				// If the connection has not been delivered yet, binding is requested and
				// updateMusicControls runs later from onServiceConnected.
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateMusicControls();
		}
	}

	/**
	 * Carries the service's current track over to a freshly loaded copy of the same playlist. When
	 * the service holds a different instance, the index is matched first by item and then by uri.
	 * For example, if the service's index no longer points at its current item, that item is
	 * searched for in the new list, and if it is not found there, its uri is. A different playlist
	 * leaves the service alone, and a null service playlist is simply replaced.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// The callers assign the field before calling, so this compares the service's list
				// with the new list itself; a shared instance needs no index matching.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the new list shows whether the service is
				// playing, paused or stopped.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.play) {
			// Play hands our playlist to the service and starts it at our current index, or at 0
			// when there is no playlist.
			if (audioService != null) {
				// start playing the set playlist
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.prev) {
			// When the service plays this playlist, previous and next go to the service. Otherwise
			// only the local selection moves and the list is redrawn, so nothing starts playing.
			if (isPlayingCurrentPlaylist()) {
				// skip to the previous track
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				// skip to the next track
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// The icon toggles between the two shuffle modes and shows a toast naming the new
			// state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
			// OFF.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Items with no id are left to the superclass; every other item id is a playlist position.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Only records the item and shows the progress dialog; onPrepareDialog starts the lookup
		// for trackInfoItem.
		if (groupId == CONTEXT_MENU_TYPE_TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
			case CONTEXT_MENU_TYPE_RINGTONE:
				if (allowRingtone) {
					// The settings-write permission is needed first. Without it,
					// requestWriteSettings sends the user to the system screen, and
					// onActivityResult resumes through requestRingtoneSet with the same code and
					// index.
					if (canWriteSettings()) {
						requestRingtoneSet(STORAGE_PERMISSION_REQUEST_CODE, itemId);
					} else {
						requestWriteSettings(STORAGE_PERMISSION_REQUEST_CODE, itemId);
					}
				}
				break;
			case CONTEXT_MENU_TYPE_NOTIFICATION_SOUND:
				if (allowNotification) {
					if (canWriteSettings()) {
						requestRingtoneSet(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, itemId);
					} else {
						requestWriteSettings(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, itemId);
					}
				}
				break;
			case CONTEXT_MENU_TYPE_ALARM_SOUND:
				if (allowAlarm) {
					if (canWriteSettings()) {
						requestRingtoneSet(ALARM_SOUND_PERMISSION_REQUEST_CODE, itemId);
					} else {
						requestWriteSettings(ALARM_SOUND_PERMISSION_REQUEST_CODE, itemId);
					}
				}
				break;
			case CONTEXT_MENU_TYPE_SHARE:
				// Shares the listening text, or a listening_to line with the app name when the
				// text is empty, through a plain-text SEND intent.
				if (allowShare) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String listeningText = getListeningText(audioItem);
							String shareText = listeningText.length() == 0
									? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId))
									: listeningText;
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Download, then play when done. A PendingIntent to the audio service carries the
			// track index, playlist id, the manager's action prefix, the optional title and a
			// second PendingIntent that reloads the saved list; it is handed to the cache download
			// so that playback can start afterwards.
			case 11: {
				// download and play when done
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodeGenerator.
						int requestCode = RequestCodeGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.lorlero.suara.srigala.ringthone.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYLIST_MANAGER_PREFIX",
								Audio438143_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.TITLE", title);
						}
						Intent loadIntent = Audio438143_PlaylistManager.createLoadIntent(this, AUDIO_LIST_FILENAME);
						playIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// With the cache service bound, it is called directly; otherwise a
							// DOWNLOAD intent with the autoplay extras starts the service.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.lorlero.suara.srigala.ringthone.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY_INTENT", playPendingIntent);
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
			}
			// Download only, either directly through the bound cache service or with a DOWNLOAD
			// intent that has AUTOPLAY false; live streams and items that cannot be downloaded are
			// skipped.
			case 12: {
				// download only
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						if (cacheService == null) {
							Intent downloadIntent = new Intent("com.lorlero.suara.srigala.ringthone.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							cacheService.downloadItem(audioItem.uri);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Both groups start the track the same way as a tap on its row.
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the item is the current track of the playlist the
			// service is playing, so a stale menu on another row cannot stop other playback.
			case 16: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// For the playing track it seeks to 0 and resets the cached size. For any other track
			// only the size is reset, and only with the cache bound. The list is redrawn if
			// anything changed.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getTrackUri(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getTrackUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached copy through the bound cache service, or with a DELETE intent
			// when the cache service is not bound.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.lorlero.suara.srigala.ringthone.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A dialog is created once per id and reused until removeDialog. The track-info view is kept
	 * in trackInfoView because onPrepareDialog fills it and onSaveInstanceState reads its scroll
	 * position.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_GETTING_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup and removes the dialog, so a
				// later lookup gets a fresh one. Nothing happens if no task is running.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_INFO);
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
	 * Runs on each showDialog. For the track-info dialog it fills the sections; for the progress
	 * dialog it starts the lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each section has a heading, a divider and a text, and all three show only when the
			// text is non-empty; otherwise all three are set to GONE.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
				} else {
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
				} else {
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
				} else {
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
				} else {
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
						// restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after layout; scrolling before the text
						// is measured would be clamped.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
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
		} else if (id == DIALOG_GETTING_INFO) {
			// Chooses the lookup by track type. A live stream gets a stream-status task if
			// isNewHtml accepts its uri and is shown at once with empty info otherwise. An asset
			// is read from an opened asset descriptor, and anything else is fetched remotely by
			// uri.
			AudioItem audioItem = this.trackInfoItem;
			if (audioItem != null) {
				if (audioItem.trackType.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						this.trackInfoItem = audioItem;
						Audio438143ShoutcastInfoListener callback = new Audio438143ShoutcastInfoListener(this, audioItem);
						ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
						infoTask = task;
						task.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, ShoutcastInfo.empty());
					return;
				}
				this.trackInfoItem = audioItem;
				Audio438143TrackInfoCallback callback = new Audio438143TrackInfoCallback(this, audioItem);
				if (audioItem.isAsset()) {
					AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
					infoTask = task;
					try {
						String fileName = audioItem.uri;
						String folder = playlist != null ? playlist.assetFolder : null;
						// The asset folder is prefixed only when it is non-empty. For example,
						// folder "tracks" and file "a.mp3" give "tracks/a.mp3", while an empty or
						// null folder gives "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, no task starts; the lookup state is
						// cleared and Audio438143ShowTrackInfoRunnable is posted for the item
						// instead.
						e.printStackTrace();
						infoTask = null;
						this.trackInfoItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Audio438143ShowTrackInfoRunnable(this, audioItem));
						}
						return;
					}
				}
				RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
				infoTask = task;
				task.execute(new String[]{audioItem.uri});
				return;
			}
			// With no item to look up, the error runnable is posted instead.
			if (uiHandler != null) {
				uiHandler.post(new Audio438143TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is shown as an action with its icon, or removed when sharing is turned
		// off.
		if (showShareMenu) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh action exists only for expandable lists. A pending animation is started now,
		// because the item it needs has just been found.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current modes, read through the preference-first
	 * getters.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int subItemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						subItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem subItem = subMenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed;
		switch (item.getItemId()) {
			// Only shows the no_current_track toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before expanding, so refreshList can restore it
				// when the new list arrives.
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			}
			// The repeat entries act only when a playlist exists; otherwise the item counts as
			// unhandled and goes to the superclass.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				} else {
					processed = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				} else {
					processed = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				} else {
					processed = false;
				}
				break;
			}
			// Prefers the service's now-playing text plus its shareable uri. Without a loaded
			// track, the playlist's current item is used, and an empty result falls back to a
			// listening_to line with the app name.
			case R.id.share: {
				String listeningText = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (listeningText.length() > 0) {
							listeningText += " ";
						}
						listeningText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningText = getListeningText(playlist.getCurrentItem());
				}
				String shareText = listeningText.length() == 0
						? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId))
						: listeningText;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);
				processed = true;
				break;
			}
			// The shuffle entries report unhandled after applying the mode, so the superclass
			// handler is consulted as well.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				processed = true;
				break;
			}
			default:
				processed = false;
				break;
		}
		// An item handled here is not passed on; every other item goes to the superclass.
		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Wires up the controls and the list, restores dialog and status state, then builds or
	 * requests the playlist. The final applyThemeColors call derives the colours from the toolbar
	 * theme.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio438143_activity_title);
		// Inflates the music controls into the stub. NO_ID keeps the inflated layout's own root
		// id, and if inflation yields no view the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set buttons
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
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
		// The RecyclerView must exist in the layout; it is used below without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}
		// A lookup counts as pending if the dialog was showing or an item was being looked up when
		// the state was saved.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A track index to auto-play, or -1 when none was passed.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager is idle, an expandable list is loaded from the saved file, with a max
		// age of 0 if track info is pending. A fixed list is built directly from the resource
		// arrays and shown at once.
		if (!Audio438143_PlaylistManager.isLoadingOrExpanding(this)) {
			// the playlist is not loaded
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio438143_track_types,
					R.array.Audio438143_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? AUDIO_LIST_MAX_AGE_MILLISECS : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio438143/playlist_7";
				Playlist.PlaylistBuilder builder2 = builder.addTracks(this, R.array.Audio438143_track_files,
						R.array.Audio438143_track_titles,
						R.array.Audio438143_track_descriptions,
						R.array.Audio438143_track_types);
				builder2.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				builder2.shuffleMode = getShuffleMode();
				builder2.repeatMode = getRepeatMode();
				builder2.ownerClassName = getClass().getName();
				playlist = builder2.build();
				refreshList();
			}
		} else {
			// When the manager is busy, expandability is recomputed only on a fresh start, because
			// saved state already carries it. The refresh animation starts if an expansion is
			// running.
			if (savedInstanceState == null) {
				// check to see if expansion on restart is needed
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio438143_track_types,
						R.array.Audio438143_track_files);
			}
			// start progress if a load or expansion is already running
			if (Audio438143_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the current rotation in displayRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * Reads the player type, binds the audio service with a START intent unless a bind is already
	 * done or requested, and registers the three local receivers. Each receiver is created only
	 * when null, and onStop sets them back to null, so each start registers exactly one of each.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.lorlero.suara.srigala.ringthone.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorlero.suara.srigala.ringthone.broadcast.STATE_CHANGED");
			filter.addAction("com.lorlero.suara.srigala.ringthone.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lorlero.suara.srigala.ringthone.broadcast.POSITION_CHANGED");
			filter.addAction("com.lorlero.suara.srigala.ringthone.broadcast.TRACK_CHANGED");
			filter.addAction("com.lorlero.suara.srigala.ringthone.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorlero.suara.srigala.ringthone.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorlero.suara.srigala.ringthone.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorlero.suara.srigala.ringthone.Audio438143.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorlero.suara.srigala.ringthone.Audio438143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorlero.suara.srigala.ringthone.Audio438143.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorlero.suara.srigala.ringthone.Audio438143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lorlero.suara.srigala.ringthone.Audio438143.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls now; they refresh again once the service connects.
		updateMusicControls();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here lets refreshList and a later launch restore the list position.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For expandable lists, the manager's saved status decides the next step: EXPANDED expands
	 * again, SAVED reloads from the file, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio438143_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// playlist is saved, so try to load it
				loadPlaylist(AUDIO_LIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is saved only while a lookup is pending; onCreate treats its presence as a
		// pending lookup.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// it is not stored and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStop() {
		// Undoes onStart: saves the list, cancels the cache pass, unbinds, unregisters the
		// receivers and drops the cached views.
		super.onStop();
		// save temporary playlist
		if (playlistExpandable && !Audio438143_PlaylistManager.isSavingOrExpanding(this)) {
			// An expandable list is saved unless the manager is already saving or expanding it.
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds when a bind was only requested too, because bindService registers the connection
		// before onServiceConnected runs.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		// stop refresh icon animation, if running
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Cancels any lookup so its callback finds no dialog state, and drops the service
		// reference.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each code sets the sound type it stands for, but only when the first result is a grant.
		// An empty result, as when the request is interrupted, does nothing. The pending request
		// is cleared in every case.
		switch (requestCode) {
			case STORAGE_PERMISSION_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_SOUND_PERMISSION_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the settings screen the permission is checked again. If granted, the
		// stored request resumes through requestRingtoneSet, which may then ask for the storage
		// permission; if not, the request is dropped.
		if (requestCode == WRITE_PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestRingtoneSet(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A swatch colour of -1 leaves the control background unchanged; the text colour is always
	 * passed on, and -1 makes applyThemeColors derive the colour from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchTextColor);
	}

	/**
	 * Before API 23 there is no separate settings-write permission, so the answer is true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Handles the playlist manager's results: LOADED and EXPANDED replace the playlist, NOT_LOADED
	 * triggers an expansion, and ERROR can stop the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lorlero.suara.srigala.ringthone.Audio438143.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service is also handed the new list
				// when it has no playlist or holds the same playlist as the old one.
				boolean syncService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					syncService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The loaded list takes the saved modes, carries over the service's current track,
				// and is shown. It is saved again, the controls are refreshed and a paused state
				// resumes blinking.
				Playlist loadedPlaylist = Audio438143_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// set repeat & shuffle mode from prefs
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					updateModeIcons();
					savePlaylist();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					updateMusicControls();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
				return;
			}
			// A list that could not be loaded is rebuilt by expanding the resource arrays.
			if ("com.lorlero.suara.srigala.ringthone.Audio438143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// expand the playlist since it could not be loaded
				expandPlaylist();
				return;
			}
			// Same handling as a load without the extra save, because expandPlaylist asked the
			// manager to save after expanding. The animation stops even when no list came back.
			if ("com.lorlero.suara.srigala.ringthone.Audio438143.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					syncService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// get playlist handed to the playlist manager by expandPlaylist()
				Playlist loadedPlaylist = Audio438143_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// set repeat & shuffle mode from prefs
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					updateModeIcons();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			// Only ERROR broadcasts are examined, and only ERROR_EXPANDING stops the animation.
			// The status must name a PlaylistStatus constant, because valueOf throws for an
			// unknown name.
			if (!"com.lorlero.suara.srigala.ringthone.Audio438143.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.lorlero.suara.srigala.ringthone.Audio438143.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

}
