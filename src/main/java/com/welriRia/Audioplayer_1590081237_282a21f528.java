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
    String lastError;
    
    String filePath;
    String artist;
    String album;
    String genre;
    String comment;
    String extra;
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
        wakeLock = AudioplayerActivity.showTrackInfoProgress(this);
        AudioLoader.readTrackInfo(item, entry, new AudioplayerTrackInfoCallback(this, item),
            new AudioplayerResetTask(this, item), new AudioplayerToastTask(this));
        }
    
    void resetTrackInfo()
        {
        AudioplayerActivity.releaseWakeLock(wakeLock);
        }
    
    void clearTrackDetails()
        {
        removeDialog(2);
        }
    
    void refreshTrackView()
        {
        trackText = getString(R.string.audioplayer_282a21f528_track_info, extra, artist, album,
            genre, comment, filePath);
        }
    
    @Override
    protected Dialog onCreateDialog(int id)
        {
        return AudioplayerActivity.createTrackInfoDialog(this, id, trackInfoReady, trackText);
        }
    }
