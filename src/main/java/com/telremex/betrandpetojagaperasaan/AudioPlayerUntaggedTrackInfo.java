/*
 * Runnable that shows track info for an item without tags. It removes dialog 3 and the old info
 * dialog and clears the message, takes title and description from the item, and blanks artist,
 * album, genre and comment. It then fills the dialog and shows dialog 2.
 */
package com.telremex.betrandpetojagaperasaan;

final class AudioPlayerUntaggedTrackInfo implements Runnable {
	final AudioPlayer player;
	final AudioItem item;
	
	AudioPlayerUntaggedTrackInfo(AudioPlayer audioPlayer, AudioItem audioItem) {
		this.player = audioPlayer;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		this.player.removeDialog(3);
		AudioPlayer.clearTrackInfoMessage(this.player);
		AudioPlayer.removeTrackInfoDialog(this.player);
		this.player.infoTitle = this.item.title;
		this.player.infoArtist = "";
		this.player.infoAlbum = "";
		this.player.infoGenre = "";
		this.player.infoComment = "";
		this.player.infoDescription = this.item.description;
		
		AudioPlayer.fillTrackInfoDialog(this.player);
		
		this.player.showingTrackInfo = true;
		this.player.showDialog(2);
	}
}
