/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, choosing the
 * work by the action of each intent and reporting each outcome through local broadcasts. Loading
 * reads a named file through a PlaylistLoader and rejects it when it is older than a given age.
 * Expanding rebuilds the static current playlist with tracks taken from four string-array
 * resources, and can then save it. Each status change goes both into a volatile field and into
 * private shared preferences, so other components can poll it through the static isXxx helpers.
 * Cancellation arrives in onStartCommand on the main thread and reaches the worker through the
 * volatile cancelled flag and the states of the loader and builder.
 */
package com.lorlero.suara.srigala.ringthone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.lorlero.suara.srigala.ringthone.Playlist.PlaylistBuilder;
import com.lorlero.suara.srigala.ringthone.Playlist.PlaylistLoader;
import com.lorlero.suara.srigala.ringthone.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio438137_PlaylistManager extends IntentService {
	public static final String LOAD_ACTION = "com.lorlero.suara.srigala.ringthone.Audio438137.PlaylistManager.action.LOAD";
	public static final String EXPAND_ACTION = "com.lorlero.suara.srigala.ringthone.Audio438137.PlaylistManager.action.EXPAND";
	public static final String SAVE_ACTION = "com.lorlero.suara.srigala.ringthone.Audio438137.PlaylistManager.action.SAVE";
	public static final String CANCEL_ACTION = "com.lorlero.suara.srigala.ringthone.Audio438137.PlaylistManager.action.CANCEL";
	public static final String PLAYLIST_LOADED = "com.lorlero.suara.srigala.ringthone.Audio438137.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = "com.lorlero.suara.srigala.ringthone.Audio438137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = "com.lorlero.suara.srigala.ringthone.Audio438137.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = "com.lorlero.suara.srigala.ringthone.Audio438137.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR = "com.lorlero.suara.srigala.ringthone.Audio438137.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.STATUS";
	/**
	 * Set by a CANCEL intent and never cleared, so once set, every later LOAD or EXPAND handled by
	 * this service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it persists between intents and service instances in the same process; it is the
	 * input of EXPAND and SAVE and is replaced after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last status written to preferences; sendError and the not-loaded broadcast read
	 * it to report why an operation ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread to cancel work that
	 * onHandleIntent runs on the worker thread; the same holds for expander.
	 */
	private volatile PlaylistLoader store;
	private volatile PlaylistBuilder expander;
	
	private LocalBroadcastManager broadcastManager;

	public Audio438137_PlaylistManager() {
		super("Audio438137_PlaylistManager");
	}
	
	/**
	 * Builds an explicit LOAD intent. A max age of 0 turns off the expiry check in loadPlaylist,
	 * whereas an intent lacking this extra gets a one-day limit in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio438137_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file has
	 * not expired; otherwise it returns null and leaves the reason in status. Example: with a
	 * limit of 86,400,000 ms and a file last modified 90,000,000 ms ago, the age exceeds the
	 * limit, the status becomes STALE and nothing is read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		store = new PlaylistLoader();
		
		if (store != null) {
			try {
				boolean expired = false;
				
				// The time is taken before load, so time spent loading does not add to the age; a
				// negative age, meaning a modification time in the future, also counts as expired.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				long age = now - store.lastModified;
				// A cancelled load sets no status here, so the status stays LOADING until
				// onHandleIntent records CANCELLED_LOADING.
				if (!store.isCancelled() && !store.isFailed()) {
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						expired = true;
					}
					
					if (!expired) {
						playlist = store.read(this);
					}
					
					if (expired) {
						setStatus(PlaylistStatus.STALE);
					} else {
						setStatus(PlaylistStatus.FRESH);
						
						// The audio service learns of the playlist here, before onHandleIntent
						// makes it current and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Uses commit, which writes to storage before it returns, so the status is persisted by the
	 * time setStatus returns.
	 */
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences =
			getSharedPreferences("com.lorlero.suara.srigala.ringthone.Audio438137.PlaylistManager",
								 MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			if (preferencesEditor != null) {
				String strValue;
				
				strValue = value.name();
				preferencesEditor.putString(key, strValue);
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Keeps the field and the stored copy in step under the key STATUS, which readStatus reads.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		putStatus("STATUS", status);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException for a stored string that names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences =
			contextWrapper.getSharedPreferences("com.lorlero.suara.srigala.ringthone.Audio438137.PlaylistManager",
												   MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String strStatus = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(strStatus);
		}
		
		return playlistStatus;
	}

	public static String getPrefsPrefix() {
		return "com.lorlero.suara.srigala.ringthone.Audio438137.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio438137_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Sends ERROR carrying the current status name, so callers set the status first; the filename
	 * and playlist id are added only when they are non-null.
	 */
	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(Audio438137_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(Audio438137_PlaylistManager.EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING before anything is written. A
	 * successful write moves the status from SAVING to SAVED and broadcasts PLAYLIST_SAVED; an
	 * IOException gives ERROR_SAVING and an ERROR broadcast. store is replaced by a loader
	 * wrapping the playlist, so a cancel during the save reaches this loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			sendError(filename, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		store = new PlaylistLoader(playlist);
		
		if (store != null) {
			try {
				store.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				sendPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_SAVING);
				
				sendError(filename, null);
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the stored status rather than the field, so any component with a context
	 * can call them, and a status stored by an earlier run still counts.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		
		return (playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		
		return (playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread even while onHandleIntent is busy, so CANCEL takes effect here at
	 * once instead of waiting in the queue. The intent is still passed to super, which queues it,
	 * and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// LOADING is stored first so that isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
														   DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					sendError(filename, null);
					
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Cancellation can come from the flag, the loader or the builder; a cancelled load
				// ends with CANCELLED_LOADING and an ERROR broadcast even when a playlist was
				// returned.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					sendError(filename, null);
					
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The playlist becomes current before the broadcast, so receivers that
						// call getCurrentPlaylist see it.
						setCurrentPlaylist(playlist);
						
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// The broadcast carries the status loadPlaylist left, such as STALE or
					// NOT_FOUND, so receivers can tell why nothing loaded.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// A null current playlist sets error, and the block after the expansion branch
				// reports it with ERROR_EXPANDING and no filename or id.
				Playlist playlist = Audio438137_PlaylistManager.currentPlaylist;
				boolean error = (playlist == null);
				if (!error) {
					String playlistId = playlist.id;
					boolean saveAfterExpanding = false;
					
					// Each extra must name a string-array resource; when an extra is absent the id
					// is 0, which names no resource.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so the save flag is still read;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
																	false);
					}
					
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						sendError(null, playlist.id);
						
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder goes into the field before building so that a CANCEL
							// arriving meanwhile can reach it; the result keeps the id, title and
							// metadata of the current playlist and takes its tracks from the four
							// arrays.
							expander = new PlaylistBuilder(playlist.id, playlist.title);
							
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.description = playlist.description;
								expander.url = playlist.url;
								expander.author = playlist.author;
								expander.version = playlist.version;
								expander.ownerClassName = playlist.ownerClassName;
								
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancelled builder gives CANCELLED_EXPANDING even if build returned a
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						sendError(null, playlistId);
						
						return;
					}
					
					if (expandedPlaylist != null) {
						// Order: status EXPANDED, then the audio service, then the playlist
						// becomes current and is broadcast, then the optional save, which moves
						// the status on to SAVING and SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							setCurrentPlaylist(expandedPlaylist);
							expandedIntent.putExtra(Audio438137_PlaylistManager.EXTRA_PLAYLIST_ID,
													   expandedPlaylist.id);
							
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						if (saveAfterExpanding) {
							String filename2 = intent.getStringExtra(EXTRA_FILENAME);
							
							savePlaylist(expandedPlaylist, filename2);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						sendError(null, playlistId);
					}
				}
				
				if (error) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					sendError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				// SAVE writes the current playlist, which may be null and is then rejected by
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = Audio438137_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs once the queue is empty or after a CANCEL calls stopSelf. A reading or writing loader
	 * is marked cancelled unless the status is SAVING, so a save is not cut off; a pending or
	 * running builder is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isReading() || store.isWriting()) {
					store.state = LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
}
