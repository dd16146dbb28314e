package com.telremex.betrandpetojagaperasaan;

import android.widget.Toast;

final class AudioPlayer$19 implements Runnable {
	final AudioPlayer player;
	
	AudioPlayer$19(AudioPlayer audioPlayer) {
		this.player = audioPlayer;
	}
	
	@Override
	public final void run() {
		this.player.removeDialog(3);
		// A duration value of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
	}
}
