/*
 * Shows the track-info dialog once tags for an item arrive. It removes dialog 3 and clears the
 * pending message, then copies the item's title and description and the tags' artist, album and
 * genre into the player. It then fills and swaps the info dialog and shows dialog 2.
 */
package com.telremex.betrandpetojagaperasaan;

final class AudioPlayerTrackTagsListener implements TrackTagsListener {
	final AudioPlayer player;
	final AudioItem item;
	
	AudioPlayerTrackTagsListener(AudioPlayer audioPlayer, AudioItem audioItem) {
		this.player = audioPlayer;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackTags(TrackTags tags) {
		this.player.removeDialog(3);
		AudioPlayer.clearTrackInfoMessage(this.player);
		this.player.infoTitle = this.item.title;
		if (tags != null) {
			this.player.infoArtist = tags.artist;
			this.player.infoAlbum = tags.album;
			this.player.infoGenre = tags.genre;
		} else {
			this.player.infoArtist = "";
			this.player.infoAlbum = "";
			this.player.infoGenre = "";
		}
		
		this.player.infoComment = "";
		this.player.infoDescription = this.item.description;
		
		AudioPlayer.fillTrackInfoDialog(this.player);
		
		this.player.showingTrackInfo = true;
		AudioPlayer.removeTrackInfoDialog(this.player);
		this.player.showDialog(2);
	}
}
