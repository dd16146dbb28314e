package com.telremex.betrandpetojagaperasaan;

final class AudioPlayer$18 implements Runnable {
	final AudioPlayer player;
	final AudioItem item;
	
	AudioPlayer$18(AudioPlayer audioPlayer, AudioItem audioItem) {
		this.player = audioPlayer;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		// This is the fallback when no tags are available: it shows the item's title and
		// description with the other fields empty.
		this.player.removeDialog(3);
		AudioPlayer.access$5300(this.player);
		AudioPlayer.access$5500(this.player);
		this.player.infoTitle = this.item.title;
		this.player.infoArtist = "";
		this.player.infoAlbum = "";
		this.player.infoGenre = "";
		this.player.infoComment = "";
		this.player.infoDescription = this.item.description;
		
		AudioPlayer.access$5100(this.player);
		
		this.player.showingTrackInfo = true;
		this.player.showDialog(2);
	}
}
