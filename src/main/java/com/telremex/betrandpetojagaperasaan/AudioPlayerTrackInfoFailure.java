/*
 * Posted to the UI thread when a track info fetch returns no info. It dismisses progress dialog 3
 * and shows a long toast saying the track's info could not be read.
 */
package com.telremex.betrandpetojagaperasaan;

import android.widget.Toast;

final class AudioPlayerTrackInfoFailure implements Runnable {
	final AudioPlayer player;
	
	AudioPlayerTrackInfoFailure(AudioPlayer audioPlayer) {
		this.player = audioPlayer;
	}
	
	@Override
	public final void run() {
		this.player.removeDialog(3);
		Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
