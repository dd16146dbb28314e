/*
 * Reuses the base player's fetch flow, but passes its own callback and result handlers, which fill
 * the details fields instead of the info fields. Its fillTrackInfoDialog passes the track path as
 * the last argument to composeTrackInfo. The path therefore appears unlabelled after the artist,
 * album, genre and comment lines.
 */
package com.telremex.betrandpetojagaperasaan;

/**
 * The player screen whose track info dialog shows the track's path in place of its
 * description.
 */
public class Audioplayer_1580963384_30c30b955d extends AudioPlayer {
	String detailsMessage;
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
		new TrackInfoFetcher(item.path, new Audioplayer_1580963384_30c30b955d_TrackInfoCallback(this, item)).start();
	}

	/**
	 * Static, so this hides the base method rather than overriding it; the callback calls it by
	 * this class's name.
	 */
	static void handleTrackInfo(Audioplayer_1580963384_30c30b955d player, AudioItem item, TrackInfo info) {
		deliverTrackInfo(player, info, new Audioplayer_1580963384_30c30b955d_TrackInfoFailure(player), new Audioplayer_1580963384_30c30b955d_UntaggedTrackInfo(player, item), new Audioplayer_1580963384_30c30b955d_TrackTagsListener(player, item));
	}

	/**
	 * Also a hiding static; it must be called after the details fields are set, since it only
	 * copies them.
	 */
	static void fillTrackInfoDialog(Audioplayer_1580963384_30c30b955d player) {
		player.trackInfoTitle = player.detailsTitle;
		player.trackInfoText = composeTrackInfo(player, player.detailsArtist, player.detailsAlbum, player.detailsGenre, player.detailsComment, player.detailsPath);
	}
}
