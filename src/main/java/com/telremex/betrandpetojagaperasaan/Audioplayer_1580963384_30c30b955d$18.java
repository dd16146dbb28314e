package com.telremex.betrandpetojagaperasaan;

final class Audioplayer_1580963384_30c30b955d$18 implements Runnable
{
    final Audioplayer_1580963384_30c30b955d _this;
    final AudioItem audioItem;
    
    Audioplayer_1580963384_30c30b955d$18(Audioplayer_1580963384_30c30b955d this$0, AudioItem audioItem)
    {
        _this = this$0;
        this.audioItem = audioItem;
    }

    /**
     * Fallback that shows the details dialog with only the title and path, leaving the other
     * fields empty.
     */
    @Override
    public final void run()
    {
        _this.removeDialog(3);
        
        Audioplayer_1580963384_30c30b955d.access$5300(_this);
        
        Audioplayer_1580963384_30c30b955d.access$5500(_this);
        
        _this.detailsTitle = audioItem.title;
        
        _this.detailsArtist = "";
        _this.detailsAlbum = "";
        _this.detailsGenre = "";
        _this.detailsComment = "";
        _this.detailsPath = audioItem.path;
        
        Audioplayer_1580963384_30c30b955d.access$5100(_this);
        _this.detailsRequested = true;
        _this.showDialog(2);
    }
}
