/*
 * Loads, expands and saves one playlist at a time on a background intent service. It stores each
 * step's status in private shared preferences and reports results through local broadcasts. LOAD
 * reads a file through a Playlist.PlaylistLoader and can reject it by age. EXPAND builds a new
 * playlist from the current one plus tracks named in four string-array resources, then can save
 * it. SAVE writes the current playlist to a file. The result lives in a static field that callers
 * reach through getCurrentPlaylist and setCurrentPlaylist. A CANCEL request is caught in
 * onStartCommand on the main thread, so it can stop work already running in onHandleIntent.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio438134_PlaylistManager extends IntentService {

	/**
	 * Static, so every instance and caller shares it: loads, expansions and setCurrentPlaylist
	 * write it, and EXPAND and SAVE take their input from it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Last status given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
	 * its name, and onDestroy reads it from the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	/**
	 * Set by a CANCEL intent on the main thread and read by the worker thread between steps, which
	 * is why it is volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel whatever the
	 * worker is running.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;

	public Audio438134_PlaylistManager() {
		super("Audio438134_PlaylistManager");
	}
	
	/**
	 * Sets a max age of 0, and loadPlaylist applies its age check only when the max is above 0, so
	 * a file loaded through this intent is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent("com.lorlero.suara.srigala.ringthone.Audio438134.PlaylistManager.action.LOAD", null, context, Audio438134_PlaylistManager.class);		
		loadIntent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return loadIntent;
	}

	/**
	 * Returns the playlist only when the load is neither cancelled nor failed and the age check
	 * passes. Otherwise it returns null and leaves a status (STALE, NOT_FOUND, ERROR_LOADING, or
	 * LOADING if cancelled) that onHandleIntent puts into its broadcast. Example: with a max of
	 * 86,400,000 ms and a file changed two days earlier, age is 172,800,000, so the status is
	 * STALE. A modification time in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filepath, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when the request began, not
				// from when reading finished.
				long now = System.currentTimeMillis();
				loader.load(this, filepath);
				if (!loader.isCancelled() && !loader.isFailed()) {					
					long age = now - loader.lastModified;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);	
						// AudioService is told about the new playlist before onHandleIntent
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the status that saveStatus persisted, so any context can query it without holding the
	 * service. Returns UNKNOWN when nothing is stored; a stored string that is not an enum
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.lorlero.suara.srigala.ringthone.Audio438134.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * Matches the start of this service's action and broadcast names, not the extra keys, which
	 * lack the Audio438134 part.
	 */
	public static String getPrefix() {
        return "com.lorlero.suara.srigala.ringthone.Audio438134.PlaylistManager.";
	}	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, null path or empty path skips the write and ends in ERROR_SAVING with an
	 * error broadcast. A write that succeeds sets SAVED and broadcasts PLAYLIST_SAVED, and an
	 * IOException ends in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filepath) {
		boolean errorSaving = playlist == null || filepath == null || "".equals(filepath);
		if (!errorSaving) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filepath);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filepath);
					errorSaving = false;
				} catch (IOException e) {
					e.printStackTrace();
					errorSaving = true;
				}
			}
		}
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filepath, null);
		}
	}

	/**
	 * Updates both the field and the preferences, so the static getStatus checks see the same
	 * value the service holds.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filepath) {
		Intent intent = new Intent();
		intent.setAction("com.lorlero.suara.srigala.ringthone.Audio438134.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME", filepath);
		broadcastManager.sendBroadcast(intent);		
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.lorlero.suara.srigala.ringthone.Audio438134.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefE = prefs.edit();
			if (prefE != null) {
				prefE.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the service takes
				// its next step.
				prefE.commit();
			}
		}		
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running loader is marked cancelled only when the status is not SAVING, so a save in
		// progress is left to finish while the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Puts the current status name in the broadcast so receivers can tell which failure happened;
	 * filename and playlist ID go in only when they are not null.
	 */
	private void broadcastError(String filepath, String playlistID) {
		Intent intent = new Intent();
		intent.setAction("com.lorlero.suara.srigala.ringthone.Audio438134.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.STATUS", status.name());
		if (filepath != null) {
			intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME", filepath);
		}
		if (playlistID != null) {
			intent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.lorlero.suara.srigala.ringthone.Audio438134.PlaylistManager.action.LOAD".equals(action)) {
				// Status is set to LOADING before the filepath is checked, so observers see the
				// request start even when it fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filepath = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME");				
				// Without this extra the age limit defaults to one day.
				final long maxAgeMillisecs = intent.getLongExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filepath == null || "".equals(filepath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filepath, null);
					return;
				}
				Playlist result = loadPlaylist(filepath, maxAgeMillisecs);
				// Cancellation from any source wins over a loaded result and is reported as
				// CANCELLED_LOADING instead.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filepath, null);
					return;
				}
				if (result != null) {
					if (result != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.lorlero.suara.srigala.ringthone.Audio438134.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored as the current playlist so a later EXPAND or SAVE works on it.
						currentPlaylist = result;
						broadcastIntent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME", filepath);
						broadcastIntent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.PLAYLIST_ID", result.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null result sends PLAYLIST_NOT_LOADED carrying the status that
					// loadPlaylist left, for example STALE or NOT_FOUND.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.lorlero.suara.srigala.ringthone.Audio438134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME", filepath);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ("com.lorlero.suara.srigala.ringthone.Audio438134.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Works on a local copy of the static reference, so a setCurrentPlaylist call
				// during expansion does not change the input.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistID = playlist.id;
				// Each missing resource ID defaults to 0, and getStringArray throws
				// Resources.NotFoundException for an ID it cannot resolve.
				final int descriptionsResID = intent.getIntExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int filesResID = intent.getIntExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResID = intent.getIntExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int trackTypesResID = intent.getIntExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);				
				final String filepath = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME");
				// Saving after expansion happens only when it is requested and the filepath is not
				// an empty string.
				final boolean saveAfterExpanding = !"".equals(filepath) && intent.getBooleanExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The builder starts from the current playlist's id and title and copies
						// its author, url, description, version and owner class name. The four
						// resource arrays then go to addTracks together.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResID);
							final String[] titles = res.getStringArray(titlesResID);
							final String[] descriptions = res.getStringArray(descriptionsResID);
							final String[] trackTypes = res.getStringArray(trackTypesResID);
							expander.author = playlist.author;
							expander.url = playlist.url;
							expander.description = playlist.description;
							expander.version = playlist.version;
							expander.ownerClassName = playlist.ownerClassName;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A builder cancelled during the build wins over any playlist it returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.lorlero.suara.srigala.ringthone.Audio438134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one, so a following SAVE
						// writes the expanded form.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// The status moves on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						savePlaylist(expandedPlaylist, filepath);						
					}					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else if ("com.lorlero.suara.srigala.ringthone.Audio438134.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever the static field holds when this intent is handled, whether
				// it came from a load, an expansion or setCurrentPlaylist.
				Playlist playlist = currentPlaylist;
				String filepath = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filepath);
			} else if ("com.lorlero.suara.srigala.ringthone.Audio438134.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.lorlero.suara.srigala.ringthone.Audio438134.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here as well as LOADING.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving too, since an expansion may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	

}
