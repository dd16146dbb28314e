package com.telremex.betrandpetojagaperasaan;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under a filename to the app's file of that name.
 * It is started as a foreground service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification that the saver and the updater show while they write, on the channel
	 * AudioCacheService creates.
	 */
	static Notification savingNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).setOnlyAlertOnce(true).build();
	}

	static void write(Context context, String filename, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces the file's content rather than appending to it.
		try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
			map.write(out);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Goes foreground before any work, with the same notification id as AudioCacheUpdater.
		startForeground(R.id.audio_cache_save_notification, savingNotification(this));
		String filename = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.FILENAME");
		// Null when nothing is registered under the name. Then no file is written and ERROR is
		// broadcast.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		Intent result = new Intent("com.telremex.betrandpetojagaperasaan.AudioCacheSaver.broadcast.ERROR");
		if (map != null) {
			try {
				write(this, filename, map);
				result.setAction("com.telremex.betrandpetojagaperasaan.AudioCacheSaver.broadcast.SAVED");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached after both success and IOException, so the notification is removed before the
		// result goes out.
		stopForeground(true);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.telremex.betrandpetojagaperasaan.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
