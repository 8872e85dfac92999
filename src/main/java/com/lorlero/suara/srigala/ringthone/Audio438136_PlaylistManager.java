package com.lorlero.suara.srigala.ringthone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlists in a background thread,
 * such as loading and saving or expanding playlists.
 */
public class Audio438136_PlaylistManager extends IntentService {
	/**
	 * Built through getKeyPrefix() so other classes can form SharedPreferences keys with the same
	 * prefix. The prefix ends in a dot, so names can be appended directly.
	 */
	private static final String KEY_PREFIX = getKeyPrefix();
	
	private static final String BROADCAST_PREFIX = KEY_PREFIX + "broadcast.";
	
	private static final String EXTRA_PREFIX = "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.";
	
	private static final String PREFS_NAME = "com.lorlero.suara.srigala.ringthone.Audio438136.PlaylistManager";
	
	/**
	 * An action that indicates the Intent it's contained in is meant to load a playlist.
	 */
	public static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
	
	/**
	 * An action that indicates the Intent it's contained in is meant to list new files 
	 * and add them to the current playlist.
	 */
	public static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
	
	/**
	 * An action that indicates the Intent it's contained in is meant to save the current
	 * playlist.
	 */
	public static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
	
	/**
	 * An action that indicates the Intent it's contained in is meant to cancel a currently 
	 * running loading or expanding operation.
	 */
	public static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";
	
	/**
	 * A broadcast action fired when the PlaylistManager has loaded a playlist.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	/**
	 * A broadcast action fired when the PlaylistManager failed to load a playlist.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	/**
	 * A broadcast action fired when the PlaylistManager has saved a playlist.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * A broadcast action fired when the PlaylistManager has expanded a playlist.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * A broadcast action fired when the PlaylistManager failed or cancelled loading,
	 * expanding or saving a playlist.
	 */
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * An {@link Intent} extra key pointing to the filename of a playlist to be loaded or saved.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	/**
	 * An {@link Intent} extra key pointing to the resource ID for an array of filenames 
	 * belonging to files to be loaded and scanned.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	/**
	 * An {@link Intent} extra key pointing to the resource ID for an array of titles 
	 * belonging to files to be loaded and scanned.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	/**
	 * An {@link Intent} extra key pointing to the resource ID for an array of descriptions 
	 * belonging to files to be loaded and scanned.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + 
			"DESCRIPTIONS_RES_ID";
	
	/**
	 * An {@link Intent} extra key pointing to the resource ID for an array of track types 
	 * belonging to files to be loaded and scanned.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + 
			"TRACK_TYPES_RES_ID";
	
	/**
	 * An {@link Intent} extra key pointing to a boolean value which indicates whether or not
	 * the expanded playlist should also be saved (default is false).
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + 
			"SAVE_AFTER_EXPANDING";
	
	/**
	 * An {@link Intent} extra key pointing to the name of the current status.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * An {@link Intent} extra key pointing to a string with the playlist id.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * An {@link Intent} extra key pointing to a long value that represents the maximum age in
	 * milliseconds a playlist file can be before it is considered stale.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * The status is kept in SharedPreferences as well as in a field. This lets the static
	 * readStatus() helpers answer without a service instance. The stored value is not reset in
	 * onDestroy(), so it can still show the last run's state.
	 */
	private static final String STORED_STATUS_PREF_KEY = "STATUS";
	
	/**
	 * Static, so the playlist outlives this service instance. It is shared by every caller in the
	 * process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand() writes them on the main thread while
	 * onHandleIntent() reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	public Audio438136_PlaylistManager() {
		super("Audio438136_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist(). Without this extra the
	 * default would be 24 hours.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio438136_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		long loadStarted;
		Playlist pl = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				loadStarted = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if ( !loader.isCancelled() && !loader.isFailed() ) {
					// Age is measured from when loading began. A negative age, meaning the file is
					// dated after that moment, is also treated as stale. For example, with a max
					// age of 86,400,000 and a file 90,000,000 ms old, the status is STALE.
					long ageInMillis = loadStarted - loader.lastModified;
					
					if ( 
							(maxAgeInMillis > 0) &&
							((ageInMillis < 0) || (ageInMillis > maxAgeInMillis))
					) {
						// A stale file is never read, so pl stays null and the caller broadcasts
						// PLAYLIST_NOT_LOADED with status STALE.
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.read(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService gets the playlist before currentPlaylist is replaced and
						// before the LOADED broadcast goes out.
						AudioService.onPlaylistLoaded(pl);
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
		
		return pl;
	}

	/**
	 * valueOf() throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (
        		(prefs != null) && 
        		prefs.contains(STORED_STATUS_PREF_KEY)
        ) {
        	status = PlaylistStatus.valueOf(
        			prefs.getString( STORED_STATUS_PREF_KEY, 
        							PlaylistStatus.UNKNOWN.name() ) );
        }
        
        return status;
	}
	
	/**
	 * Returns the key prefix for this class. This can be useful for
	 * creating unique keys in a {@link SharedPreferences} in other classes.
	 * @return A {@link String} with the prefix used for the actions
	 * and broadcasts that work with this service.
	 */
	public static String getKeyPrefix() {
		return "com.lorlero.suara.srigala.ringthone.Audio438136.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * A null playlist or a null or empty filename skips saving. It ends in ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		boolean error = true;
		
		if ( 
				(pl != null) &&
				(filename != null) && 
				!"".equals(filename)
		) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(pl);
			
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				
				error = false;
				
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field must be set before any broadcastError() call, which reads it for EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		storeStatus(STORED_STATUS_PREF_KEY, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcast.putExtra(EXTRA_FILENAME, filename);
        
        localBroadcastManager.sendBroadcast(broadcast);
	}
	
	private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        
        if (prefs != null) {
        	editor = prefs.edit();
        	
        	if (editor != null) {
        		editor.putString(key, status.name());
        		// commit() writes synchronously. This is acceptable here because setStatus() runs
        		// on the worker thread in the shown calls.
        		editor.commit();
        	}
        }
	}
	
