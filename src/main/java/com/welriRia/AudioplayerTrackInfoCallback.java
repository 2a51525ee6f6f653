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
        // The fields are reset and then filled again. artist, album and genre fall back to empty
        // strings when no track info arrived, so this path never leaves them null.
        player.removeDialog(3);
        
        player.resetTrackInfo();
        
        player.filePath = item.path;
        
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
        player.extra = item.title;
        
        player.refreshTrackView(); 
        
        player.trackInfoReady = true; // set this before clearTrackDetails
        
        player.clearTrackDetails();
        
        player.showDialog(2);
        }
    }
