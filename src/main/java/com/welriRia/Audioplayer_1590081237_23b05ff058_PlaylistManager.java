/*
 * IntentService that loads a saved playlist file, expands the loaded playlist from string-array
 * resources, and saves a playlist. It reports each outcome through local broadcasts whose actions
 * are getActionPrefix() plus a broadcast name. Intents are handled one at a time on the worker
 * thread in onHandleIntent. A CANCEL intent is also seen earlier, on the main thread, in
 * onStartCommand, where it sets state that the worker checks after loading or expanding. The
 * latest loaded or expanded playlist sits in a static field, so EXPAND and SAVE act on whatever an
 * earlier LOAD, EXPAND or setLoadedPlaylist left there. Every status change is written to shared
 * preferences, and other components read it through the static getStatus helpers.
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

/**---------------------------------------------------------------------------
 * A service that manages the loading/expansion and saving of playlists. It
 * runs in a worker thread, loading the playlist in the background so that 
 * processing in the main thread is not held up.
 * --------------------------------------------------------------------------
 */
public class Audioplayer_1590081237_23b05ff058_PlaylistManager extends IntentService
    {
    /**---------------------------------------------------------------------
     * Intent extras.
     * ---------------------------------------------------------------------
     */
    public  static final String FILENAME                    = "com.jdoe.PlaylistManager.extra.FILENAME";
    /**
     * Long extra read only by LOAD; createLoadIntent puts 0 here.
     */
    public  static final String MAX_AGE_MILLISECS           = "com.jdoe.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource extras are int ids of string arrays, read only by EXPAND and handed to
     * Resources.getStringArray; a missing extra gives 0.
     */
    public  static final String FILES_RES                   = "com.jdoe.PlaylistManager.extra.FILES_RES_ID";
    public  static final String TITLES_RES                  = "com.jdoe.PlaylistManager.extra.TITLES_RES_ID";
    public  static final String DESCRIPTIONS_RES            = "com.jdoe.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public  static final String TRACK_TYPES_RES             = "com.jdoe.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean extra for EXPAND. It is ignored only when FILENAME is the empty string. If FILENAME
     * is missing, the flag still leads to savePlaylist, which then reports ERROR_SAVING.
     */
    public  static final String SAVE_AFTER_EXPANDING        = "com.jdoe.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * String extra carrying Playlist.id on PLAYLIST_LOADED and PLAYLIST_EXPANDED, and on ERROR
     * when an id is known.
     */
    public  static final String PLAYLIST_ID					= "com.jdoe.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * String extra holding a PlaylistStatus name, set on PLAYLIST_NOT_LOADED and ERROR broadcasts.
     */
    public  static final String STATUS						= "com.jdoe.PlaylistManager.extra.STATUS";
    
    /**  Actions. */
    public  static final String LOAD                        = "com.jdoe.Audioplayer_1590081237_23b05ff058.PlaylistManager.action.LOAD";
    public  static final String EXPAND                      = "com.jdoe.Audioplayer_1590081237_23b05ff058.PlaylistManager.action.EXPAND";
    public  static final String SAVE                        = "com.jdoe.Audioplayer_1590081237_23b05ff058.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand rather than by the worker, so it takes effect while an earlier
     * intent is still being processed.
     */
    public  static final String CANCEL                      = "com.jdoe.Audioplayer_1590081237_23b05ff058.PlaylistManager.action.CANCEL";
    
    /**  Broadcast messages. */
    public  static final String PLAYLIST_LOADED				= "broadcast.PLAYLIST_LOADED";
    /**
     * These names are suffixes. Each is sent with getActionPrefix() in front, so receivers must
     * register for the full string.
     */
    public  static final String PLAYLIST_NOT_LOADED			= "broadcast.PLAYLIST_NOT_LOADED";
    public  static final String PLAYLIST_EXPANDED           = "broadcast.PLAYLIST_EXPANDED";
    public  static final String PLAYLIST_SAVED              = "broadcast.PLAYLIST_SAVED";
    /**
     * Sent for every failure or cancel; the STATUS extra tells which one.
     */
    public  static final String ERROR                       = "broadcast.ERROR";
    
    /**
     * Replaced by each load and by each save, so it refers to the most recent one. It is volatile
     * because onStartCommand and onDestroy read it on the main thread while the worker assigns it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives the service instance. LOAD sets it, EXPAND replaces it, and the
     * static accessors below read and write it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Mirrors the value last written to preferences by setStatus; broadcastError reads it to fill
     * the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** Flag to say that the cancel Intent has been received. */ 
    private volatile boolean cancelled;
    
    /** Broadcaster of local events. */
    private LocalBroadcastManager broadcastManager;
    
    /*---------------------------------------------------------------------------
     *                                  Constructor
     *--------------------------------------------------------------------------*/
    public Audioplayer_1590081237_23b05ff058_PlaylistManager()
        {
        // The name given here labels the worker thread.
        super(Audioplayer_1590081237_23b05ff058_PlaylistManager.class.getSimpleName());
        }
    
    /*---------------------------------------------------------------------------
     *                                      setLoadedPlaylist
     *--------------------------------------------------------------------------*/
    static void setLoadedPlaylist(Playlist playlist)
        {
        // Lets other code supply the playlist that a later EXPAND or SAVE works on.
        loadedPlaylist = playlist;
        }
    
    /*---------------------------------------------------------------------------
     *                                      getLoadedPlaylist
     *--------------------------------------------------------------------------*/
    static Playlist getLoadedPlaylist()
        {
        return loadedPlaylist;
        }

    /*---------------------------------------------------------------------------
     *                                          onCreate
     *--------------------------------------------------------------------------*/
    @Override
    public void onCreate()
        {
        super.onCreate();
        
        // Needs the service context, which is attached only after construction; every broadcast
        // method relies on this instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        }
    
	/*---------------------------------------------------------------------------
     *                                          onDestroy
     *--------------------------------------------------------------------------*/
    @Override
    public void onDestroy()
        {
        // Stop loading and expanding.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null))
            {
            // While status is SAVING, playlistLoader wraps the playlist being written, so it is
            // left running. Otherwise a pending or running load is cancelled by setting its state
            // directly.
            if (playlistLoader.isPending() || playlistLoader.isRunning())
                {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
            {
            // An expander is cancelled whatever the status.
            playlistExpander.cancel();
            }
        
        super.onDestroy();
        }
    
    /*---------------------------------------------------------------------------
     *                                      onStartCommand
     *--------------------------------------------------------------------------*/
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
        {
        if (intent != null)
            {
            if (CANCEL.equals(intent.getAction()))
                {
                // Runs on the main thread, while onHandleIntent may be mid-way through a load or
                // expansion on the worker. The volatile fields let the worker see the cancel at
                // its next check.
                cancelled = true;
                
                if (playlistLoader != null)
                    {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                    }
                
                if (playlistExpander != null)
                    {
                    playlistExpander.cancel();
                    }
                
                // Asks the service to stop, which leads to onDestroy.
                stopSelf();
                }
            }
        
        // The superclass call queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
        }
    
    /*---------------------------------------------------------------------------
     *                                  onHandleIntent
     *--------------------------------------------------------------------------*/
    @Override
    protected void onHandleIntent(Intent intent)
        {
        if (intent != null)
            {
            final String action = intent.getAction();
            
            // Status becomes LOADING first, so isLoadingOrExpanding reports true to other
            // components until an outcome status replaces it.
            if (LOAD.equals(action))
                {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(FILENAME);
                // Default maximum age is 24 hours.
                final long maxAgeInMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
                
                // Null and empty names fail at once with ERROR_LOADING. For a null name, the ERROR
                // broadcast has no FILENAME extra, since broadcastError leaves out null values.
                if ((filename == null) || ("".equals(filename)))
                    {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    
                    broadcastError(filename, null);
                    }
                else
                    {
                    // Blocks the worker thread, so queued intents wait. On return, status is
                    // STALE, FRESH, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader was
                    // cancelled.
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    
                    // Bail out if cancelled.
                    if (cancelled || 
                       ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
                       ((playlistExpander != null) && (playlistExpander.isCancelled())))
                        {
                        // Set just before the broadcast, so its STATUS extra reads
                        // CANCELLED_LOADING whatever loadPlaylist left in status.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        
                        broadcastError(filename, null);
                        }
                    else if (playlist != null)
                        {
                        if (playlist != null)
                            {
                            final Intent intentMsg = new Intent();
                            
                            // By now status is FRESH and AudioService has been given the playlist,
                            // both inside loadPlaylist.
                            intentMsg.setAction(getActionPrefix() + PLAYLIST_LOADED);
                            intentMsg.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Keep a reference to the loaded playlist.
                            loadedPlaylist = playlist;
                            
                            intentMsg.putExtra(FILENAME, filename);
                            intentMsg.putExtra(PLAYLIST_ID, playlist.id);
                            
                            broadcastManager.sendBroadcast(intentMsg);
                            }
                        }
                    else
                        {
                        final Intent intentMsg = new Intent();
                        
                        // Reached when no playlist came back and nothing was cancelled. STATUS
                        // tells why, such as STALE when the saved file was older than the maximum
                        // age.
                        intentMsg.setAction(getActionPrefix() + PLAYLIST_NOT_LOADED);
                        intentMsg.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        intentMsg.putExtra(STATUS, status.name());
                        intentMsg.putExtra(FILENAME, filename);
                        
                        broadcastManager.sendBroadcast(intentMsg);
                        }
                    }
                }
            else if (EXPAND.equals(action))
                {
                // EXPAND needs loadedPlaylist from an earlier LOAD or setLoadedPlaylist. Without
                // one it fails with ERROR_EXPANDING and an ERROR broadcast whose only extra is
                // STATUS.
                setStatus(PlaylistStatus.EXPANDING);
                
                final Playlist playlist = loadedPlaylist;
                
                if (playlist == null)
                    {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    broadcastError(null, null);
                    }
                else
                    {
                    final String playlistId         = playlist.id;
                    final int filesResId            = intent.getIntExtra(FILES_RES, 0);
                    final int titlesResId           = intent.getIntExtra(TITLES_RES, 0);
                    final int descriptionsResId     = intent.getIntExtra(DESCRIPTIONS_RES, 0);
                    final int trackTypesResId       = intent.getIntExtra(TRACK_TYPES_RES, 0);
                    final String filename           = intent.getStringExtra(FILENAME);
                    // Example: FILENAME "a.xml" with the flag true saves after expanding, and
                    // FILENAME "" never saves. A missing FILENAME with the flag true still reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    final boolean save = (!("".equals(filename)) && (intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false)));
                    
                    Playlist expandedPlaylist = null;
                    
                    // Bail out if cancelled.
                    if (cancelled)
                        {
                        // A CANCEL that arrived before this point skips the expansion entirely;
                        // the ERROR broadcast carries the playlist id.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        broadcastError(null, playlistId);
                        return;
                        }
                    else if (playlist != null)
                        {
                        final Resources rsrc = getResources();
                        
                        if (rsrc != null)
                            {
                            // Stored in the field before expanding, so onStartCommand and
                            // onDestroy can cancel it while expand runs on this thread.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            
                            if (playlistExpander != null)
                                {
                                final String[] filesArray         = rsrc.getStringArray(filesResId);
                                final String[] titlesArray        = rsrc.getStringArray(titlesResId);
                                final String[] descriptionsArray  = rsrc.getStringArray(descriptionsResId);
                                final String[] trackTypesArray    = rsrc.getStringArray(trackTypesResId);
                                
                                final Playlist.PlaylistExpander expander = playlistExpander;
                                
                                // Only id and name go through the constructor. Author, category,
                                // description and artwork are copied from the loaded playlist onto
                                // the expander before expand runs.
                                expander.author      = playlist.author;
                                expander.category    = playlist.category;
                                expander.description = playlist.description;
                                expander.artwork     = playlist.artwork;
                                
                                expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).toPlaylist();
                                }
                            }
                        }
                    
                    // Bail out if cancelled.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled()))
                        {
                        // Checked after expand returns, since a cancel from the main thread shows
                        // up on the expander. A cancelled run reports CANCELLED_EXPANDING even if
                        // expand produced a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        broadcastError(null, playlistId);
                        }
                    else if (expandedPlaylist != null)
                        {
                        // Order: status becomes EXPANDED, AudioService is told, loadedPlaylist is
                        // replaced and PLAYLIST_EXPANDED goes out. Then the optional save runs,
                        // moving status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        
                        // Send broadcast.
                        if (expandedPlaylist != null)
                            {
                            final Intent intentMsg = new Intent();
                            
                            intentMsg.setAction(getActionPrefix() + PLAYLIST_EXPANDED);
                            intentMsg.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Keep a reference to the expanded playlist.
                            loadedPlaylist = expandedPlaylist;
                            
                            intentMsg.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                            
                            broadcastManager.sendBroadcast(intentMsg);
                            }
                        
                        // Save playlist if so requested.
                        if (save)
                            {
                            savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    else
                        {
                        // Reached when getResources gave null or the expansion produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        
                        broadcastError(null, playlistId);
                        }
                    }
                }
            else if (SAVE.equals(action)) 
                {
                // SAVE writes whatever loadedPlaylist holds. savePlaylist reports ERROR_SAVING if
                // there is no playlist or no file name.
                setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME));
                }
            else if (CANCEL.equals(action))
                {
                // Handled in onStartCommand.
                }
            }
        }
    
    /*------------------------------------------------------------------------------------
     *                                      loadPlaylist
     *-----------------------------------------------------------------------------------*/
    private Playlist loadPlaylist(String playlistFilename, long maxAgeInMilliSecs)
        {
        Playlist playlist = null;
        // Kept in the field, not a local, so a CANCEL or onDestroy on the main thread can mark it
        // cancelled while load blocks.
        playlistLoader = new Playlist.PlaylistLoader();
        
        if (playlistLoader != null)
		    {
		    try
		        {
		        // A saved playlist older than the maximum age is stale; a maximum
		        // age of zero or less accepts a playlist of any age.
		        final long now = System.currentTimeMillis();
		        
		        // load blocks this thread; the cancel and failure checks below read the state it
		        // leaves behind.
		        playlistLoader.load(this, playlistFilename);
		        
		        if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
		            {
		            final long age = now - playlistLoader.savedTimeMillis; // Age in ms from saved time to now.
		            
		            // Example: a file saved 30 hours ago, checked with 86400000 ms, has age
		            // 108000000, which is over the limit, so status is STALE and null is returned.
		            // A negative age means the saved time is ahead of now, and it also counts as
		            // stale.
		            if ((maxAgeInMilliSecs > 0) && ((age < 0) || (age > maxAgeInMilliSecs)))
		                {
		                setStatus(PlaylistStatus.STALE);
		                }
		            else // Not too old to use.
		                {
		                // Get the Playlist object.
		                playlist = playlistLoader.toPlaylist(this);
		                setStatus(PlaylistStatus.FRESH);
		                
		                // AudioService hears of the playlist here, before onHandleIntent
		                // broadcasts PLAYLIST_LOADED.
		                AudioService.onPlaylistLoaded(playlist);
		                }
		            }
		        else if (playlistLoader.isFailed())
		            {
		            // A failure that didn't throw; a cancel is reported by the caller.
		            setStatus(PlaylistStatus.ERROR_LOADING);
		            }
		        }
		    catch (FileNotFoundException fnfx)
		        {
		        // FileNotFoundException is an IOException, so it must be caught first to give
		        // NOT_FOUND rather than ERROR_LOADING.
		        setStatus(PlaylistStatus.NOT_FOUND);
		        }
		    catch (IOException iox)
		        {
		        iox.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_LOADING);
		        }
		    }
        
        // Null unless a fresh playlist was built. The caller tells a cancel from other outcomes by
        // checking the loader, the expander and the cancelled flag.
        return playlist;
        }
    
    /*-----------------------------------------------------------------------------------------------
     *                                      savePlaylist
     *---------------------------------------------------------------------------------------------*/
    private void savePlaylist(Playlist playlist, String playlistFilename)
        {
        // A missing playlist, or a missing or empty name, fails without touching the loader field.
        if ((playlist == null) || (playlistFilename == null) || ("".equals(playlistFilename)))
            {
            setStatus(PlaylistStatus.ERROR_SAVING);
            
            broadcastError(playlistFilename, null);
            }
        else
            {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader with a saver means onDestroy leaves it alone while status
            // is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            
            if (playlistLoader != null)
                {
                try
                    {
                    playlistLoader.save(this, playlistFilename);
                    // SAVED is set only when save returns without throwing, and it is written
                    // before the broadcast goes out.
                    setStatus(PlaylistStatus.SAVED);
                    
                    broadcastSaved(playlistFilename);
                    }
                catch (IOException iox)
                    {
                    iox.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    
                    broadcastError(playlistFilename, null);
                    }
                }
            }
        }
    
    /*---------------------------------------------------------------------------
     *                              setStatus
     *--------------------------------------------------------------------------*/
    private void setStatus(PlaylistStatus newStatus)
        {
        // The field and the preference are set together. The field feeds the STATUS extra of
        // broadcasts, and the preference feeds the static status helpers used by other components.
        status = newStatus;
        
        putStatusPreference("STATUS", newStatus);
        }
    
    /*---------------------------------------------------------------------------
     *                                  putStatusPreference
     *--------------------------------------------------------------------------*/
    private void putStatusPreference(String key, PlaylistStatus val)
        {
        // getStatus uses the same preference file name and the key "STATUS", so the two must stay
        // in step.
        final SharedPreferences settings = getSharedPreferences("com.jdoe.Audioplayer_1590081237_23b05ff058.PlaylistManager",
                                                          Context.MODE_PRIVATE);
        
        if (settings != null)
            {
            // Try to write it.
            final SharedPreferences.Editor prefsEditor = settings.edit();
            
            if (prefsEditor != null)
                {
                prefsEditor.putString(key, val.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before the next step runs.
                prefsEditor.commit();
                }
            }
        }
    
    /*---------------------------------------------------------------------------
     *                              getStatus
     *--------------------------------------------------------------------------*/
    static PlaylistStatus getStatus(ContextWrapper ppm)
        {
        // UNKNOWN when no status was ever saved or no preferences came back; otherwise valueOf
        // turns the stored name back into the enum.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences settings = ppm.getSharedPreferences("com.jdoe.Audioplayer_1590081237_23b05ff058.PlaylistManager",
                                                                    Context.MODE_PRIVATE);
        
        // Get the last status from preferences.
        if (settings != null)
            {
            if (settings.contains("STATUS"))
                {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
                }
            }
        
        return status;
        }
    
    /*------------------------------------------------------------------------------------------
     *                              isExpanding
     *-----------------------------------------------------------------------------------------*/
    static boolean isExpanding(ContextWrapper ppm)
        {
        // Reads the saved status, not the field, so any context can ask, whether or not the
        // service is running.
        return (getStatus(ppm) == PlaylistStatus.EXPANDING);
        }
    
    /*------------------------------------------------------------------------------------------
     *                              isLoadingOrExpanding
     *-----------------------------------------------------------------------------------------*/
    static boolean isLoadingOrExpanding(ContextWrapper ppm)
        {
        final PlaylistStatus status = getStatus(ppm);
        
        // True for either of the two busy states that come before a broadcast result.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
        }
    
    /*------------------------------------------------------------------------------------------
     *                              isSavingOrExpanding
     *-----------------------------------------------------------------------------------------*/
    static boolean isSavingOrExpanding(ContextWrapper ppm)
        {
        final PlaylistStatus status = getStatus(ppm);
        
        // Covers SAVING, which can also be entered from an EXPAND with the save flag.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
        }
    
    /*---------------------------------------------------------------------------
     *                              createLoadIntent
     *--------------------------------------------------------------------------*/
    static Intent createLoadIntent(Context context, String filename)
        {
        // Builds an explicit LOAD intent for this service, meant to be passed to startService.
        final Intent intent = new Intent(LOAD, null, context, Audioplayer_1590081237_23b05ff058_PlaylistManager.class);
        
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);  // Don't care how old the saved playlist is.
        return intent;
        }
    
    /*------------------------------------------------------------------------------------
     *                                  broadcastSaved
     *-----------------------------------------------------------------------------------*/
    private void broadcastSaved(String filename)
        {
        final Intent intentMsg = new Intent();
        
        // A PLAYLIST_SAVED receiver gets only FILENAME, with no playlist id.
        intentMsg.setAction(getActionPrefix() + PLAYLIST_SAVED);
        intentMsg.addCategory(Intent.CATEGORY_DEFAULT);
        intentMsg.putExtra(FILENAME, filename);
        
        broadcastManager.sendBroadcast(intentMsg);
        }
    
    /*------------------------------------------------------------------------------------
     *                                  broadcastError
     *-----------------------------------------------------------------------------------*/
    private void broadcastError(String filename, String playlistId)
        {
        final Intent intentMsg = new Intent();
        
        intentMsg.setAction(getActionPrefix() + ERROR);
        intentMsg.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS comes from the field, so callers set the failure status before calling this.
        intentMsg.putExtra(STATUS, status.name());
            
        // Null values are left out, so receivers should check hasExtra before relying on FILENAME
        // or PLAYLIST_ID.
        if (filename != null)
            {
            intentMsg.putExtra(FILENAME, filename);
            }
        
        if (playlistId != null)
            {
            intentMsg.putExtra(PLAYLIST_ID, playlistId);
            }
        
        broadcastManager.sendBroadcast(intentMsg);
        }

    /*------------------------------------------------------------------------------------------
     *                              getActionPrefix
     *-----------------------------------------------------------------------------------------*/
    public static String getActionPrefix()
        {
        // Receivers use the same prefix to build the full actions; it ends with a dot, so a suffix
        // such as broadcast.ERROR joins onto it directly.
        return "com.jdoe.Audioplayer_1590081237_23b05ff058.PlaylistManager.";
        }
    }
