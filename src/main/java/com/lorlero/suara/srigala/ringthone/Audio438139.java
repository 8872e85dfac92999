/*
 * Shows one playlist of audio tracks as a list with play, pause, previous and next buttons, a seek
 * bar, and shuffle and repeat controls. Each row can be set as ringtone, notification or alarm
 * sound, shared, downloaded into the cache or opened in a details dialog. The activity binds to
 * AudioService in onStart and unbinds in onStop. Commands go to the service as intents, and state
 * returns through local broadcasts and direct calls on the bound service. The playlist is built at
 * once from resource arrays, or, when expandable, loaded and expanded by
 * Audio438139_PlaylistManager, whose broadcasts replace it and resync the service. Shuffle and
 * repeat choices persist in shared preferences and override the playlist's own values.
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
 * Listens to clicks on the control buttons, and gets row-tap and context-menu callbacks from
 * PlaylistAdapter, which is built with this activity passed in three times in refreshAdapter.
 */
public class Audio438139 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.AudioItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Set only from onToolbarSwatchReady when a muted color other than -1 arrives, and then used
	 * as the background of the music_controls layout.
	 */
	private int toolbarColor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list being shown. It stays null for an expandable list until the manager broadcasts it,
	 * so nearly every use checks for null. onServiceConnected or PlaylistManagerReceiver may swap
	 * in another instance.
	 */
	private Playlist playlist;
	/**
	 * Carry a ringtone request across the asynchronous permission steps; -1 means nothing is
	 * pending. The request code 1, 2 or 3 means ringtone, notification or alarm, the same numbers
	 * used as context menu group ids and as permission request codes.
	 */
	private int pendingRequestCode = -1, pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set on the first connection and nulled only in onDestroy; callers test it for null rather
	 * than testing serviceBound.
	 */
	private AudioService audioService;
	private Toast messageToast = null;
	/**
	 * bindRequested stops a second bindService call while a bind is still waiting for
	 * onServiceConnected, and onStop resets both flags. When autoLoadPending is set, the first
	 * track plays once both the service and the playlist are ready.
	 */
	private boolean serviceBound = false, bindRequested = false, autoLoadPending;
	/**
	 * Gate which context menu entries and toolbar actions appear; all start enabled and nothing
	 * here changes them.
	 */
	private boolean showRingtoneOption = true, showNotificationOption = true, showAlarmOption = true, showShareOption = true, showShareAction = true;
	private SeekBar progressBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private String statusText;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background cache check. onStop cancels it and drops the reference, so its result never
	 * arrives after the activity stops.
	 */
	private TrackCacheTask cacheTask;
	/**
	 * Flipped by titleBlinker on each tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean titleBlinkVisible = false;
	private static boolean enabledFlag = true;
	/**
	 * retainingInstance is set true when a configuration change retains the instance and false in
	 * onPause. The other two flags are saved in the instance bundle, so they survive recreation
	 * while the manager is still busy.
	 */
	private boolean retainingInstance, playlistExpandable, needRefreshAction;
	/**
	 * True while the track details dialog (id 2) is open; both its OK and cancel paths reset it.
	 */
	boolean showingTrackInfo;
	/**
	 * Records a refresh spinner request made before the menu item existed; onCreateOptionsMenu
	 * starts the spinner once refreshItem is found.
	 */
	private boolean refreshAnimating;
	int appNameResId = -1;
	/**
	 * Content of the details dialog, filled by showTrackInfo and restored from the bundle so the
	 * dialog can be rebuilt after rotation.
	 */
	String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
	private MenuItem refreshItem;
	/**
	 * Vertical scroll of the details dialog. It is read from its scroll view when state is saved
	 * and reapplied in onPrepareDialog.
	 */
	int infoScrollY;
	/**
	 * autoPlayTrack comes from the launching intent's AutoPlayTrack extra. It is played once and
	 * reset to -1 by whichever of onServiceConnected or refreshAdapter first finds both playlist
	 * and service ready.
	 */
	private int autoPlayTrack = -1, displayRotation = -1;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private ImageButton playButton, pauseButton;
	/**
	 * Starting tint for icons and text, replaced by applyThemeColors at the end of onCreate and
	 * again when the toolbar swatch arrives.
	 */
	private int activeColor = -536870913, inactiveColor = -536870913;
	/**
	 * Shared across instances; used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();


	/**
	 * Called by the adapter when a row is tapped. A negative index means no valid row, so nothing
	 * plays.
	 */
	@Override
	public void onTrackSelected(int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Reconciles cache records for every playlist row with the files on disk and with the
	 * service's playback state, off the UI thread. It returns true when any record changed, so
	 * that onPostExecute redraws the list once.
	 */
	final class TrackCacheTask extends AsyncTask<Context, Void, Boolean> {
		/**
		 * Must be set before execute, because doInBackground reads the playlist and services
		 * through it.
		 */
		Audio438139 activity;

		@Override
		protected Boolean doInBackground(Context... contexts) {
			boolean reloadAdapter = false;

			// Without both a playlist and a bound cache service, nothing is checked and the result
			// stays false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service is playing some other list, playingTrack is an empty item,
					// so no row counts as the current track.
					boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingTrack = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Check the cache status of all tracks, and adjust them as required
					int count = activity.playlist.size();
					// The count is read once and the loop stops as soon as the task is cancelled;
					// a cancelled result is ignored in onPostExecute.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentTrack = item.isSameTrack(playingTrack);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A cached flag survives only if caching is enabled, the record
								// names a non-empty file and that file exists. For example, with
								// caching turned off in preferences, every flagged item is
								// unflagged and the list reloads.
								if (cacheItem.isCached) {
									// Item is marked as cached, but is its file still available?
									boolean keepFlag = false;
									if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
										if (file.exists()) {
											keepFlag = true;
										}
									}

									if (!keepFlag) {
										// The file is no longer available, reset item status
										activity.audioCacheService.setItemFlag(uri, false);
										reloadAdapter = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Item has been downloaded, but is it still available?
									boolean keepDownload = false;
									// A downloaded but unflagged record is promoted to cached when
									// its file is present, or reset to NONE when the file is gone;
									// both outcomes change the row, so reloadAdapter is set either
									// way.
									if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
										if (file.exists()) {
											keepDownload = true;
										}
									}

									if (keepDownload) {
										// File is available, set flag
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										// Clear status of orphaned item
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									reloadAdapter = true;
								}

								// Queued items start downloading only when auto-download is on and
								// the item is a downloadable non-live track. Otherwise a record
								// still marked PLAYING or STREAMING is set to STOPPED unless it is
								// the current track of the list the service is playing.
								if (autoDownload && cacheItem.state == CacheItem.CacheState.QUEUED) {
									// Start downloading this one if it is not a live stream
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.audioCacheService.downloadItem(item.uri);
									}
								} else if ((cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !currentTrack)) {
									// Reset status of item that is no longer playing
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									reloadAdapter = true;
								}
							}

							// The current track mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused. A stopped service leaves the record
							// alone. While playing, this sets reloadAdapter on every run.
							if (isPlaylistPlaying && currentTrack) {
								// Update current track status
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									reloadAdapter = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									reloadAdapter = true;
								}
							}
						}
					}
				} else {
					// Check the cache status of all tracks, and adjust them as required
					int count = activity.playlist.size();
					// No audio service bound, so only the file-existence checks run and playback
					// states are left untouched.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.isCached) {
									// Item is marked as cached, but is its file still available?
									boolean keepFlag = false;
									if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
										if (file.exists()) {
											keepFlag = true;
										}
									}

									if (!keepFlag) {
										// The file is no longer available, reset item status
										activity.audioCacheService.setItemFlag(uri, false);
										reloadAdapter = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Item has been downloaded, but is it still available?
									boolean keepDownload = false;
									if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
										if (file.exists()) {
											keepDownload = true;
										}
									}

									if (keepDownload) {
										// File is available, set flag
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										// Clear status of orphaned item
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									reloadAdapter = true;
								}
							}
						}
					}
				}
			}

			return reloadAdapter;
		}

		/**
		 * Runs on the UI thread and redraws the whole list only when a record changed and the task
		 * was not cancelled.
		 */
		@Override
		protected void onPostExecute(Boolean reloadAdapter) {
			if (!isCancelled()) {
				if (reloadAdapter) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Binding for the cache service. On connect it takes the service from the binder, switches to
	 * the shared cache file and then merges this activity's own cache file into it, in that order.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is assumed to be a ServiceBinder; any other binder type makes this cast
			// throw.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio438139_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag and serviceHolder are cleared; audioCacheService keeps its last
			// reference.
			cacheBound = false;
			serviceHolder = null;
		}
	};

	private CacheManager serviceHolder;

	/**
	 * Binding for the audio service. Each connection refreshes the controls, reconciles the
	 * playlist with whatever the service already holds, plays a pending auto-play track, and
	 * repaints the shuffle and repeat icons.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Pull settings from service
			refreshPlaybackUi();

			// A service already paused on this playlist gets the blinking time display back,
			// because a new activity starts with blinking stopped.
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			}

			if (playlist != null && audioService!= null) {
				// Refresh the Activity with the current playlist from the service
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service holds no tracks, it takes this playlist without auto-play. If it
				// holds the same list, this activity adopts the service's instance so rows show
				// the service's current index and state. A different list is left playing
				// untouched.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// If there is no service playlist, use the current one
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Playlists are the same, use the one from the service
					playlist = servicePlaylist;
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);

					// Update the RecyclerView so it can update item status
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}

				// An explicit auto-play index wins over autoLoadPending; both are cleared so the
				// request plays only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoLoadPending = false;
				} else if (autoLoadPending) {
					playTrack(0);
					autoLoadPending = false;
				}
			}

			// Refresh the playlist controls
			updateShuffleIcon(getShuffleMode());
			// The icons are taken from getShuffleMode and getRepeatMode, which read the saved
			// preferences first.
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Builds the string "audio_event".
	 */
	private static String getEventName() {
		return ("Audio".toLowerCase() + "_" + "event");
	}

	/**
	 * Polls the service position once a second. It posts itself again only while the service is
	 * playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int positionInMS = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the label then shows 0:00.
					if (positionInMS != -1) {
						progressBar.setProgress(positionInMS);
						String elapsedString = TimeFormatter.formatTime(positionInMS);
						setCurrentTimeText(elapsedString);
					} else {
						progressBar.setProgress(positionInMS);
						String elapsedString = "0:00";
						setCurrentTimeText(elapsedString);
					}

					// Check whether to start timer again
					if (audioService.isPlaying()) {
						// The seek bar's view handler runs the next tick, so it also stops when
						// the bar is detached.
						progressBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Gives newPlaylist to the service while keeping the service's current track when the service
	 * already holds another instance of the same list. If the service holds a different list, it
	 * returns without changing the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Callers assign the playlist field to newPlaylist first, so this asks whether the
				// service already holds that very object.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Find the track the service is on within the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if the item at that index is its current
					// item. Otherwise the item is searched in newPlaylist by equality, then by
					// URI. For example, a service index of 3 whose item matches sets newPlaylist
					// to index 3; a current item found nowhere gives -1.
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
					// An index of -1, or one out of range, leaves newPlaylist's current index as
					// it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied only when the service had a playlist to copy it
				// from.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached also when the service had no playlist, in which case newPlaylist is handed
			// over as it is.
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Handles broadcasts from the playlist manager. After a load or an expansion it adopts the
	 * manager's playlist, applies the saved shuffle and repeat modes, and pushes the list to the
	 * service when the service was on it.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorlero.suara.srigala.ringthone.Audio438139.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Refresh the Activity with the current playlist from the service
				boolean isPlaylistPlaying = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) : false;
				Playlist.RepeatMode prefRepeatMode = getRepeatMode();
				Playlist.ShuffleMode prefShuffleMode = getShuffleMode();
				// The manager hands the loaded list through a static field, and the saved repeat
				// and shuffle preferences override whatever modes the file stored.
				Playlist servicePlaylist = Audio438139_PlaylistManager.getCurrentPlaylist();
				if (servicePlaylist != null) {
					playlist = servicePlaylist;
					playlist.repeatMode = prefRepeatMode;
					playlist.shuffleMode = prefShuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save the loaded playlist to a file for future use
					savePlaylistState();

					// Update audio service with new playlist
					if (isPlaylistPlaying) {
						// This re-sets the list even after syncServicePlaylist has already done
						// so, and trackIndex is reset to 0 again.
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					// Update the interface
					refreshPlaybackUi();

					// Update blink timer
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (titleBlinker != null) {
									titleBlinker.start();
								}
							}
						}
					}
				}
			} else if ("com.lorlero.suara.srigala.ringthone.Audio438139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Need to expand the playlist
				expandPlaylist();
			} else if ("com.lorlero.suara.srigala.ringthone.Audio438139.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Refresh the Activity with the current playlist from the service
				boolean isPlaylistPlaying = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) : false;
				// Same steps as a load, except the result is not saved here, because
				// expandPlaylist asks the manager to save after expanding. The refresh spinner
				// stops even when no playlist arrived.
				Playlist.RepeatMode prefRepeatMode = getRepeatMode();
				Playlist.ShuffleMode prefShuffleMode = getShuffleMode();
				Playlist servicePlaylist = Audio438139_PlaylistManager.getCurrentPlaylist();
				if (servicePlaylist != null) {
					playlist = servicePlaylist;
					playlist.repeatMode = prefRepeatMode;
					playlist.shuffleMode = prefShuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Update audio service with new playlist
					if (isPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}

				// Stops the spinner started by expandPlaylist.
				hideRefreshAction();
			} else if ("com.lorlero.suara.srigala.ringthone.Audio438139.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.lorlero.suara.srigala.ringthone.Audio438139.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name must match a PlaylistStatus constant, or valueOf throws. Only
				// ERROR_EXPANDING has a handler, which stops the refresh spinner.
				String stateString = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.STATUS");
				if (stateString != null) {
					PlaylistStatus state = PlaylistStatus.valueOf(stateString);
					switch (state) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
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
	 * Builds the share text for one track. A title gets album, year and artist appended in
	 * parentheses, joined by commas, in that order and only when present, then the URI if it is
	 * shareable. For example, title T, album A, artist R and no year give "T (A, R)". Without a
	 * title, the URI is used alone.
	 */
	private String buildNowPlayingText(AudioItem trackItem) {
		String message = "";
		if (trackItem != null) {
			String itemName = trackItem.title;
			if (itemName != null && itemName.length() > 0) {
				String album = trackItem.album;
				String year = trackItem.year;
				String artist = trackItem.artist;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				if (hasAlbum || hasYear || hasArtist) {
					String details = itemName + " (";
					if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
						if (hasArtist) {
							details += ", " + artist;
						}
					} else if (hasYear) {
						details += year;
						if (hasArtist) {
							details += ", " + artist;
						}
					} else if (hasArtist) {
						details += artist;
					}

					details += ")";
					itemName = details;
				}

				message = itemName;
				// The URI is appended after a single space, giving for example "T (A, R) uri".
				if (trackItem.hasShareableUri()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += trackItem.uri;
				}
			} else {
				itemName = trackItem.uri;
				if (itemName != null && itemName.length() > 0) {
					message = trackItem.uri;
				}
			}
		}

		// An empty result is returned as an empty string rather than wrapped, so callers can
		// substitute their own generic text.
		return message.length() > 0 ? getString(R.string.listening_to, message) : "";
	}

	/**
	 * Applies playback broadcasts from the audio service to the controls. It drops every broadcast
	 * unless the service holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				// Ignore events for other playlists
				return;
			}

			if ("com.lorlero.suara.srigala.ringthone.broadcast.STATE_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.STATE");
				intent.getIntExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlaybackState name; a missing or unknown value makes
				// valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
				switch (state) {
					// Preparing shows the pause button and clears the position so the previous
					// track's time does not linger.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Show the media control UI
						updatePlayPauseButtons(true);

						// Stop the blinking of the time display
						stopTitleBlink();

						// Reset the playback indicator
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing: {
								  // Show the correct elements
								  refreshPlaybackUi();
								  // Show the media control UI
								  updatePlayPauseButtons(true);

								  // Stop the blinking of the time display
								  stopTitleBlink();
							  }
							  break;
					case Paused: {
								 // Show the media control UI
								 updatePlayPauseButtons(false);
								 // Start the blink animation
								 if (titleBlinker != null) {
									 titleBlinker.start();
								 }
							 }
							 break;
					// Stopped resets the position and shows the play button. The seek bar may have
					// been cleared by onStop, so it is looked up again. The title keeps the
					// no-track text but blanks any other status.
					case Stopped:
							 // Reset progress indicator
							 if (progressBar == null) {
								 progressBar = (SeekBar) findViewById(R.id.seekbar);
							 }
							 if (progressBar != null) {
								 progressBar.setProgress(0);
							 }
							 setCurrentTimeText("0:00");

							 // Show the media control UI
							 updatePlayPauseButtons(false);

							 // Stop the blinking of the time display
							 stopTitleBlink();

							 // Check the status
							 if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								 // Don't show any extra status text
								 setTrackTitle("");
							 }
							 break;
					default:
							 break;
				}

				// Every state change redraws all rows so their status icons follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lorlero.suara.srigala.ringthone.broadcast.POSITION_CHANGED".equals(action)) {
				// Update position indication if it is showing
				if (progressBar != null) {
					// The position arrives in milliseconds; a missing extra shows 0:00.
					int positionInMS = intent.getIntExtra("com.lorlero.suara.srigala.ringthone.extra.SEEK_POSITION", 0);
					progressBar.setProgress(positionInMS);
					String elapsedString = TimeFormatter.formatTime(positionInMS);
					setCurrentTimeText(elapsedString);
				}
			} else if ("com.lorlero.suara.srigala.ringthone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string. While the service is stopped, other
				// text is blanked unless the current status is already no-track; for example, a
				// stopped player showing a track name ends up with an empty title.
				if (message == null || message.length() == 0) {
					message = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							// Don't show any extra status text unless no track is loaded
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								message = "";
							}
						}
					}
				}

				setTrackTitle(message);
			} else if ("com.lorlero.suara.srigala.ringthone.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.lorlero.suara.srigala.ringthone.broadcast.ERROR".equals(action)) {
				// A null error message leaves the current title unchanged.
				String message = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Finds the view lazily and keeps it; if the layout has no such view, the call does nothing.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, because the Stopped handling,
	 * refreshPlaybackUi and the saved state all read it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Fills the long-press menu for one row. Each entry's group id selects the action in
	 * onContextItemSelected (6 details, 1 ringtone, 2 notification, 3 alarm, 4 share) and its item
	 * id is the row index. An invalid index leaves the menu empty.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Show what option the user can select for this item
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem trackItem = playlist.getItem(index);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices that report a phone type.
			if (showRingtoneOption && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (showNotificationOption) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmOption) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (showShareOption) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Static accessors let callback objects that are given this activity reach its non-public
	 * members.
	 */
	static void showTrackInfo(Audio438139 activity, AudioItem trackItem, ShoutcastInfo info) {
		activity.showTrackInfo(trackItem, info);
	}

	static void resetTrackInfoScroll(Audio438139 activity) {
		activity.infoScrollY = 0;
	}

	static void clearTrackInfoTask(Audio438139 activity) {
		activity.infoTask = null;
	}

	static void clearTrackInfoItem(Audio438139 activity) {
		activity.pendingItem = null;
	}

	/**
	 * Fills the details-dialog fields and shows dialog 2 on the main thread through the handler.
	 * It first closes the progress dialog 3 and forgets the finished task.
	 */
	private void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo info) {
		// Clean up
		infoTask = null;
		pendingItem = null;

		// Nothing is shown if there is no handler.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// Prepare the information
					String shoutcastText = "";
					// Stream info is used only when it is not the shared empty instance, checked
					// by reference. A non-empty song title makes the title the track title, two
					// line breaks, then the song title.
					if (info != null && info != ShoutcastInfo.empty()) {
						String eol = System.getProperty("line.separator");
						StringBuilder builder = new StringBuilder();
						// Listener counts, peak, maximum and bitrate are each formatted on their
						// own line below the online or offline status.
						infoTitle = info.getSongTitle().length() > 0 ? trackItem.title + eol + eol + info.getSongTitle() : trackItem.title;
						builder.append(getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol);
						builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(eol);
						builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(eol);
						builder.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(eol);
						builder.append(getString(R.string.metadata_bitrate, info.bitrate));
						shoutcastText = builder.toString();
					} else {
						infoTitle = trackItem.title;
					}
					infoShoutcast = shoutcastText;
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = trackItem.description;
					infoScrollY = 0;

					// Show the dialog
					showingTrackInfo = true;
					// Artist, album and year are always blanked on this path, so onPrepareDialog
					// hides those sections.
					showDialog(2);

					isNewMessage(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Runs the action chosen in a row's context menu: group id picks the action and item id is the
	 * row index. An id of -1, or an unknown group, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			// Not interested in this item
			return super.onContextItemSelected(item);
		}

		// Groups 11 to 19 cover download-and-play, download, cancel, play, pause, stop, restart
		// and delete of cached files.
		int groupId = item.getGroupId();
		switch (groupId) {
		case 1:
			// On API 23 and above, changing system sounds needs the write-settings grant first;
			// without it, requestSettingsPermission opens the system screen and onActivityResult
			// resumes the request.
			if (showRingtoneOption) {
				if (canWriteSettings()) {
					// We can set the ringtone now
					requestPermissionAndSet(1, index);
				} else {
					requestSettingsPermission(1, index);
				}
			}
			break;
		case 2:
			if (showNotificationOption) {
				if (canWriteSettings()) {
					// We can set the notification sound now
					requestPermissionAndSet(2, index);
				} else {
					requestSettingsPermission(2, index);
				}
			}
			break;
		case 3:
			if (showAlarmOption) {
				if (canWriteSettings()) {
					// We can set the alarm sound now
					requestPermissionAndSet(3, index);
				} else {
					requestSettingsPermission(3, index);
				}
			}
			break;
		// Shows the progress dialog 3; its onPrepareDialog starts fetching details for
		// pendingItem.
		case 6:
			// Show details for the selected track
			if (playlist != null) {
				// getItem is called without a range check, so an invalid index is left to the
				// playlist.
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null) {
					pendingItem = trackItem;
					showDialog(3);
				}
			}
			break;
		// Shares text built from the row, or a generic line with the app name. If no playlist or
		// item is found, a toast is shown and nothing is sent, because message stays null.
		case 4:
			if (showShareOption) {
				String message = null;
				// See if we have a selected track
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						message = buildNowPlayingText(trackItem);

						// If we don't have a message, show generic text
						if (message.length() == 0) {
							message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
						}
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					// Show an error
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (message != null) {
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, message);
					startActivity(sendIntent);
				}
			}
			break;
		// Builds a PLAY intent for this row, wraps it in a PendingIntent and hands it to the cache
		// service to fire when the download finishes. It also carries a second PendingIntent that
		// reloads the playlist state file, so the service can restore the list first. Each
		// PendingIntent gets its own request code so they stay distinct.
		case 11:
			// Download and play the file
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
					final int requestCode = RequestCodeGenerator.next();
					final Playlist currentPlaylist = playlist;
					String title = trackItem.title;
					Intent internalIntent = new Intent("com.lorlero.suara.srigala.ringthone.audio.action.PLAY", null, this, AudioService.class);
					internalIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.TRACK_INDEX", index);
					internalIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						internalIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					internalIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYLIST_MANAGER_PREFIX", Audio438139_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						internalIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.TITLE", title);
					}
					Intent intent = Audio438139_PlaylistManager.createLoadIntent(this, PLAYLIST_STATE_FILE);
					internalIntent.putExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), intent, 0));

					PendingIntent serviceIntent = PendingIntent.getService(this, requestCode, internalIntent, 0);
					if (serviceIntent != null) {
						// Without a bound cache service, the same download is requested through a
						// DOWNLOAD intent carrying the auto-play PendingIntent.
						if (audioCacheService != null) {
							// Download the item and play it when done
							audioCacheService.download(trackItem.uri, false, true, serviceIntent);
						} else {
							intent = new Intent("com.lorlero.suara.srigala.ringthone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY", true);
							intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY_INTENT", serviceIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Download only: live streams and non-downloadable items are skipped.
		case 12:
			// Download only
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
					if (audioCacheService != null) {
						// Start downloading the file
						audioCacheService.downloadItem(trackItem.uri);
					} else {
						Intent intent = new Intent("com.lorlero.suara.srigala.ringthone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI", trackItem.uri);
						intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		// Cancelling works only through a bound cache service; with none bound the choice is
		// ignored.
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null) {
					audioCacheService.cancelDownload(trackItem.uri);
				}
			}
			break;
		// Both groups start playback of the row as a row tap would.
		case 14:
		case 15:
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			if (audioService != null && playlist != null) {
				// Only act if this playlist is playing and the item is its current track
				boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				// Pause applies only when the service holds this playlist and the row is its
				// current track.
				if (currentTrack) {
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17:
			if (audioService != null && playlist != null) {
				// Only act if this playlist is playing and the item is its current track
				boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				if (currentTrack) {
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		// For the current track of the playing list, it seeks to zero and zeroes the cached size.
		// Any other row only has its cached size zeroed, and only when the cache service is bound.
		case 18:
			if (audioService != null && playlist != null) {
				// Only act on the player if this playlist is playing and the item is its current track
				boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				boolean refresh = false;
				if (currentTrack) {
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getTrackUri(index), 0);
					}
					refresh = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemSize(playlist.getTrackUri(index), 0);
					refresh = true;
				}

				if (refresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached file directly through the bound cache service, or through a DELETE
		// intent when it is not bound.
		case 19:
			// Delete the file
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null) {
					if (audioCacheService == null) {
						Intent intent = new Intent("com.lorlero.suara.srigala.ringthone.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.FROM_URI", trackItem.uri);
						startService(intent);
					} else {
						audioCacheService.deleteItem(trackItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Each handled group consumes the event, even when its guard skipped the action.
		return (true);
	}

	/**
	 * Second step of setting a sound. It stores the request, and without external-storage
	 * permission asks for it, after a rationale dialog when the system wants one. The permission
	 * request code is the sound type, so onRequestPermissionsResult can map it back. With
	 * permission it sets the sound at once and clears the pending request.
	 */
	private void requestPermissionAndSet(int ringtoneType, int trackIndex) {
		// Store details of the request in case permission has to be asked for
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;

		// Check if we have permission to write to external storage
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog is asynchronous: OK sends the permission request, while Cancel
			// or dismissal drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show explanation to user *asynchronously*
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Request the needed permissions
							ActivityCompat.requestPermissions(Audio438139.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Cancel request
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel request
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No need to show explanation to user, just ask for permission
				ActivityCompat.requestPermissions(Audio438139.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
			}
			// Returns while the answer is outstanding; the pending fields stay set for the result
			// callback.
			return;
		}

		// We have all permissions now, continue with the request
		switch (ringtoneType) {
		// Codes outside 1 to 3 do nothing.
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

		// Clean up
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * One handler serves both buttons and tells them apart by the button id; back or outside-tap
	 * goes to the cancel handler.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonHandler, DialogInterface.OnCancelListener cancelHandler) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonHandler)
				.setNegativeButton(android.R.string.cancel, buttonHandler)
				.setOnCancelListener(cancelHandler).create().show();
	}

	/**
	 * Handles toolbar and overflow actions. Shuffle items leave handled false, so the superclass
	 * still receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.RepeatMode repeatMode = null;
		Playlist.ShuffleMode shuffleMode = null;

		switch (item.getItemId()) {
		// Passing null as the message shows no toast for menu choices; the icon taps in onClick
		// pass text.
		case R.id.shuffle_mode_on:
			// Enable shuffle mode and save new state
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			// Disable shuffle mode and save new state
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				// Disable repeat mode and save new state
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				// Enable single track repeat mode and save new state
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				// Enable playlist repeat mode and save new state
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.stop:
			// Stop playback
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// Always shows a toast.
		case R.id.goto_current_track:
			Toast.makeText(Audio438139.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Saves the scroll position first so refreshAdapter can restore it when the expanded list
		// arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// Shares what is playing. With a loaded track, it uses the service's now-playing text plus
		// a shareable URI. Otherwise it uses the current row's details, and falls back to a
		// generic line with the app name.
		case R.id.share:
			// Show sharing dialog
			String message = "";
			// The no-track string itself is not shared; the generic line is used instead.
			if (audioService != null && audioService.isTrackLoaded()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, trackTitle);
				}
				AudioItem trackItem = audioService.getCurrentItem();
				if (trackItem != null && trackItem.hasShareableUri()) {
					if (message.length() > 0) {
						message = message + " ";
					}

					message = message + trackItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildNowPlayingText(playlist.getCurrentItem());
				}
			}

			// If we don't have a message, show generic text
			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppUtils.getAppName(Audio438139.this, appNameResId));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(sendIntent);
			handled = true;
			break;
		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Track waiting for its details; saved as a parcelable so a recreated activity resumes the
	 * fetch.
	 */
	AudioItem pendingItem;

	/**
	 * Applies a shuffle mode to this playlist and to the service's playlist, repaints the icon,
	 * saves the mode with a synchronous commit, and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Save the new state
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// When the service holds the same instance, it already has the new order after the shuffle
		// above, so hasSameOrder is true and it is not shuffled a second time.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Make sure it hasn't already been shuffled
				boolean shuffle = true;
				if (playlist != null) {
					shuffle = !servicePlaylist.hasSameOrder(playlist);
				}
				if (shuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences settings = getAppPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Stored by enum name under PREFS_KEY_SHUFFLE_MODE, where loadSavedShuffleMode
				// reads it back with valueOf.
				editor.putString(PREFS_KEY_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Tints the shuffle icon from the mode; SHUFFLE keeps the current drawable and only changes
	 * the tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		// Update the UI
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (mode) {
			case SHUFFLE:
				shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Picks the repeat icon and tint: the single-track icon for ONE_TRACK, the normal icon
	 * otherwise, and the active color for any repeating mode.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// Update UI
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (mode) {
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// The later SRC_IN call replaces this filter, so the active color is what ends up
				// shown.
				repeatIcon.setColorFilter(ThemeUtils.getAttributeColor(Audio438139.this, R.attr.colorPrimary));
				repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies a repeat mode to the service first, then to this playlist, then the icon and the
	 * preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Save the new state
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences settings = getAppPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Before API 23 the permission is part of the install grant, so it reports true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return (Settings.System.canWrite(this));
		} else {
			return true;
		}
	}

	/**
	 * First step of setting a sound without the write-settings grant. It explains the need, then
	 * opens the system screen for this package. OK waits for onActivityResult with RC_SETTINGS;
	 * Cancel or dismissal clears the pending request.
	 */
	private void requestSettingsPermission(int ringtoneType, int trackIndex) {
		// Mark request as pending since it is asynchronous
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;

		// Show a dialog to explain what the needed permission is, then ask for it
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Request permission from user to change the settings
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// Settings screen for this package only.
					intent.setData(Uri.parse("package:com.lorlero.suara.srigala.ringthone"));
					startActivityForResult(intent, RC_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// Cancel request
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancel request
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Static because it needs only the global storage state.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Reports true when no TelephonyManager is available; only an explicit PHONE_TYPE_NONE gives
	 * false.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();

			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Reuses one Toast, so quick repeated taps replace its text instead of queuing several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (messageToast == null) {
				messageToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (messageToast != null) {
				messageToast.setText(message);
				messageToast.show();
			}
		}
	}

	/**
	 * Sets up the controls and list, restores saved dialog and status state, and starts the
	 * playlist: an expandable list is loaded through the manager, while a static list is built
	 * from resource arrays. Binding and receivers wait until onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Pending title string set before content lookups.
		setToolbarTitle(R.string.Audio438139_activity_title);

		// The control buttons live in the stub's layout, so the stub must be inflated before any
		// findViewById for them. NO_ID keeps the id the inflated layout declares.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View contentView = controlsStub.inflate();
			if (contentView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// The null checks keep a reference found earlier and tolerate layouts without that button.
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

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setOnClickListener(this);
		}

		ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setOnClickListener(this);
		}

		// Initialize RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain the recycler view; a missing view makes this line throw.
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up once per instance.
		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

		// If there is a saved instance, restore some state
		boolean haveSavedState;
		// haveSavedState is true when the details dialog was showing or a details fetch was in
		// progress; it decides below whether cached playlist data may be reused.
		if (savedInstanceState != null) {
			haveSavedState = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = haveSavedState;
			lastFailedHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch counts as saved state even if the dialog was not yet showing.
			if (pendingItem != null) {
				haveSavedState = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			haveSavedState = false;
		}

		// A missing extra leaves autoPlayTrack at -1, meaning no track to start.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Always false at creation; nothing in onCreate requests the first track to load
		// automatically.
		autoLoadPending = false;

		// Set up the playlist
		if (!Audio438139_PlaylistManager.isLoadingOrExpanding(this)) {
			// Runs only when the manager is not already busy, which avoids starting a second load,
			// for example after rotation during an expansion.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio438139_track_types, R.array.Audio438139_track_files);
			// Passes one day as the maximum age of the saved file, or 0 while restoring the
			// details dialog or a pending fetch.
			if (playlistExpandable) {
				// Dynamic playlist that needs to be loaded or expanded
				needRefreshAction = true;
				// Only expire the data if we aren't restoring track information
				loadPlaylist(!showingTrackInfo && !haveSavedState ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Static playlist that needs to be loaded at startup
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The static list is built at once, with the saved shuffle and repeat modes and
				// this class name as owner, and shown straight away.
				builder.id = PLAYLIST_FILENAME;
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio438139_track_files, R.array.Audio438139_track_titles, R.array.Audio438139_track_descriptions, R.array.Audio438139_track_types);
				trackBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshAdapter();
			}
		} else {
			// While the manager is busy, a saved bundle already supplies the flags; only a fresh
			// start works them out. The spinner shows only when an expansion, not a plain load, is
			// running.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio438139_track_types, R.array.Audio438139_track_files);
			}
			if (Audio438139_PlaylistManager.isExpanding(this)) {
				// Show indeterminate progress indicator for refresh action
				showRefreshAction();
			}
		}

		// Allow the volume controls to affect the stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up an adview
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Rotation at creation time.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Apply default theme colors
		applyThemeColors(-1);
	}

	/**
	 * Creates dialog 2, the track details built on a kept infoView that onPrepareDialog fills, and
	 * dialog 3, an indeterminate progress dialog. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// infoView is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
		// scroll position.
		case 2:
			infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		// Cancelling the progress dialog stops the running details task and removes the dialog, so
		// the next showDialog(3) builds a new one.
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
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
	 * Shows the current playlist, creating the adapter on first use and otherwise swapping its
	 * list, and scrolls back to the saved row. With the service bound, it then plays the requested
	 * or first track if one is pending.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		// Update RecyclerView
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio438139));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Runs after every swap, so the list returns to the last saved row rather than the top.
		restoreListPosition();

		// If a track index was provided, play it now, otherwise start first track if needed
		if (playlist != null && audioService != null) {
			// The pending track plays only when the service is stopped, or paused on another list.
			// For example, with the service paused on this very list, the request is cleared
			// without playing so the paused track is kept.
			if (autoPlayTrack >= 0) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoLoadPending = false;
			} else if (autoLoadPending) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
					playTrack(0);
				}
				autoLoadPending = false;
			}
		}
	}

	/**
	 * Reads the first fully visible row saved in this activity's private preferences; 0 if never
	 * saved.
	 */
	private void restoreListPosition() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int[] pos = new int[] { 0 };
			pos[0] = settings.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos[0]);
			}
		}
	}

	/**
	 * Saves the first fully visible row, plus the playlist's playback state and current index,
	 * with a synchronous commit.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 when no row is completely visible, for example on an empty list, so 0 is stored
			// instead.
			if (index == -1) {
				index = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					// Save the player state and current track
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
	 * Playlist id given to every list this activity builds, used by the manager and service to
	 * recognise it.
	 */
	private static final String PLAYLIST_FILENAME = "Audio438139/playlist_4";
	/**
	 * File name of the saved playlist state that the manager loads, saves and reloads through the
	 * pending intent in onContextItemSelected.
	 */
	private static final String PLAYLIST_STATE_FILE = "Audio438139_playlist.json";
	/**
	 * Created with the activity on the main thread, so posted runnables update views safely.
	 */
	private final Handler handler = new Handler();
	/**
	 * The running details fetch; cancelled by the progress dialog or onDestroy.
	 */
	TrackInfoTask infoTask;
	private View infoView;
	/**
	 * URI whose last details fetch failed; isNewMessage compares against it to skip repeating the
	 * request. It is volatile and saved in the bundle.
	 */
	volatile String lastFailedHtml;

	// Preferences keys
	private static final String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * The shuffle mode is stored under the key PLAYLIST_MODE.
	 */
	private static final String PREFS_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
	/**
	 * Request code for returning from the write-settings screen.
	 */
	private static final int RC_SETTINGS = 50;

	/**
	 * Asks the manager service to load the saved playlist file, with the given maximum age in
	 * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long expirationMs) {
		Intent intent = new Intent("com.lorlero.suara.srigala.ringthone.Audio438139.PlaylistManager.action.LOAD", null, this, Audio438139_PlaylistManager.class);
		intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME", PLAYLIST_STATE_FILE);
		intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMs);
		startService(intent);
	}

	/**
	 * Preferences file holding the repeat and shuffle modes, separate from the activity-private
	 * file used for list position.
	 */
	private SharedPreferences getAppPrefs() {
		SharedPreferences result = getSharedPreferences("com.lorlero.suara.srigala.ringthone.AudioActivity", MODE_PRIVATE);
		return result;
	}

	/**
	 * Returns the saved repeat mode. Preferences supply OFF when nothing is saved, so the playlist
	 * and service fallbacks apply only if preferences are unavailable.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

		// Load repeat mode from preferences
		Playlist.RepeatMode savedMode = loadSavedRepeatMode();
		if (savedMode != null) {
			mode = savedMode;
		} else {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
		}

		return mode;
	}

	/**
	 * Returns the saved shuffle mode in the same way, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

		// Load shuffle mode from preferences
		Playlist.ShuffleMode savedMode = loadSavedShuffleMode();
		if (savedMode != null) {
			mode = savedMode;
		} else {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
		}

		return mode;
	}

	/**
	 * A stored name that is no longer a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode result = null;

		SharedPreferences settings = getAppPrefs();
		if (settings != null) {
			// Load repeat mode from settings
			result = Playlist.RepeatMode.valueOf(settings.getString(PREFS_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		return result;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode result = null;

		SharedPreferences settings = getAppPrefs();
		if (settings != null) {
			// Load shuffle mode from settings
			result = Playlist.ShuffleMode.valueOf(settings.getString(PREFS_KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return result;
	}

	/**
	 * True when the service holds this list, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = false;

		// Check if we are playing this playlist
		result = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

		return (result);
	}

	/**
	 * Picks the active color, either a contrast color for the toolbar style when given -1 or the
	 * passed accent. The inactive color blends the toolbar color with the active one. It then
	 * tints the play, pause, previous, next and time views active and the shuffle and repeat icons
	 * inactive.
	 */
	private void applyThemeColors(int accentColorDefault) {
		// Apply default theme colors
		if (accentColorDefault == -1) {
			int toolbar = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbar != 0) {
				activeColor = ThemeUtils.getContrastColor(ThemeUtils.getStyleColor(this, toolbar));
			}
		} else {
			activeColor = accentColorDefault;
		}
		// With no toolbar theme attribute, inactive equals active.
		inactiveColor = activeColor;
		int toolbar = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbar != 0) {
			inactiveColor = ThemeUtils.blendColors(ThemeUtils.getStyleColor(this, toolbar), activeColor);
		}

		// Process text colors
		ImageView imageView = (ImageView)findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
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
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Final step of setting a sound. It refuses, with a toast, when storage is not mounted, when
	 * the track is a live stream, or when a ringtone is asked for on a device without telephony,
	 * in that order. Otherwise SetRingtoneService gets the item, the asset folder and the
	 * RingtoneManager type.
	 */
	private void setAsSound(int trackIndex, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Get the desired track
		if (playlist != null) {
			AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (track != null) {
				if (track.trackType.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}

				// Notification and alarm sounds are still allowed without telephony.
				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// Invoke the service to set the sound
				Intent intent = new Intent(this, SetRingtoneService.class);
				// The asset folder is passed so the service can locate asset tracks inside it.
				intent.putExtra("com.lorlero.suara.srigala.ringthone.SetRingtoneService.AUDIO_ITEM", track);
				intent.putExtra("com.lorlero.suara.srigala.ringthone.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
				intent.putExtra("com.lorlero.suara.srigala.ringthone.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				// Display error message popup
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			// Display error message popup
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId = 0;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return (getString(resId));
	}

	/**
	 * Makes trackIndex current and asks the service to play it through a play intent. The current
	 * index moves even when no adapter or service is ready, and then nothing else happens.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// Takes the item from the adapter, so the adapter must have been created by
		// refreshAdapter; a null recycler view throws here.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (trackItem != null) {
			if (audioService != null) {
				// The service is handed this playlist before the intent, so the index in the
				// intent refers to this list.
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Look the title view up again on the next update
				trackTitleView = null;
				// If the service is not bound yet, the same play intent is used to bind, and
				// onServiceConnected refreshes the controls.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					// Refresh the playback controls
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Shows the refresh spinner, or remembers it in refreshAnimating until onCreateOptionsMenu has
	 * the item.
	 */
	private void showRefreshAction() {
		// Start progress animation now, or when the menu item gets created
		boolean startAnimation = false;
		if (refreshItem != null) {
			refreshItem.expandActionView();
		} else {
			startAnimation = true;
		}
		refreshAnimating = startAnimation;
	}

	/**
	 * Stops the spinner and drops any remembered request.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			refreshItem.collapseActionView();
		}
		refreshAnimating = false;
	}

	/**
	 * Cancels any details fetch and drops the service reference; unbinding has already happened in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		// Clean up
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Saves the scroll position, current index and playback state each time the activity leaves
	 * the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Save the current list position
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that this pause is part of a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Writes everything onCreate reads back. The dialog scroll is read only while the dialog is
	 * showing, otherwise the last stored value is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFailedHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			View view = infoView.findViewById(R.id.scrollview);
			if (view != null) {
				infoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Inflates the options menu. The share action is forced into the toolbar or removed. The
	 * refresh item is kept only for expandable lists, and a spinner requested before the menu
	 * existed starts here.
	 */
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

		// refreshItem is set to null when the action is removed, so showRefreshAction falls back
		// to remembering the request.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set the state of the shuffle menu items
		MenuItem unselectedItem;
		SubMenu sub;
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			sub = shuffleMode.getSubMenu();
			if (sub != null) {
				// SEQUENTIAL checks the off entry; any other mode checks the on entry.
				unselectedItem = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (unselectedItem != null) {
					unselectedItem.setChecked(true);
				}
			}
		}

		// Set the state of the repeat menu items
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			sub = repeatMode.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				unselectedItem = sub.findItem(itemId);
				if (unselectedItem != null) {
					unselectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types from requestPermissionAndSet; a grant sets the
	 * pending track, and a denial just clears it. The pending request is cleared in both cases.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Clean up
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Back from the write-settings screen, it re-checks the grant. With the grant and a complete
	 * pending request, it goes on to the storage-permission step; otherwise it drops the request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_SETTINGS) {
			if (canWriteSettings()) {
				// Continue with the pending request
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestPermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * On return to an expandable list, it picks up work the manager finished while stopped. An
	 * unused expansion is re-run through expandPlaylist, and a saved file is reloaded with a
	 * one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.onActivityRestart();

			PlaylistStatus status = Audio438139_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// PlaylistManager has expanded the list but it hasn't been used yet
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * The muted swatch colors the controls bar unless it is -1; the accent is passed on, where -1
	 * means theme defaults.
	 */
	@Override
	protected void onToolbarSwatchReady(int mutedColor, int accentColor) {
		// Set custom colors
		if (mutedColor != -1) {
			toolbarColor = mutedColor;
			LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Binds the audio service with a START intent, registers the three local receivers once each,
	 * and refreshes the controls. onStop undoes all of it.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Check to see if the player type preference has changed
		playerType = PodcastPreferences.getPlayerType(this);

		// Both flags are false after onStop, so each start binds once.
		if (!serviceBound && !bindRequested) {
			// Bind to the audio service
			bindRequested = true;
			Intent intent = new Intent("com.lorlero.suara.srigala.ringthone.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Create local broadcast receivers to handle service events
		if (audioServiceReceiver == null) {
			// Register receiver for player events
			IntentFilter filter = new IntentFilter("com.lorlero.suara.srigala.ringthone.broadcast.STATE_CHANGED");
			filter.addAction("com.lorlero.suara.srigala.ringthone.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lorlero.suara.srigala.ringthone.broadcast.POSITION_CHANGED");
			filter.addAction("com.lorlero.suara.srigala.ringthone.broadcast.TRACK_CHANGED");
			filter.addAction("com.lorlero.suara.srigala.ringthone.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// The receivers are created here, not in onCreate, so events are handled only while
			// the activity is visible.
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Register receiver for set-ringtone events
			IntentFilter filter = new IntentFilter("com.lorlero.suara.srigala.ringthone.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorlero.suara.srigala.ringthone.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Register receiver for playlist manager events
			IntentFilter filter = new IntentFilter("com.lorlero.suara.srigala.ringthone.Audio438139.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorlero.suara.srigala.ringthone.Audio438139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorlero.suara.srigala.ringthone.Audio438139.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorlero.suara.srigala.ringthone.Audio438139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lorlero.suara.srigala.ringthone.Audio438139.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update the UI
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache task, unbinds, unregisters the receivers and forgets views looked up
	 * lazily, so the next start finds them again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio438139_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistState();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// bindRequested covers a bind still waiting for its connection, which must be unbound too.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister broadcast receivers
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

		// These are looked up again on next use.
		trackTitleView = null;
		progressBar = null;
		hideRefreshAction();
	}

	/**
	 * Saves the playlist to PLAYLIST_STATE_FILE through the manager service. The static current
	 * playlist is set before the service starts, since that is where the manager gets the list to
	 * save.
	 */
	private void savePlaylistState() {
		// Start the PlaylistManager service to save the playlist to a file
		Intent intent = new Intent("com.lorlero.suara.srigala.ringthone.Audio438139.PlaylistManager.action.SAVE", null, this, Audio438139_PlaylistManager.class);
		intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME", PLAYLIST_STATE_FILE);

		// Set the playlist in the service so it can be saved
		Audio438139_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Syncs the seek bar, time labels, title and play or pause buttons with the service. Controls
	 * are live only while the service holds this playlist; otherwise everything shows zero and no
	 * track.
	 */
	private void refreshPlaybackUi() {
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null) {
			// The seek bar's maximum is the track duration in milliseconds, so progress values are
			// positions.
			if (audioService != null && isPlayingThisPlaylist()) {
				progressBar.setEnabled(true);
				// Initialize with current position
				if (audioService.isTrackLoaded()) {
					progressBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached, no status exists
					// yet, or the status is the no-track text, so an error message set earlier
					// stays visible.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int positionInMS = audioService.getCurrentPosition();
					String elapsedString = "0:00";
					if (positionInMS != -1) {
						progressBar.setProgress(positionInMS);
						elapsedString = TimeFormatter.formatTime(positionInMS);
					} else {
						progressBar.setProgress(0);
					}
					setCurrentTimeText(elapsedString);

					positionInMS = audioService.getDuration();
					elapsedString = "0:00";
					if (positionInMS != -1) {
						elapsedString = TimeFormatter.formatTime(positionInMS);
					}
					setTotalTimeText(elapsedString);

					// Check whether to start timer updates
					if (audioService.isPlaying()) {
						// Starts the once-a-second polling loop; progressRunnable posts itself
						// again while playback continues.
						progressBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					progressBar.setProgress(0);
				}

				// A new listener replaces the old one on each refresh. Only user drags seek, and
				// only while the service holds this playlist.
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if(isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							String elapsedString = TimeFormatter.formatTime(progress);
							setCurrentTimeText(elapsedString);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Update the UI with the current state
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Disabled so the user cannot seek a list that is not loaded in the player.
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				updatePlayPauseButtons(false);

				// Reset the UI for this playlist
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Stops the blinking and leaves the current time visible
	private void stopTitleBlink() {
		// Does nothing until the current-time view has been looked up, since the label must be
		// made visible again after stopping.
		if (titleBlinker != null) {
			if (currentTimeView != null) {
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Each tick shows or hides the current-time label in turn, giving a blink while paused.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Shows either the play or the pause button, never both.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Only change button states if this playlist is playing
		playing = playing && isPlayingThisPlaylist();
		// A request to show playing is ignored unless the service holds this playlist.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Handles the control bar: play, pause and stop send intents to the service, while previous
	 * and next either command the service or only move the selection when another list is loaded.
	 * The shuffle icon toggles and the repeat icon cycles.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Start playback
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes from the playlist's current index, or 0 with no playlist.
					intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.lorlero.suara.srigala.ringthone.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();

					return;
				}
			} else if (id == R.id.pause) {
				// Pause playback
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);

					return;
				}
			} else if (id == R.id.stop) {
				// Stop playback
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);

					return;
				}
			} else if (id == R.id.prev) {
				// When the service is on another list, only this list's selection moves and the
				// rows redraw; nothing starts playing.
				boolean isPlaylistPlaying = isPlayingThisPlaylist();
				if (isPlaylistPlaying) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// Move to the previous track in the selected playlist
					if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						// Display error message popup
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				boolean isPlaylistPlaying = isPlayingThisPlaylist();
				if (isPlaylistPlaying) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// Move to the next track in the selected playlist
					if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						// Display error message popup
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Switch state of shuffle and save it
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					// Enable shuffle mode and save new state
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					// Each tap flips between sequential and shuffle with a confirming toast.
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Switch state of repeat mode and save it
				Playlist.RepeatMode mode = getRepeatMode();
				// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
				switch (mode) {
				case OFF:
					// Enable single track repeat mode and save new state
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					// Enable playlist repeat mode and save new state
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					// Disable repeat mode and save new state
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * For dialog 2, fills the details view from the info fields each time it is shown, and hides a
	 * section's heading, divider and text when its value is empty. For dialog 3, starts fetching
	 * details for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// The dialog is filled only while showingTrackInfo is set and the view has been inflated.
		if (id == 2 /* track details dialog */) {
			if (showingTrackInfo && infoView != null) {
				TextView textView = (TextView) infoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or null title shows the no-title string.
					textView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeadingItem = infoView.findViewById(R.id.artist_heading);
				View artistLineItem = infoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) infoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (artistHeadingItem != null) {
						artistHeadingItem.setVisibility(View.VISIBLE);
					}
					if (artistLineItem != null) {
						artistLineItem.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(infoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingItem != null) {
						artistHeadingItem.setVisibility(View.GONE);
					}
					if (artistLineItem != null) {
						artistLineItem.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeadingItem = infoView.findViewById(R.id.album_heading);
				View albumLineItem = infoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) infoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (albumHeadingItem != null) {
						albumHeadingItem.setVisibility(View.VISIBLE);
					}
					if (albumLineItem != null) {
						albumLineItem.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(infoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingItem != null) {
						albumHeadingItem.setVisibility(View.GONE);
					}
					if (albumLineItem != null) {
						albumLineItem.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeadingItem = infoView.findViewById(R.id.year_heading);
				View yearLineItem = infoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) infoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (yearHeadingItem != null) {
						yearHeadingItem.setVisibility(View.VISIBLE);
					}
					if (yearLineItem != null) {
						yearLineItem.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(infoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingItem != null) {
						yearHeadingItem.setVisibility(View.GONE);
					}
					if (yearLineItem != null) {
						yearLineItem.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingItem = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineItem = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (shoutcastHeadingItem != null) {
						shoutcastHeadingItem.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineItem != null) {
						shoutcastLineItem.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(infoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingItem != null) {
						shoutcastHeadingItem.setVisibility(View.GONE);
					}
					if (shoutcastLineItem != null) {
						shoutcastLineItem.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingItem = infoView.findViewById(R.id.description_heading);
				View descriptionLineItem = infoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) infoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (descriptionHeadingItem != null) {
						descriptionHeadingItem.setVisibility(View.VISIBLE);
					}
					if (descriptionLineItem != null) {
						descriptionLineItem.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(infoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// Scroll to saved scroll position if possible
						final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
						// The scroll is applied in a posted runnable, after layout, because
						// scrolling before the text is measured would be clamped to zero.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingItem != null) {
						descriptionHeadingItem.setVisibility(View.GONE);
					}
					if (descriptionLineItem != null) {
						descriptionLineItem.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3 /* item detail dialog */) {
			// Chooses the fetch by track kind. Live streams use the stream info task unless the
			// URI failed last time; asset tracks read metadata from an asset file descriptor;
			// other tracks read it remotely. Each task reports back through its callback.
			AudioItem trackItem = pendingItem;
			if (trackItem != null) {
				if (trackItem.trackType.isLiveStream()) {
					// Only fetch again if the URI didn't fail last time
					boolean changed = isNewMessage(trackItem.uri);
					// A URI that failed before is not fetched again; the dialog opens with empty
					// stream info instead.
					if (changed) {
						// Get the Shoutcast information and then show the track info
						pendingItem = trackItem;
						ItemCallbackListener listener = new ItemCallbackListener(this, trackItem);
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						infoTask = task;
						// The running task is kept in infoTask so the progress dialog's cancel can
						// stop it.
						task.execute(new String[]{trackItem.uri});
					} else {
						// Show dialog without making a network request
						showTrackInfo(trackItem, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = trackItem;
					TrackInfoCallback callback = new TrackInfoCallback(this, trackItem);
					if (trackItem.isAsset()) {
						// Get the metadata from an asset
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						infoTask = task;
						try {
							// Open the file descriptor
							String fileName = trackItem.uri;
							String path = playlist != null ? playlist.assetFolder : null;
							// An empty or missing folder leaves the name as it is; folder "sounds"
							// and URI "a.mp3" give "sounds/a.mp3".
							if (path != null && !"".equals(path)) {
								// Prefix the file name with the folder
								fileName = path + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();

							// Clean up
							infoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, trackItem));
							}
						}

					} else {
						// Get the metadata from the file
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						infoTask = task;
						task.execute(new String[]{trackItem.uri});
					}
				}
			} else {
				// Invalid item
				if (handler != null) {
					// With no pending item, an error runnable is posted instead of a fetch.
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. It seeds the manager with
	 * an empty list carrying this playlist's id, owner and saved modes, and starts the spinner;
	 * the result arrives as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		// Request the service to expand the playlist
		Intent intent = new Intent("com.lorlero.suara.srigala.ringthone.Audio438139.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio438139_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_FILENAME;
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The manager must get the seed list before the service starts, because it expands into
		// that static current playlist.
		Audio438139_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio438139_track_files);
		intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio438139_track_titles);
		intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio438139_track_descriptions);
		intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio438139_track_types);
		intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME", PLAYLIST_STATE_FILE);
		// The manager saves to the state file after expanding, so the EXPANDED handler does not
		// save again.
		intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Show indeterminate progress indicator
		showRefreshAction();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * True for a non-null URI that differs from the last failed one; null gives false.
	 */
	private boolean isNewMessage(String message) {
		return message != null && !message.equals(lastFailedHtml);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio438139_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isDetailActivity() {
		boolean ret = false;

		return (ret);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		boolean ret = false;

		return (ret);
	}

	/**
	 * Asks the shared helper with the resource name "material".
	 */
	@Override
	protected boolean isParentReachable() {
		boolean ret = false;
		final String arrayResourceName = "material";
		ret = activityHelper.isParentReachable(this, arrayResourceName);

		return (ret);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Layout inflated for this activity.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
