package com.telremex.betrandpetojagaperasaan;

/**
 * The player screen whose track info dialog shows the track's path in place of its
 * description.
 */
public class Audioplayer_1580963384_30c30b955d extends AudioPlayer {
	String albumArt;
	String detailsTitle;
	String detailsArtist;
	String detailsAlbum;
	String detailsGenre;
	String detailsComment;
	String detailsPath;
	boolean detailsRequested;

	@Override
	void showTrackInfo(AudioItem item) {
		showDialog(3);
		new TrackInfoFetcher(item.path, new Audioplayer_1580963384_30c30b955d$16(this, item)).start();
	}

	static void access$3300(Audioplayer_1580963384_30c30b955d player, AudioItem item, TrackInfo info) {
		deliverTrackInfo(player, info, new Audioplayer_1580963384_30c30b955d$19(player), new Audioplayer_1580963384_30c30b955d$18(player, item), new Audioplayer_1580963384_30c30b955d$17(player, item));
	}

	static void access$5100(Audioplayer_1580963384_30c30b955d player) {
		player.trackInfoTitle = player.detailsTitle;
		player.trackInfoText = composeTrackInfo(player, player.detailsArtist, player.detailsAlbum, player.detailsGenre, player.detailsComment, player.detailsPath);
	}
}
