/*
 * Runs on the IntentService worker thread. It parses a JSON cache file from the app's private
 * files into a new map sized by the service's default, then reports by local broadcast whether the
 * file was LOADED, FILE_NOT_FOUND or ERROR. Every broadcast carries the filename and passes the
 * request's merge-and-delete flag on unchanged.
 */
package com.telremex.betrandpetojagaperasaan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app into a new map and registers it with AudioCacheService under
 * the file's name.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * Throws FileNotFoundException when the app has no file of that name.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		// The map has no delete listener, so if the stored items outnumber the default size, the
		// oldest are evicted as they are read and their files are deleted unreported.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		// try-with-resources closes the stream even when parsing throws; a malformed file surfaces
		// as an IOException from map.read.
		try (InputStream in = context.openFileInput(filename)) {
			map.read(in);
		}
		return map;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.FILENAME");
		// Starts as ERROR so that only a successful load or a missing file replaces the action;
		// any other IOException is broadcast as ERROR.
		Intent result = new Intent("com.telremex.betrandpetojagaperasaan.AudioCacheLoader.broadcast.ERROR");
		try {
			// Registration happens only after the whole file has parsed, so a failed read
			// registers nothing.
			AudioCacheService.registerCacheMap(filename, read(this, filename));
			result.setAction("com.telremex.betrandpetojagaperasaan.AudioCacheLoader.broadcast.LOADED");
		} catch (FileNotFoundException e) {
			result.setAction("com.telremex.betrandpetojagaperasaan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		} catch (IOException e) {
			e.printStackTrace();
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.telremex.betrandpetojagaperasaan.extra.FILENAME", filename);
		// Defaults to false when the request omits the flag.
		result.putExtra("com.telremex.betrandpetojagaperasaan.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.telremex.betrandpetojagaperasaan.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
