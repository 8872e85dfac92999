/*
 * Loads, expands and saves a Playlist on the IntentService worker thread. Which job runs depends
 * on the LOAD, EXPAND or SAVE action, and each outcome is reported as a local broadcast. Every
 * status change goes through setStatus, which sets the volatile field and also commits the status
 * name to private SharedPreferences, so the static helpers such as getStatus can read it from any
 * context. A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND reads
 * and SAVE writes out, so EXPAND needs an earlier LOAD or setCurrentPlaylist. CANCEL is handled in
 * onStartCommand on the main thread, where it flags the running loader or builder while a queued
 * job is still working.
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

public class Audio438139_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it is shared by every instance of the service and outlives it. It is replaced
	 * only by a successful LOAD, a successful EXPAND or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcastManager;

    public Audio438139_PlaylistManager() {
        super("Audio438139_PlaylistManager");
    }
    
	/**
	 * The max age is set to 0, which turns off the staleness check in loadPlaylist. Without this
	 * extra, onHandleIntent would use a default of one day.
	 */
	static Intent createLoadIntent(Context context, String fileNameFilter) {		
		Intent result = new Intent(
				Audio438139_PlaylistManager.getActionPrefix() + "action.LOAD", 
				null,
				context,
				Audio438139_PlaylistManager.class);
		result.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME", fileNameFilter);
		result.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return result;
	}
	
	/**
	 * Returns the read playlist, or null when the loader was cancelled, failed, threw, or the file
	 * was stale. Every case except cancellation records a status first. After a cancel the status
	 * stays LOADING for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String fileNameFilter, long maxAgeMilliseconds) {
		Playlist result = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before load, so a slow load does not add to the measured age.
				long nowMilliseconds = System.currentTimeMillis();
            	playlistLoader.load(this, fileNameFilter);
    			if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
        			long ageMilliseconds = nowMilliseconds - playlistLoader.lastModified;
        			// Example: maxAge 86,400,000 ms (one day) and a lastModified two days old
        			// gives an age of 172,800,000 ms, which is too old, so the status is STALE and
        			// the result is null. A negative age, meaning a future timestamp, counts as
        			// stale too.
        			if (maxAgeMilliseconds > 0L && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
        				setStatus(PlaylistStatus.STALE);
        			} else {
						result = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it in
						// currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
        			}
    			} else if (playlistLoader.isFailed()) {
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
	 * Returns UNKNOWN when no status has ever been committed. The preference file name is the
	 * action prefix with its trailing dot removed, the same name putStatus writes to.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				Audio438139_PlaylistManager.getActionPrefix().replaceAll("\\.$", ""),
				MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	public static String getActionPrefix() {
		return "com.lorlero.suara.srigala.ringthone.Audio438139.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio438139_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save. So does an IOException. Both
	 * fall through to ERROR_SAVING and an error broadcast, while a successful save returns early
	 * after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileNameFilter) {
		if (playlist != null && fileNameFilter != null && !"".equals(fileNameFilter)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, fileNameFilter);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileNameFilter);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileNameFilter, null);
	}

	/**
	 * The field is set before the value is persisted, so a broadcast built right after this call
	 * carries the same status that getStatus will return.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status; 
		putStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String fileNameFilter) {
		Intent localIntent = new Intent();
		localIntent.setAction(
				getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME", fileNameFilter);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				Audio438139_PlaylistManager.getActionPrefix().replaceAll("\\.$", ""),
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes the value synchronously, so a getStatus call made after setStatus
				// returns already sees the new value.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is always included and holds the status current at the time of the call.
	 * The filename and playlist id extras are added only when they are not null.
	 */
	private void broadcastError(String fileNameFilter, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(
				getActionPrefix() + "broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.STATUS", status.name());
    	if (fileNameFilter != null) {
    		localIntent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME", fileNameFilter);
    	}
    	if (playlistId != null) {
    		localIntent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
		broadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and onCreate runs before any onHandleIntent
		// call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// To run on UI thread
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not cancelled, so a save that is running can
		// finish. A load in progress is cancelled.
		if (status != PlaylistStatus.SAVING && 
				playlistLoader != null && (playlistLoader.isWriting() || playlistLoader.isReading())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
            	final String fileNameFilter = intent.getStringExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME");
        		// Defaults to one day when the extra is absent. A value of 0 or less disables the
        		// age check.
        		long maxAgeMilliseconds = intent.getLongExtra(
        				"com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.MAX_AGE_MILLISECS",
        				DateUtils.DAY_IN_MILLIS);
            	if (fileNameFilter != null && !"".equals(fileNameFilter)) {
            		final Playlist loadedPlaylist = loadPlaylist(fileNameFilter, maxAgeMilliseconds);
            		// The cancel checks come first, so a cancelled load reports CANCELLED_LOADING
            		// and not PLAYLIST_NOT_LOADED.
            		if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
            				(playlistExpander != null && playlistExpander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(fileNameFilter, null);
            		} else if (loadedPlaylist != null) {
    					// Let all receivers know the playlist has loaded
    					if (loadedPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(
									getActionPrefix() + 
									"broadcast.PLAYLIST_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
		    				localIntent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME", 
		    						fileNameFilter);
    						localIntent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.PLAYLIST_ID", 
    								loadedPlaylist.id);
							broadcastManager.sendBroadcast(localIntent);
    					}
    				} else {
    					// A null playlist without a cancel means loadPlaylist has already set
    					// STALE, NOT_FOUND or ERROR_LOADING, and that status is sent in the STATUS
    					// extra.
    					Intent localIntent = new Intent();
						localIntent.setAction(
								getActionPrefix() + 
								"broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.STATUS", 
								status.name());
						localIntent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME", 
								fileNameFilter);
						broadcastManager.sendBroadcast(localIntent);
    				}
    			} else {
					// Reached when the FILENAME extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(fileNameFilter, null);
            	}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			// The static playlist is read once into a local, so it stays the same for the rest
    			// of this job.
    			final Playlist playlist = currentPlaylist;
    			if (playlist != null) {
    				final String playlistId = playlist.id;
    				Playlist loadedPlaylist = null;
    				// Each resource id defaults to 0 when its extra is absent.
    				int filesResId = intent.getIntExtra(
    					"com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILES_RES_ID", 
    					0);
    				int titlesResId = intent.getIntExtra(
        					"com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.TITLES_RES_ID", 
        					0);
    				int descriptionsResId = intent.getIntExtra(
        					"com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
        					0);
    				int trackTypesResId = intent.getIntExtra(
        					"com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
        					0);
    				final String fileNameFilter = intent.getStringExtra(
    					"com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME");
    				boolean saveAfterExpanding = false;
    				// A null filename also passes this test, so the flag is read. savePlaylist
    				// then rejects the null name and reports ERROR_SAVING.
    				if (!"".equals(fileNameFilter)) {
    					saveAfterExpanding = intent.getBooleanExtra(
						"com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
						false);
    				}
    				
    		    	// This catches a CANCEL that arrived before the builder was created, so no
    		    	// resources are read.
    		    	if (cancelled) {
    		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlist.id);
            			return;
    		    	} else {
						if (playlist != null) {
							final Resources resources = getResources();
			    			if (resources != null) {
		    					playlistExpander =  
		    						new Playlist.PlaylistBuilder(
		    								playlist.id,
		    								playlist.title);
		    					if (playlistExpander != null) {
		    						final String[] URLs = resources.getStringArray(filesResId);
		    		    			final String[] trackTitles = 
				    					resources.getStringArray(titlesResId);
		    		    			final String[] trackDescriptions = 
				    					resources.getStringArray(descriptionsResId);
		    			   			final String[] trackTypes = 
				    					resources.getStringArray(trackTypesResId);
		    			   			// The builder copies the playlist metadata, so the expanded
		    			   			// playlist keeps the original id, title and other fields and
		    			   			// only gains the tracks read from the resources.
		    			   			playlistExpander.description = playlist.description;
		    			   			playlistExpander.author = playlist.author;
			    		    		playlistExpander.version = playlist.version;
			    		    		playlistExpander.url = playlist.url;
			    		    		playlistExpander.ownerClassName = playlist.ownerClassName;
		    			   			loadedPlaylist = playlistExpander.addTracks(URLs, 
		    			   					trackTitles, 
		    			   					trackDescriptions,
		    			   					trackTypes).build();
		    					}
			    			}
		    			}
    		    	}
		    		
    		    	// A cancel during the build takes priority over any playlist the build
    		    	// returned.
    		    	if (playlistExpander != null && playlistExpander.isCancelled()) {
    		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
    		    	} else if (loadedPlaylist != null) {
		    			setStatus(PlaylistStatus.EXPANDED);
		    			AudioService.onPlaylistExpanded(loadedPlaylist);
    					// Let all receivers know the playlist has expanded
    					if (loadedPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(
									getActionPrefix() + 
									"broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
    						localIntent.putExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.PLAYLIST_ID", 
    								loadedPlaylist.id);
							broadcastManager.sendBroadcast(localIntent);
    					}
    					
    					// The save runs only after the EXPANDED broadcast. The status then moves
    					// from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
    					if (saveAfterExpanding) {
    						savePlaylist(loadedPlaylist, fileNameFilter);
    					}
		    		} else {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, playlistId);
		    		}
    			} else {
    				// Reached when there is no current playlist, so the error broadcast carries
    				// neither a filename nor an id.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
    			}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
    			// savePlaylist sets SAVING again. If currentPlaylist is null it ends in
    			// ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
    			savePlaylist(
    					currentPlaylist,
    					intent.getStringExtra("com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	/**
	 * This runs on the main thread while onHandleIntent may be busy. That lets CANCEL flag the
	 * running loader or builder at once, without waiting in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check for cancellation
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still passed to super and queued, but onHandleIntent has no branch for it, so
		// it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