	private void broadcastError(String filename, String playlist_id) {
        Intent broadcast = new Intent();
        
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcast.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlist_id != null) {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        
        localBroadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		
		return	(status == PlaylistStatus.LOADING) || 
				(status ==  PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		
		return	(status == PlaylistStatus.SAVING) || 
				(status ==  PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while the status is SAVING, so an interrupted destroy
		// does not flag a save as cancelled.
		if ( 
				(status != PlaylistStatus.SAVING) && 
				(loader != null) && 
				(loader.isReading() || loader.isWriting() ) 
		) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ( 
				(expander != null) && 
				(expander.isPending() || expander.isRunning() ) 
		) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist pl = null;
			boolean saveAfterExpanding = false;
			String filename;
			long maxAgeInMillis;
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24*60*60*1000 equals 86,400,000 ms, or one day.
				maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
					
					return;
				}
				
				pl = loadPlaylist(filename, maxAgeInMillis);
				
				// A cancel may have reached the flag, the loader or the expander. Any one of them
				// counts as a cancelled load.
				if ( 
						cancelled || 
						( 
							(loader != null) && 
							loader.isCancelled() 
						) || 
						( 
							(expander != null) && 
							expander.isCancelled() 
						)
				) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (pl != null) {
					if (pl != null) {
		                Intent broadcast = new Intent();
		                
		                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                
						currentPlaylist = pl;
		                
		                broadcast.putExtra(EXTRA_FILENAME, filename);
		                broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		                
		                localBroadcastManager.sendBroadcast(broadcast);
					}
				} else {
	                Intent broadcast = new Intent();
	                
	                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                
	                // Carries the reason for the failure, such as STALE, NOT_FOUND or
	                // ERROR_LOADING.
	                broadcast.putExtra(EXTRA_STATUS, status.name());
	                broadcast.putExtra(EXTRA_FILENAME, filename);
	                
	                localBroadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Resources res;
				int filesRes, titlesRes, descriptionsRes, trackTypesRes;
				String[] files, titles, descriptions, trackTypes;
				Playlist current;
				String playlistId;
				
				setStatus(PlaylistStatus.EXPANDING);
				
				current = currentPlaylist;
				
				if (current != null) {
					playlistId = current.id;
					// All four resource IDs must be supplied. getStringArray(0) throws
					// Resources.NotFoundException.
					filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A missing filename (null) still passes this test. The later save then ends
					// in ERROR_SAVING.
					if ( 
							!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) 
					) {
						saveAfterExpanding = true;
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null ) {
						res = getResources();
						
						if (res != null) {
							// The builder reuses the current id and title and copies the metadata
							// below, so the expanded playlist keeps the same identity.
							expander = new Playlist.PlaylistBuilder(
									current.id, current.title
									);
							
							if (expander != null) {
								files = res.getStringArray(filesRes);
								titles = res.getStringArray(titlesRes);
								descriptions = res.getStringArray(descriptionsRes);
								trackTypes = res.getStringArray(trackTypesRes);
								
								expander.author = current.author;
								expander.url = current.url;
								expander.description = current.description;
								expander.version = current.version;
								expander.ownerClassName = current.ownerClassName;
								
								pl = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if ( 
							( expander != null) &&
							expander.isCancelled()
					) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told before currentPlaylist changes and before the
						// EXPANDED broadcast.
						AudioService.onPlaylistExpanded(pl);
						
						if (pl != null) {
			                Intent broadcast = new Intent();
			                
			                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			                
							currentPlaylist = pl;
			                
			                broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			                
			                localBroadcastManager.sendBroadcast(broadcast);
						}
						
						// Saving comes after the EXPANDED broadcast, so listeners see EXPANDED
						// before SAVING or SAVED.
						if (saveAfterExpanding) {
							savePlaylist(pl, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist() sets SAVING again when its inputs are valid. This call makes the
				// status visible before the inputs are checked.
				setStatus(PlaylistStatus.SAVING);
				
		   		pl = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(pl, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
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
		
		// Still queues the intent, so a CANCEL also reaches the empty branch in onHandleIntent().
		return super.onStartCommand(intent, flags, startId);
	}
	
}
