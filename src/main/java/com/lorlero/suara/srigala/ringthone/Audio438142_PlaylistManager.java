/*
 * Runs playlist loading, expanding and saving as queued jobs, one at a time, on the IntentService
 * worker thread, while cancel requests are handled at once in onStartCommand on the main thread.
 * Each step records a PlaylistStatus both in a field and in private shared preferences, so other
 * components can poll it through the static readStatus helpers. Results go out as local broadcasts
 * carrying the filename, the playlist id or the status. A load stores its result in the static
 * current playlist, which an expand then reads, rebuilds with tracks from string-array resources
 * and may save.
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

public class Audio438142_PlaylistManager extends IntentService {
	/**
	 * All of these share the prefix returned by getActionPrefix. CANCEL is consumed in
	 * onStartCommand, not onHandleIntent.
	 */
	public static final String ACTION_LOAD = "com.lorlero.suara.srigala.ringthone.Audio438142.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.lorlero.suara.srigala.ringthone.Audio438142.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.lorlero.suara.srigala.ringthone.Audio438142.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.lorlero.suara.srigala.ringthone.Audio438142.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.STATUS";

	/**
	 * The NOT_LOADED and ERROR broadcasts carry the status name in the status extra.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.lorlero.suara.srigala.ringthone.Audio438142.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.lorlero.suara.srigala.ringthone.Audio438142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.lorlero.suara.srigala.ringthone.Audio438142.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.lorlero.suara.srigala.ringthone.Audio438142.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_ERROR = "com.lorlero.suara.srigala.ringthone.Audio438142.PlaylistManager.broadcast.ERROR";

	/**
	 * Static, so it is shared by every instance and outlives one run of the service; LOAD and
	 * EXPAND replace it, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread assigns these, while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager broadcaster;

	/**
	 * Set only by a cancel request and never reset, so afterwards every LOAD in this instance
	 * reports CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio438142_PlaylistManager() {
		super("Audio438142_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so this intent never yields STALE;
	 * without the extra, onHandleIntent uses one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio438142_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the load was cancelled.
	 * The reason stays in status, except for cancellation, which the caller detects from the
	 * loader. On success it also notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if(loader != null) {
			try {
				// The clock is read before loading. Example: maxAge is one day (86,400,000 ms) and
				// the file was last modified two days earlier, so age is 172,800,000, which is
				// above maxAge, giving STALE and null.
				final long time = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.isFailed()) {
					final long age = time - loader.lastModified;
					// A positive maximum age rejects files that are too old or dated in the future
					if((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the value written by setStatus, so it works from any context without a running
	 * service; with nothing stored it returns UNKNOWN. valueOf accepts only enum names, which is
	 * what saveStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences("com.lorlero.suara.srigala.ringthone.Audio438142.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null) {
			if(preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Matches the start of every ACTION_ constant here, so receivers can recognise these actions
	 * by prefix.
	 */
	public static String getActionPrefix() {
		return "com.lorlero.suara.srigala.ringthone.Audio438142.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist loadedPlaylist) {
		currentPlaylist = loadedPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
	 * before anything is written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		else if((filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// onDestroy does not cancel the loader while status is SAVING, so a destroy does not stop
		// this write.
		setStatus(PlaylistStatus.SAVING);
		boolean success = false;

		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			success = true;
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
		}

		if(success) {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Must run before broadcastError, which reads the field for its status extra. commit writes
	 * synchronously, so readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("com.lorlero.suara.srigala.ringthone.Audio438142.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status, not the field, so they reflect the last recorded step
	 * even after the service is gone.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still reading or writing is marked cancelled unless a save is under way; a
		// pending or running expander is cancelled either way.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isReading() || loader.isWriting()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					Intent bcIntent;
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than NOT_LOADED.
					if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist == null) {
						// The status extra tells receivers why nothing loaded, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						bcIntent = new Intent();
						bcIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcIntent.putExtra(EXTRA_STATUS, status.name());
						bcIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(bcIntent);
					}
					else if(playlist != null) {
						bcIntent = new Intent();
						bcIntent.setAction(ACTION_PLAYLIST_LOADED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers that
						// call getCurrentPlaylist get the new one.
						currentPlaylist = playlist;
						bcIntent.putExtra(EXTRA_FILENAME, filename);
						bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(bcIntent);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean success = false;

				// Works on the playlist left by an earlier LOAD, EXPAND or setCurrentPlaylist;
				// with none it reports ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String currentPlaylistId = playlist.id;
					// Missing IDs default to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename; a null filename passes this
					// test and then ends in ERROR_SAVING inside savePlaylist.
					final boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if(playlist != null) {
						final Resources resources = getResources();
						if(resources != null) {
							// The builder takes the id and title, and the next lines copy the
							// other metadata, so the rebuilt playlist keeps the original identity
							// and gains tracks from the four parallel arrays.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if(expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.version = playlist.version;
								expander.url = playlist.url;
								expander.ownerClassName = playlist.ownerClassName;

								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								if(expandedPlaylist != null) {
									success = true;
								}
							}
						}
					}

					// A cancel that reached the expander wins over a successful build.
					if((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if(success) {
						// AudioService is told first, then the static playlist is replaced and
						// EXPANDED is broadcast; any save follows, so its result comes after
						// EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist != null) {
							final Intent bcIntent = new Intent();
							bcIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							bcIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(bcIntent);
						}
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				// savePlaylist then sets the final SAVED or ERROR_SAVING status.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	@Override
	public int onStartCommand(Intent startIntent, int flags, int startId) {
		// Runs on the main thread, so a cancel reaches the loader and expander while the worker is
		// still in a job. The cancel intent is still passed to the superclass and queued, but
		// onHandleIntent has no branch for it.
		if((startIntent != null) && ACTION_CANCEL.equals(startIntent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(startIntent, flags, startId);
	}

}
