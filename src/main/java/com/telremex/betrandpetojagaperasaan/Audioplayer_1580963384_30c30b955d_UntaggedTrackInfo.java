/*
 * Runs on the UI thread for a track without a tag. It dismisses the progress dialog and shows
 * dialog 2 with only the track's title and path, all other fields left empty.
 */
package com.telremex.betrandpetojagaperasaan;

final class Audioplayer_1580963384_30c30b955d_UntaggedTrackInfo implements Runnable
{
    final Audioplayer_1580963384_30c30b955d player;
    final AudioItem audioItem;
    
    Audioplayer_1580963384_30c30b955d_UntaggedTrackInfo(Audioplayer_1580963384_30c30b955d player, AudioItem audioItem)
    {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        
        Audioplayer_1580963384_30c30b955d.clearTrackInfoMessage(player);
        
        // Removing dialog 2 before showDialog is what matters, so it is rebuilt with this track's
        // text; filling the fields afterwards is fine.
        Audioplayer_1580963384_30c30b955d.removeTrackInfoDialog(player);
        
        player.detailsTitle = audioItem.title;
        
        player.detailsArtist = "";
        player.detailsAlbum = "";
        player.detailsGenre = "";
        player.detailsComment = "";
        player.detailsPath = audioItem.path;
        
        Audioplayer_1580963384_30c30b955d.fillTrackInfoDialog(player);
        player.detailsRequested = true;
        player.showDialog(2);
    }
}
