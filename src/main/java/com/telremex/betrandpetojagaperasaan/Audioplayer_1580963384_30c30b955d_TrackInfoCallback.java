package com.telremex.betrandpetojagaperasaan;

/**
 * Track info listener that forwards the result for audioItem to its player screen.
 */
final class Audioplayer_1580963384_30c30b955d_TrackInfoCallback implements TrackInfoFetcher.Callback
{
    final Audioplayer_1580963384_30c30b955d player;
    final AudioItem audioItem;
    
    Audioplayer_1580963384_30c30b955d_TrackInfoCallback(Audioplayer_1580963384_30c30b955d player, AudioItem audioItem)
    {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo data)
    {
        // Runs on the fetcher's thread; handleTrackInfo posts the UI work.
        Audioplayer_1580963384_30c30b955d.handleTrackInfo(player, audioItem, data);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Remember the value only for result codes -3 and -1
        if (code == -3 || code == -1)
        {
            // clearTrackInfoMessage resets trackInfoMessage, not this field.
            player.detailsMessage = message;
        }
    }
}
