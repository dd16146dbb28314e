/*
 * Routes the result of a track-info fetch back to the player. A delivered TrackInfo goes, with the
 * stored item, to AudioPlayer.handleTrackInfo.
 */
package com.telremex.betrandpetojagaperasaan;

final class AudioPlayerTrackInfoCallback implements TrackInfoFetcher.Callback {
	final AudioPlayer player;
	final AudioItem item;
	
	AudioPlayerTrackInfoCallback(AudioPlayer audioPlayer, AudioItem audioItem) {
		this.player = audioPlayer;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		AudioPlayer.handleTrackInfo(player, item, trackInfo);
	}
	
	@Override
	public final void onStatus(String message, int code) {
		// Only status codes -3 and -1 are kept, as the player's track-info message; every other
		// code is ignored.
		if (code == -3 || code == -1) {
			player.trackInfoMessage = message;
		}
	}
}
