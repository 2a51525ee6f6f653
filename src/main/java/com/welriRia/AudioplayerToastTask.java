package com.welriRia;

import android.widget.Toast;

/*---------------------------------------------------------------------------
 *                                  run
 *--------------------------------------------------------------------------*/
final class AudioplayerToastTask implements Runnable
    {
    private final Audioplayer_1590081237_282a21f528 player;
    
    AudioplayerToastTask(Audioplayer_1590081237_282a21f528 player)
        {
        this.player = player;
        }
    
    @Override
    public final void run()
        {
        // Lets the wake lock go, closes dialog 3 and reports the failure with a long toast. No
        // track fields are changed.
        player.releaseTrackInfoWakeLock();
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
