package com.telremex.betrandpetojagaperasaan;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: the item is
 * marked available and DOWNLOADED in that cache, which is written back to its file. It is
 * started as a foreground service, so it shows a notification while it works.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Other actions return before going foreground, so they show no notification.
		if (!"com.telremex.betrandpetojagaperasaan.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
		String filename = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.KEY");
		Intent result = new Intent("com.telremex.betrandpetojagaperasaan.AudioCacheUpdater.broadcast.ERROR");
		try {
			// The registered map, else the cache file, else a new map.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					// A map read here is not registered; it is only written back.
					map = AudioCacheLoader.read(this, filename);
				} catch (FileNotFoundException e) {
					// A missing file starts a new map, so the first such download creates the
					// cache file.
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			// Available is set first, so a status listener already sees the item as available.
			map.setAvailable(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);
			result.setAction("com.telremex.betrandpetojagaperasaan.AudioCacheUpdater.broadcast.SAVED");
			// PATH and the autoplay extras are passed on only on success.
			result.putExtra("com.telremex.betrandpetojagaperasaan.extra.PATH", intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.PATH"));
			result.putExtra("com.telremex.betrandpetojagaperasaan.extra.AUTOPLAY", intent.getBooleanExtra("com.telremex.betrandpetojagaperasaan.extra.AUTOPLAY", false));
			// The cast selects the Parcelable overload of putExtra.
			result.putExtra("com.telremex.betrandpetojagaperasaan.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.telremex.betrandpetojagaperasaan.extra.AUTOPLAY_INTENT"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		stopForeground(true);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// KEY goes out with every result, so the receiver can match errors too.
		result.putExtra("com.telremex.betrandpetojagaperasaan.extra.KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
