/*
 * Runnable that fills the player's track fields from an audio item alone. It clears artist, album,
 * genre and comment, applies the fields, and shows dialog 2 after trackInfoReady is set.
 */
package com.welriRia;

/*---------------------------------------------------------------------------
 *                                  run
 *--------------------------------------------------------------------------*/
final class AudioplayerResetTask implements Runnable
    {
    private final Audioplayer_1590081237_282a21f528 player;
    private final AudioItem item;
    
    AudioplayerResetTask(Audioplayer_1590081237_282a21f528 player, AudioItem item)
        {
        this.player = player;
        this.item = item;
        }
    
    @Override
    public final void run()
        {
        // Same end state as a null TrackInfo, except that removeTrackInfoDialog runs here before
        // trackInfoReady becomes true.
        player.removeDialog(3);
        
        player.releaseTrackInfoWakeLock();
        player.removeTrackInfoDialog();
        
        // Path and title come from the item. The other four text fields are set to empty strings,
        // so no value from an earlier track is kept.
        player.filePath = item.path;
        player.artist   = "";
        player.album    = "";
        player.genre    = "";
        player.comment  = "";
        player.trackTitle = item.title;
        
        player.applyTrackInfo();
        
        player.trackInfoReady = true;
        
        player.showDialog(2);
        }
    }
