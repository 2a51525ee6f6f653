/*
 * Callback that copies track details into the player when they arrive. It closes dialog 3 and lets
 * the wake lock go. Path and title come from the item, and artist, album and genre come from the
 * TrackInfo. It then applies the fields, marks them ready and shows dialog 2.
 */
package com.welriRia;

/*---------------------------------------------------------------------------
 *                              onTrackInfo
 *--------------------------------------------------------------------------*/
final class AudioplayerTrackInfoCallback implements TrackInfoCallback
    {
    private final Audioplayer_1590081237_282a21f528 player;
    private final AudioItem item;
    
    AudioplayerTrackInfoCallback(Audioplayer_1590081237_282a21f528 player, AudioItem item)
        {
        this.player = player;
        this.item = item;
        }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
        {
        player.removeDialog(3);
        
        player.releaseTrackInfoWakeLock();
        
        player.filePath = item.path;
        
        // A null TrackInfo is treated like an empty one: the three fields become empty strings
        // rather than null, so applyTrackInfo always receives non-null values for them.
        if (trackInfo != null)
            {
            player.artist    = trackInfo.artist;
            player.album     = trackInfo.album;
            player.genre     = trackInfo.genre;
            }
        else
            {
            player.artist    = "";
            player.album     = "";
            player.genre     = "";
            }
        
        player.comment   = "";
        player.trackTitle = item.title;
        
        player.applyTrackInfo(); 
        
        player.trackInfoReady = true; // set this before removeTrackInfoDialog
        
        player.removeTrackInfoDialog();
        
        player.showDialog(2);
        }
    }
