/*
 * Runs on the UI thread for a tagged track. It dismisses the progress dialog and fills the details
 * fields from the tags, using empty strings when the tags are null. It then builds dialog 2's
 * title and text and shows the dialog.
 */
package com.telremex.betrandpetojagaperasaan;

final class Audioplayer_1580963384_30c30b955d_TrackTagsListener implements TrackTagsListener
{
    final Audioplayer_1580963384_30c30b955d player;
    final AudioItem audioItem;
    
    Audioplayer_1580963384_30c30b955d_TrackTagsListener(Audioplayer_1580963384_30c30b955d player, AudioItem audioItem)
    {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackTags(TrackTags data)
    {
        player.removeDialog(3);
        
        Audioplayer_1580963384_30c30b955d.clearTrackInfoMessage(player);
        
        player.detailsTitle = audioItem.title;
        
        if (data != null)
        {
            player.detailsArtist = data.artist;
            player.detailsAlbum = data.album;
            player.detailsGenre = data.genre;
        }
        else
        {
            player.detailsArtist = "";
            player.detailsAlbum = "";
            player.detailsGenre = "";
        }
        
        // The comment is always empty here, so composeTrackInfo skips that line.
        player.detailsComment = "";
        player.detailsPath = audioItem.path;

        // Must follow the field assignments above, because it copies those fields into dialog 2's
        // title and text.
        Audioplayer_1580963384_30c30b955d.fillTrackInfoDialog(player);
        
        player.detailsRequested = true;
        
        // Dropping the cached dialog 2 before showDialog makes onCreateDialog build it again from
        // the text just set; otherwise the earlier track's dialog would reappear.
        Audioplayer_1580963384_30c30b955d.removeTrackInfoDialog(player);
        
        player.showDialog(2);
    }
}
