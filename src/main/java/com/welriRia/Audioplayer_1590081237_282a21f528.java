/*
 * Same flow as AudioplayerActivity, reusing its static helpers for dialog 3, the wake lock, its
 * release and dialog creation. handleLoadResult keeps the lock and starts the tag read with
 * callbacks that each hold this activity and answer on the main thread. The text shows trackTitle,
 * artist, album, genre, comment and filePath through this activity's own string resource.
 */
package com.welriRia;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.PowerManager;

/*----------------------------------------------------------------------------------
* A version of the player's activity with its own callbacks (AudioplayerLoadListener,
* AudioplayerTrackInfoCallback, AudioplayerResetTask, AudioplayerToastTask): it loads the
* track of its data and shows its track info in dialog 2, as AudioplayerActivity does.
*---------------------------------------------------------------------------------*/
public class Audioplayer_1590081237_282a21f528 extends Activity
    {
    /**
     * Package-private like the track fields below, so the listener and callbacks in this package
     * can write them; nothing in this class does.
     */
    String failedFileName;
    
    String filePath;
    String artist;
    String album;
    String genre;
    String comment;
    String trackTitle;
    /**
     * Until true, createTrackInfoDialog returns null for dialog 2, so showDialog(2) shows nothing.
     */
    boolean trackInfoReady;
    
    private String trackText;
    private PowerManager.WakeLock wakeLock;
    
    /*------------------------------------------------------------------------------
    *                          onCreate
    *-----------------------------------------------------------------------------*/
    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        AudioLoader.loadData(this, item -> new AudioplayerLoadListener(this, item));
        }
    
    /*------------------------------------------------------------------------------
    *                          handleLoadResult
    *-----------------------------------------------------------------------------*/
    void handleLoadResult(AudioItem item, LoadResult entry)
        {
        // Kept in wakeLock, so the callbacks can let it go through releaseTrackInfoWakeLock.
        wakeLock = AudioplayerActivity.showTrackInfoProgress(this);
        AudioLoader.readTrackInfo(item, entry, new AudioplayerTrackInfoCallback(this, item),
            new AudioplayerResetTask(this, item), new AudioplayerToastTask(this));
        }
    
    void releaseTrackInfoWakeLock()
        {
        AudioplayerActivity.releaseWakeLock(wakeLock);
        }
    
    void removeTrackInfoDialog()
        {
        // Drops the managed dialog 2, so the next showDialog rebuilds it with the current
        // trackText.
        removeDialog(2);
        }
    
    void applyTrackInfo()
        {
        // These six arguments, in this order, must match the format string.
        trackText = getString(R.string.audioplayer_282a21f528_track_info, trackTitle, artist,
            album, genre, comment, filePath);
        }
    
    @Override
    protected Dialog onCreateDialog(int id)
        {
        return AudioplayerActivity.createTrackInfoDialog(this, id, trackInfoReady, trackText);
        }
    }
