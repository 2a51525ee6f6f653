/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and announces each outcome through in-process local broadcasts. A loaded or expanded playlist is
 * kept in a static field that other classes read through getCurrentPlaylist, and AudioService is
 * told about it as well. Each status change is written to shared preferences, so components
 * without a reference to the service can ask what it is doing through the static status helpers. A
 * cancel request is handled on the main thread in onStartCommand by setting flags that the worker
 * checks between its steps.
 */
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
 * A background Service to load and expand playlists as needed
 */
public class AudioplayerPlaylistManager extends IntentService {
	
	private static final String PACKAGE_PREFIX = "com.welriRia.";
	
	private static final String ACTION_PREFIX = "com.welriRia.Audioplayer_1590081237_282a21f528.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Handled in onStartCommand rather than onHandleIntent, so it takes effect while another
	 * request is still running.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILENAME = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Sent on loaded and expanded broadcasts, and on error broadcasts when a source playlist
	 * exists.
	 */
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	
	/** SAVE_AFTER_EXPANDING is a boolean indicating whether to save the playlist 
    after expanding.  If true, filename should also be specified.
	 */	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** If MAX_AGE_MILLISECS is <= 0 then load no matter how old it is	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
	 * them.
	 */
	public static final String BCAST_PREFIX = "com.welriRia.Audioplayer_1590081237_282a21f528.PlaylistManager.broadcast.";
	
	public static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
	
	public static final String BCAST_ERROR = BCAST_PREFIX + "ERROR";
	
	/**
	 * Holds the PlaylistStatus name; the not-loaded and error broadcasts carry it so receivers can
	 * tell failure kinds apart.
	 */
	public static final String EXTRA_STATUS = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
	
	/**
	 * Preferences file holding the last status under PREF_STATUS.
	 */
	protected static final String PREFS_MANAGER = "com.welriRia.Audioplayer_1590081237_282a21f528.PlaylistManager";
	
	protected static final String PREF_STATUS = "STATUS";

	/**
	 * Obtained in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because the worker thread assigns these fields and the main thread reads them in
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set on the main thread by a cancel request; the load and expand branches check it after
	 * their first step.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Returns the prefix for ACTION_LOAD, ACTION_EXPAND etc.
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/** The status of the current operation */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Process-wide, not per service instance: replaced after a successful load or expand and read
	 * by the save branch.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public AudioplayerPlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1590081237_282a21f528_PlaylistManager");
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {

		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);

	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader created by savePlaylist is left alone while saving, so destroying the service
		// does not cancel a save in progress; the expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may be busy inside onHandleIntent, so
		// cancellation reaches the loader and expander at once.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by super; when onHandleIntent gets it, no branch
		// matches and it is ignored.
		return super.onStartCommand(intent, flags, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// signal that we are loading
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Don't load old files by default, i.e., > maxAgeMillis
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				// The default of 86,400,000 ms is 24 hours; createLoadIntent sends 0 instead,
				// which skips the age check.
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load returns because the main thread may have cancelled
					// the loader while it ran.
					if (cancelled || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						return;
					}
				} else { // no filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				// A null result here means the file was stale, missing or failed to read, and the
				// status set by loadPlaylist says which.
				if (playlist != null) {
					// Broadcast loaded intent
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getCurrentPlaylist
                        // already see the new playlist.
                        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// Broadcast "not loaded" intent
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the current playlist; with none, the request ends
				// as ERROR_EXPANDING.
				final Playlist currentPlaylist = AudioplayerPlaylistManager.getCurrentPlaylist();
				String oldPlaylistId = null;
				if (currentPlaylist != null) {
					oldPlaylistId = currentPlaylist.id;
					// Absent extras default to 0; each id must name a string-array resource, since
					// getStringArray throws Resources.NotFoundException for an unknown id.
					final int filesArrayRid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); // no id = 0
					final int titlesArrayRid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); // no id = 0
					final int descriptionsArrayRid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); // no id = 0
					final int trackTypesArrayRid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); // no id = 0
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist rejects it and reports
					// ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources r = getResources();
						if (r != null) {
							// The expanded list keeps the id and name of the current playlist, and
							// the lines below copy its other metadata.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								files = r.getStringArray(filesArrayRid);
								titles = r.getStringArray(titlesArrayRid);
								descriptions = r.getStringArray(descriptionsArrayRid);
								trackTypes = r.getStringArray(trackTypesArrayRid);
								expander.description = currentPlaylist.description;
								expander.category = currentPlaylist.category;
								expander.artwork = currentPlaylist.artwork;
								expander.source = currentPlaylist.source;
								playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}
					// Checked after expanding, so a cancel that arrives during expansion wins over
					// any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, oldPlaylistId);
						return;
					} else if (playlist != null) { // succeeded in expanding list
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the new playlist before the broadcast goes out and
						// before the current playlist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// Broadcast "expanded" intent
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs on the same worker thread after the expanded broadcast, so
						// receivers get EXPANDED before SAVED or ERROR.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					} else { // failed to expand list
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No source (i.e., old) playlist
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist reports ERROR_SAVING and sends an error
                // broadcast.
                final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh enough, and sets the status for
	 * every outcome except cancellation, which leaves LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the file's age is measured from the time of the
				// request.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					playlist = null;
					// A cancel is reported by the caller; a failure that didn't throw is an error.
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else { // finished loading
					// Saved 2 hours ago gives 7,200,000 ms, within the default 86,400,000, so
					// FRESH; 30 hours gives 108,000,000, so STALE. A saved time in the future
					// gives a negative age, which is STALE unless maxAgeMillis is 0 or less.
					final long ageOfFileMillis = now - loader.savedTimeMillis;
					if (maxAgeMillis <= 0 || 
							(ageOfFileMillis >= 0 && ageOfFileMillis <= maxAgeMillis) ) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
					} else { // file is stale
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Success sets SAVED and sends the saved broadcast; a null playlist, a null or empty
		// filename, or an IOException ends in ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) { 
				return;
			}
			try {
				loader.save(this, filename);
				// report playlist_saved with filename etc.
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	private void setStatus(PlaylistStatus s) {
		// The error and not-loaded broadcasts read this field, so callers set the status before
		// sending them.
		status = s;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String keyName, PlaylistStatus s) {
		final SharedPreferences settings = getSharedPreferences(PREFS_MANAGER, MODE_PRIVATE); 
		if (settings != null) {
			final SharedPreferences.Editor prefs = settings.edit();
			if (prefs != null) {
				prefs.putString(keyName, s.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				prefs.commit();
			}
		}
	}

	/**
	 * Reads the stored status and falls back to UNKNOWN if none was written; a stored name that
	 * matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings = c.getSharedPreferences(PREFS_MANAGER,	MODE_PRIVATE); 

		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf((settings.getString(PREF_STATUS, 
					PlaylistStatus.UNKNOWN.name())));
		}

		return status;

	}
	
	static boolean isExpanding(ContextWrapper c) {
		// Like the two helpers below, this reads the stored status rather than the instance field,
		// so it works without a reference to the service.
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context c, String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, 
				null, 
				c, 
				AudioplayerPlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// load no matter how old
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	private void sendSavedBroadcast(String filename) {
		// Broadcast "saved" intent
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must allow for either
	 * being missing.
	 */
	private void sendErrorBroadcast(String filename, String currentPlaylistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (currentPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

}
