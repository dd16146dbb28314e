/*
 * The failure runnable for the path-showing player, posted to the UI thread when the fetch returns
 * no info. It dismisses progress dialog 3 and shows a long toast, just as the base player's
 * failure runnable does.
 */
package com.telremex.betrandpetojagaperasaan;

import android.widget.Toast;

final class Audioplayer_1580963384_30c30b955d_TrackInfoFailure implements Runnable
{
    final Audioplayer_1580963384_30c30b955d player;
    
    Audioplayer_1580963384_30c30b955d_TrackInfoFailure(Audioplayer_1580963384_30c30b955d player) { this.player = player; }
    
    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
