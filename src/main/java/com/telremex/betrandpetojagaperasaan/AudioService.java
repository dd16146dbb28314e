package com.telremex.betrandpetojagaperasaan;

/**
 * The playlist managers' hooks into the audio service: it keeps the playlist handed in for the
 * player.
 */
public class AudioService {
	/**
	 * The last playlist handed in by either hook; a later load or expand replaces it.
	 */
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
