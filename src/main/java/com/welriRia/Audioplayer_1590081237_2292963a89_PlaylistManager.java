package com.welriRia;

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
 * PlaylistManager is an IntentService for handling the playlist tasks of loading,
 * expanding and saving. These tasks are intensive and should not be run on the
 * UI thread. Therefore, they are contained in this Service where they can be
 * started from the UI.
 * 
 * Methods called via the Intent Handler are only called one thread at a time.
 */
public class Audioplayer_1590081237_2292963a89_PlaylistManager extends IntentService {
	
	/* Instance variables: */
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread by onHandleIntent and read or cancelled from the main thread in
	 * onStartCommand and onDestroy. volatile makes the new reference visible to both threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread and polled by the worker. Only the CANCEL branch writes it, and only
	 * to true, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	
	// Static field to store current playlist in memory.
	private static Playlist currentPlaylist;

	/* Internal methods: */
	
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the playlist outlives a destroyed service instance for as long as the process
		// lives. Receivers read it by reference after a LOADED or EXPANDED broadcast.
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/* Overridden methods: */
	
	/**
	 * Actions to perform when request is made to create a new instance of the
	 * service.
	 */
	@Override
	public void onCreate() {
		// Create the LocalBroadcastManager.
		super.onCreate();
		// Broadcasts go through LocalBroadcastManager, so only receivers inside this app's process
		// get them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Actions to perform when request is made to destroy an instance of the
	 * service.
	 */
	@Override
	public void onDestroy() {
		// Cancel the loading if it didn't finish.
		if (status != PlaylistStatus.SAVING) {
			// Saving is uninterruptible, so the loader is only cancelled when not saving.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		// The cancel flags are set before super.onDestroy so that a task still running on the
		// worker thread can see them and stop early.
		super.onDestroy();
	}
	
	/**
	 * Process intent passed to service. A CANCEL intent sets the cancel flag,
	 * cancels the loader and the expander and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a CANCEL takes effect at once, even while another
		// intent is being handled on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				// Cancel with the loader or expander, whichever is currently running.
				cancelled = true;
				
				if (loader != null) {
					// Cancel the loader.
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() with no start id stops the service even if other intents are still
				// queued.
				stopSelf();
			}
		}
		// CANCEL intents are still passed on and queued, but onHandleIntent has no branch for
		// them, so they do nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Called on background thread (Intent Queue). Perform the steps to load,
	 * expand or save currentPlaylist for this intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// If the extra is absent, the maximum age is 24 hours; a value of 0 turns the age
	        	// check off.
	        	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	        	
	        	// Both a null and an empty filename fail here. broadcastError leaves out a null
	        	// filename but includes an empty one.
	        	if (filename == null || "".equals(filename)) {
	        		this.setStatus(PlaylistStatus.ERROR_LOADING);
	        		
					// Return error broadcast.
	        		broadcastError(filename, null);
	        		return;
	        	}
	            
	            Playlist xPlaylist = loadPlaylist(filename, maxAge);
	            
	            // Cancellation is checked after loading, so a playlist that loaded fine is still
	            // dropped if CANCEL arrived meanwhile.
	            if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					// User cancelled: store the status and return an error
	            	// broadcast, but don't set currentPlaylist.
	            	this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(filename, null);
	            } else if (xPlaylist != null) {
	            	
	            	// Broadcast confirmation.
        			if (xPlaylist != null) {
        				// Save playlist so it can be accessed by reference.
        				Intent ii = new Intent();
        				ii.setAction(BROADCAST_PLAYLIST_LOADED);
        				ii.addCategory(Intent.CATEGORY_DEFAULT);
        				
        				// currentPlaylist is set before the broadcast is sent, so receivers can
        				// fetch it as soon as they get the ID.
        				setCurrentPlaylist(xPlaylist);
        				// Send just the Playlist ID as a reference for faster broadcast.
        				ii.putExtra(EXTRA_FILENAME, filename);
        				ii.putExtra(EXTRA_PLAYLIST_ID, xPlaylist.id);
        				
        				localBroadcastManager.sendBroadcast(ii);
        			}
	            	
	            } else {
	            	// Else don't update currentPlaylist broadcast failure.
					Intent ii = new Intent();
					// EXTRA_STATUS tells receivers why nothing was loaded, for example STALE or
					// NOT_FOUND as set in loadPlaylist.
					ii.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					ii.addCategory(Intent.CATEGORY_DEFAULT);
					ii.putExtra(EXTRA_STATUS, status.name());
					ii.putExtra(EXTRA_FILENAME, filename);
	        		localBroadcastManager.sendBroadcast(ii);
	            }
				
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				Playlist xPlaylist;
				Playlist newPlaylist = null;
				String playlistId = null;
				
				if ((xPlaylist = getCurrentPlaylist()) != null) {
					playlistId = xPlaylist.id;
				} else {
					// No currentPlaylist, unable to expand, so error out.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// All four IDs are needed. 0 is not a valid resource ID, and getStringArray throws
				// Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				boolean saveAfterExpanding = false;
				// A null filename passes this check. savePlaylist then rejects it and broadcasts
				// ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
	            // xPlaylist cannot be null here because of the early return above, so only the
	            // cancel flag decides this branch.
	            if (cancelled) {
	            	// Stop expanding because user cancelled.
	            	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, xPlaylist.id);
	            	return;
	            } else if (xPlaylist != null) {
	            	Resources resources = this.getResources();
	            	if (resources != null) {
	            		// Create the expander.
	    		        expander = new Playlist.PlaylistExpander(xPlaylist.id, 
	    		        		xPlaylist.name);
	    				
	    				if (expander != null) {
	    					// Get raw data from resource arrays
	    					String[] files = resources.getStringArray(filesResId);
	    					String[] titles = resources.getStringArray(titlesResId);
	    					String[] descriptions = 
	    							resources.getStringArray(descriptionsResId);
	    					String[] trackTypes = resources.getStringArray(
	    							trackTypesResId);

	    					// Carry the playlist's properties over to the expander.
	    			        expander.description = xPlaylist.description;
	    			        expander.artwork = xPlaylist.artwork;
	    			        expander.author = xPlaylist.author;
	    			        expander.genre = xPlaylist.genre;

	    					// Do the expansion.
	    			        newPlaylist = expander.expand(files, titles, 
									descriptions, trackTypes).toPlaylist();
	    				}
	            	}
	            }
				// Cancellation wins over a successful expansion; the expanded playlist is dropped
				// and not saved.
				if (expander != null && expander.isCancelled()) {
					// Stop expanding because user cancelled, even if playlist is
	            	// good and could be saved.
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (newPlaylist != null) {
					
					this.setStatus(PlaylistStatus.EXPANDED);

					// Notify the audio service of the expansion.
					AudioService.onPlaylistExpanded(newPlaylist);
					
					// Broadcast confirmation before saving.
        			if (newPlaylist != null) {
        				// Save playlist so it can be accessed by reference.
        				Intent ii = new Intent();
        				ii.setAction(BROADCAST_PLAYLIST_EXPANDED);
        				ii.addCategory(Intent.CATEGORY_DEFAULT);
        				
						// Set before broadcasting, as in the load branch, so receivers can fetch
						// the expanded playlist by its ID.
						setCurrentPlaylist(newPlaylist);
        				ii.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
        				
        				localBroadcastManager.sendBroadcast(ii);
        			}
					
					if (saveAfterExpanding) {
						// Saving happens after the EXPANDED broadcast. Status then moves on to
						// SAVING and ends as SAVED or ERROR_SAVING.
						this.savePlaylist(newPlaylist, filename);
					}
            		return;
	            } else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
	            }
			} else if (ACTION_SAVE.equals(action)) {
				
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds right now. A null playlist or a null or
				// empty filename gives an ERROR_SAVING broadcast.
				this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	/* Constants: */
	
	/**
	 * Constant that identifies a cancel intent for the PlaylistManager.
	 */
	private static final String ACTION_CANCEL = 
			getActionPrefix() + "action.CANCEL";
	
	/**
	 * Constant that identifies a load intent for the PlaylistManager.
	 */
	public static final String ACTION_LOAD = 
			getActionPrefix() + "action.LOAD";
	
	/**
	 * Constant that identifies an expand intent for the PlaylistManager.
	 */
	private static final String ACTION_EXPAND = 
			getActionPrefix() + "action.EXPAND";
	
	/**
	 * Constant that identifies a save intent for the PlaylistManager.
	 */
	private static final String ACTION_SAVE = 
			getActionPrefix() + "action.SAVE";
	
	/**
	 * Constant that identifies the Extra in a load intent for the 
	 * PlaylistManager that contains the maximum age (in milliseconds) of the 
	 * playlist that matters.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.welriRia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Constant that defines the default maximum age for the Extra in a load
	 * intent that contains the maximum age (in milliseconds). 24 hours = 
	 * 24 * 60 = 1440 minutes = 1440 * 60 = 86400 seconds = 86400 * 1000 = 
	 * 86400000 msec.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

	/**
	 * Constant that identifies the Extra in an expand intent for the 
	 * PlaylistManager that contains the ID of the file resource that contains
	 * the file names of the media files.
	 */
	public static final String EXTRA_FILES_RES_ID = 
			"com.welriRia.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Constant that identifies the Extra in an expand intent for the 
	 * PlaylistManager that contains the ID of the file resource that contains
	 * the titles of the media files.
	 */
	public static final String EXTRA_TITLES_RES_ID = 
			"com.welriRia.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Constant that identifies the Extra in an expand intent for the 
	 * PlaylistManager that contains the ID of the file resource that contains
	 * the descriptions of the media files.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.welriRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Constant that identifies the Extra in an expand intent for the 
	 * PlaylistManager that contains the ID of the file resource that contains
	 * the track types of the media files.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.welriRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Constant that identifies the Extra that contains the filename of the
	 * playlist to load or save.
	 */
	public static final String EXTRA_FILENAME = 
			"com.welriRia.PlaylistManager.extra.FILENAME";

	/**
	 * Constant that identifies the Extra in an expand intent for the 
	 * PlaylistManager that contains whether to auto-save the playlist after
	 * expanding.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.welriRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Intent Extra that is set to the ID of the playlist when it is
	 * loaded/expanded. The playlist itself is kept as currentPlaylist.
	 */
	public static final String EXTRA_PLAYLIST_ID = 
			"com.welriRia.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Intent Extra that is set to the status after loading/expanding.
	 */
	public static final String EXTRA_STATUS = 
			"com.welriRia.PlaylistManager.extra.STATUS";
	
	/**
	 * Play Action that broadcasts when the playlist was successfully loaded.
	 */
        public static final String BROADCAST_PLAYLIST_LOADED =
                getActionPrefix() + "broadcast.PLAYLIST_LOADED";

        /**
         * Play Action that broadcasts when the playlist was not loaded
         * successfully. EXTRA_STATUS holds the status of the loading.
         */
        public static final String BROADCAST_PLAYLIST_NOT_LOADED =
                getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

        /**
         * Play Action that broadcasts when the playlist was successfully expanded.
         */
        public static final String BROADCAST_PLAYLIST_EXPANDED =
                getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

        /**
         * Play Action that broadcasts when the playlist was successfully saved.
         */
        public static final String BROADCAST_PLAYLIST_SAVED =
                getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Play Action that broadcasts an error or cancellation in
	 * loading/expanding/saving. EXTRA_STATUS holds the current status.
	 */
	public static final String BROADCAST_ERROR =
		getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * SharedPreferences file name for the persisted status of the background
	 * tasks.
	 */
	private static final String STATUS_PREFERENCES_FILE = 
			getActionPrefix().substring(0, getActionPrefix().length() - 1);
	
	/**
	 * Key under which the status is stored in {@link #STATUS_PREFERENCES_FILE}.
	 */
	private static final String STATUS_KEY = "STATUS";
	
	/* Utility methods: */

	/**
	 * Loads the playlist from the given filename. A stale playlist is not
	 * returned.
	 * @param filename	filename of the playlist file to load.
	 * @param maxAge	maximum age of the playlist in milliseconds, or 0 for
	 * 					no limit.
	 * @return returns the loaded playlist.
	 */
	private Playlist loadPlaylist(
			String filename, 
			long maxAge) {
		
		Playlist xPlaylist = null;
		long playlistAge;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Get staleness before loading.
				long current = System.currentTimeMillis();
				// Age is measured from a time taken before this call, so a slow load does not
				// itself make a playlist stale.
				loader.load(this, filename);
				
				// Returns null. The caller tells a cancel apart by asking the loader; a failure
				// that didn't throw is stored as ERROR_LOADING here.
				if (loader.isCancelled() || loader.isFailed()) {
					// User cancelled the loading, or the Playlist couldn't be loaded.
					if (loader.isFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// Save whether playlist is stale.
				playlistAge = current - loader.savedTimeMillis;
				// A maxAge of 0 or less turns the check off. A negative age, meaning a saved time
				// in the future, counts as stale. Example: maxAge 86400000 and saved 90000000 ms
				// ago gives STALE and a null result.
				if ((maxAge > 0) && ((playlistAge < 0) || (playlistAge > maxAge))) {
					this.setStatus(PlaylistStatus.STALE);
				} else {
					xPlaylist = loader.toPlaylist(this);
					
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService is told only about fresh playlists; stale ones are never handed
					// to it.
					AudioService.onPlaylistLoaded(xPlaylist);
				}
			} catch (FileNotFoundException e) {
				// loader will return null playlist, which will return error broadcast.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// loader will return null playlist, which will return error broadcast.
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return xPlaylist;
	}
	
	/**
	 * Saves the given playlist to a file with the given filename. Broadcasts
	 * an error if playlist or filename were null or empty, or it couldn't write
	 * to the playlist file.
	 * @param playlist	playlist to save.
	 * @param filename	name of file to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			this.setStatus(PlaylistStatus.SAVING);
			// The save loader replaces the shared loader field, so a CANCEL during a save marks it
			// too. onDestroy skips it while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid input or after an IOException; both report ERROR_SAVING with the
		// filename if it is not null.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * Set the current status both in this service's internal instance variable
	 * and in {@link #STATUS_PREFERENCES_FILE}. 
	 * @param xStatus	the new status.
	 */
	private void setStatus(PlaylistStatus xStatus) {
		this.status = xStatus;
		// The status is persisted so that other components can read it through getStatus, across
		// service instances.
		this.storeStatus(STATUS_KEY, this.status);
	}
	
	/**
	 * Store the passed-in playlistStatus under the given key in SharedPreferences
	 * with the name {@link #STATUS_PREFERENCES_FILE}. 
	 * @param key				the preference key.
	 * @param playlistStatus	the status to store.
	 */
	private void storeStatus(String key, PlaylistStatus playlistStatus) {
		// commit() writes synchronously, which is acceptable on the worker thread.
		SharedPreferences settings = getSharedPreferences(STATUS_PREFERENCES_FILE, 
				MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				// Commit the edits!
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns the status most recently stored by any instance of this
	 * service, not necessarily this service's instance variable.
	 * @return	the enum value read from {@link #STATUS_PREFERENCES_FILE} under
	 * 			the {@link #STATUS_KEY} key.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(
				STATUS_PREFERENCES_FILE, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS_KEY)) {
				// The stored string must name an existing PlaylistStatus constant; otherwise
				// valueOf throws IllegalArgumentException.
				playlistStatus = PlaylistStatus.valueOf(
						settings.getString(STATUS_KEY, 
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}
	
	/**
	 * Check if the current status is EXPANDING. If so, return true.
	 * @return true iff playlist is expanding.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Check if the current status is LOADING or EXPANDING. If so, return true.
	 * @return true iff playlist is loading or expanding. 
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		// EXPANDING counts as both loading and saving, so isLoading and isSaving are both true
		// during an expansion.
		return ((currentStatus == PlaylistStatus.LOADING) ||
				(currentStatus == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Check if the current status is SAVING or EXPANDING. If so, return true.
	 * @return true iff playlist is saving or expanding. 
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return ((currentStatus == PlaylistStatus.SAVING) ||
				(currentStatus == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Create an {@link Intent} to load a playlist regardless of its age.
	 * @param context				the context of the service
	 * @param filename				filename of the playlist to load
	 * @return the playlist load intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit component intent, so only this service receives it.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, 
				Audioplayer_1590081237_2292963a89_PlaylistManager.class);

		// Set the arguments.
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		
		// A maximum age of 0 loads the playlist whatever its age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}

	/**
	 * Broadcast that the store file was saved, and pass the filename.
	 * @param xFilename	the filename of the saved play list.
	 */
	private void broadcastSaved(String xFilename) {
		Intent ii = new Intent();
		ii.setAction(BROADCAST_PLAYLIST_SAVED);
		ii.addCategory(Intent.CATEGORY_DEFAULT);

		ii.putExtra(EXTRA_FILENAME, xFilename);
		
		localBroadcastManager.sendBroadcast(ii);
	}

	/**
	 * Broadcast that there was an error on the local broadcast service with 
	 * the current status and optional filename and/or playlist ID.
	 * @param filename	optional filename string
	 * @param playlistId	optional playlist ID string
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent ii = new Intent();
		ii.setAction(BROADCAST_ERROR);
		ii.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is read when the broadcast is built, so callers must call setStatus before
		// broadcastError.
		ii.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			ii.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			ii.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(ii);
	}
	
	/* Constructor and related methods: */
	
	/**
	 * Constructor
	 */
	public Audioplayer_1590081237_2292963a89_PlaylistManager() {
		// The name passed to super is used for the worker thread's name.
		super("Audioplayer_1590081237_2292963a89_PlaylistManager");
	}
	
	/**
	 * @return the ACTION_PREFIX
	 */
	public static String getActionPrefix() {
		// The trailing dot is required: action names are built by appending to it, and
		// STATUS_PREFERENCES_FILE strips this last character.
		return "com.welriRia.Audioplayer_1590081237_2292963a89.PlaylistManager.";
	}

}
