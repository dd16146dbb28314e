package com.telremex.betrandpetojagaperasaan;

final class Audioplayer_1580963384_30c30b955d$17 implements TrackTagsListener
{
    final Audioplayer_1580963384_30c30b955d _this;
    final AudioItem audioItem;
    
    Audioplayer_1580963384_30c30b955d$17(Audioplayer_1580963384_30c30b955d this$0, AudioItem audioItem)
    {
        _this = this$0;
        this.audioItem = audioItem;
    }

    /**
     * Fills the details dialog fields from the looked-up data; a null result still shows the
     * dialog with the title and path only.
     */
    @Override
    public final void onTrackTags(TrackTags data)
    {
        // Dismisses dialog 3 before dialog 2 is shown with the collected details.
        _this.removeDialog(3);
        
        Audioplayer_1580963384_30c30b955d.access$5300(_this);
        
        _this.detailsTitle = audioItem.title;
        
        if (data != null)
        {
            _this.detailsArtist = data.artist;
            _this.detailsAlbum = data.album;
            _this.detailsGenre = data.genre;
        }
        else
        {
            _this.detailsArtist = "";
            _this.detailsAlbum = "";
            _this.detailsGenre = "";
        }
        
        _this.detailsComment = "";
        _this.detailsPath = audioItem.path;

        Audioplayer_1580963384_30c30b955d.access$5100(_this);
        
        // Set before the dialog is shown, so the dialog sees the details as already requested.
        _this.detailsRequested = true;
        
        Audioplayer_1580963384_30c30b955d.access$5500(_this);
        
        _this.showDialog(2);
    }
}
