package com.telremex.betrandpetojagaperasaan;

/**
 * Track info listener that forwards the result for audioItem to the outer activity.
 */
final class Audioplayer_1580963384_30c30b955d$16 implements TrackInfoFetcher.Callback
{
    final Audioplayer_1580963384_30c30b955d _this;
    final AudioItem audioItem;
    
    Audioplayer_1580963384_30c30b955d$16(Audioplayer_1580963384_30c30b955d this$0, AudioItem audioItem)
    {
        _this = this$0;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo data)
    {
        Audioplayer_1580963384_30c30b955d.access$3300(_this, audioItem, data);
    }

    @Override
    public final void onStatus(String albumArt, int tag)
    {
        // Remember the value only for result codes -3 and -1
        if (tag == -3 || tag == -1)
        {
            _this.albumArt = albumArt;
        }
    }
}
