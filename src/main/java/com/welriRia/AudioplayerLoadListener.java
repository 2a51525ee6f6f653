package com.welriRia;

/*----------------------------------------------------------------------------------
* LoadListener for an audio item of the player.
*---------------------------------------------------------------------------------*/
final class AudioplayerLoadListener implements AudioLoader.LoadListener
    {
    private final Audioplayer_1590081237_282a21f528 player;
    private final AudioItem item;
    
    /**
     * Binds one item to the listener, so the player knows which item a result belongs to.
     */
    AudioplayerLoadListener(Audioplayer_1590081237_282a21f528 player, AudioItem item)
        {
        this.player = player;
        this.item = item;
        }
    
    /*------------------------------------------------------------------------------
    *                          onLoaded
    *-----------------------------------------------------------------------------*/
    @Override
    public final void onLoaded(final LoadResult entry)
        {
        player.handleLoadResult(item, entry);
        }
    
    /*------------------------------------------------------------------------------
     *                          onStatus
     *-----------------------------------------------------------------------------*/
    @Override
    public final void onStatus(String filePath, int error)
        {
        // Only error codes -3 and -1 are remembered.
        if (error == -3 || error == -1)
            {
            // The path is stored, not the code. Any other code leaves failedFileName with its
            // previous value.
            player.failedFileName = filePath;
            }
        }
    }
