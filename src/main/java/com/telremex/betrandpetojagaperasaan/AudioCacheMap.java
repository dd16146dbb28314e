package com.telremex.betrandpetojagaperasaan;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cached URIs and their items, least recently used first. Past maxSize the least recently used
 * item is dropped and its file deleted. Loader, saver and updater threads share it with the
 * service, so every access is synchronized.
 */
public class AudioCacheMap {

	public interface DeleteResultListener {
		void onDeleteResult(String filename, String path, boolean deleted);
	}

	/**
	 * Capacity 0: any item added is evicted at once, and the file at its path deleted.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Each listener is read once into a local before use, so one cleared in between is never
	 * called on null.
	 */
	public volatile StatusListener statusListener;
	public volatile DeleteResultListener deleteListener;
	private final int maxSize;
	/**
	 * Access order makes every get and put move the key to the end, so iteration and eviction run
	 * least recently used first. containsKey is not an access.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			// Checked after each put. Since puts add one entry at a time, at most one entry is
			// evicted per put.
			if (size() <= AudioCacheMap.this.maxSize) {
				return false;
			}
			File file = new File(eldest.getValue().path);
			// A missing file counts as deleted. The entry is dropped even when the delete fails.
			boolean deleted = !file.exists() || file.delete();
			DeleteResultListener listener = AudioCacheMap.this.deleteListener;
			if (listener != null) {
				listener.onDeleteResult(eldest.getKey(), eldest.getValue().path, deleted);
			}
			return true;
		}
	};

	public AudioCacheMap(int maxSize, DeleteResultListener listener) {
		this.maxSize = maxSize;
		this.deleteListener = listener;
	}

	/**
	 * The item for the key, made and added when absent.
	 */
	private CacheItem item(String key) {
		CacheItem item = this.items.get(key);
		if (item == null) {
			item = new CacheItem();
			// The path is fixed when the item is made, and later calls for the key reuse it.
			item.path = pathOf(key);
			this.items.put(key, item);
		}
		return item;
	}

	/**
	 * Tells the status listener only when the status really changes.
	 */
	public synchronized void setStatus(String key, CacheItem.Status status) {
		CacheItem item = item(key);
		// Comparing first keeps repeated updates with the same status from firing the listener.
		if (item.status != status) {
			item.status = status;
			StatusListener listener = this.statusListener;
			if (listener != null) {
				// The listener runs while this map's lock is held, so it must not wait on a thread
				// that needs the map.
				listener.onStatusChanged(key, status);
			}
		}
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public synchronized void setProgress(String key, int progress, CacheItem.Status status) {
		item(key).progress = progress;
		setStatus(key, status);
	}

	public synchronized void setAvailable(String key, boolean available) {
		item(key).available = available;
	}

	public synchronized boolean isDownloaded(String key) {
		// get also marks the key as recently used, so checks change eviction order.
		CacheItem item = this.items.get(key);
		return item != null && item.available;
	}

	public synchronized CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = this.items.get(key);
		// A fresh item on each call for an unknown key, so changes to it never reach the map.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean contains(String key) {
		return this.items.containsKey(key);
	}

	/**
	 * Where the URI's file lives: in the cache folder, named after the URI's last path segment, or
	 * after its host when the path has none.
	 */
	private String pathOf(String key) {
		Uri uri = Uri.parse(key);
		String name = uri.getLastPathSegment();
		// A key whose path ends in /b.mp3 gives b.mp3 in the folder; a key with an empty path is
		// named after its host. Two keys with the same last segment get the same file.
		return new File(getDirectory(), name != null ? name : uri.getHost()).getPath();
	}

	public synchronized String getFilePath(String key) {
		CacheItem item = this.items.get(key);
		// An unknown key gets its path computed but is not added.
		return item != null ? item.path : pathOf(key);
	}

	/**
	 * Not synchronized: it reads no map state.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "com.telremex.betrandpetojagaperasaan").getPath();
	}

	/**
	 * The file that FileDownloader writes while the download runs.
	 */
	public synchronized String newTempPath(String key) {
		// Must match the .part suffix FileDownloader puts on its target path.
		return getFilePath(key) + ".part";
	}

	public synchronized void setTempPath(String key, String tempPath) {
		item(key).tempPath = tempPath;
	}

	public synchronized String getTempPath(String key) {
		return getItem(key).tempPath;
	}

	/**
	 * Adds the other map's items that this one lacks; this map's own items stay as they are.
	 */
	public void merge(AudioCacheMap other) {
		ArrayList<Map.Entry<String, CacheItem>> entries;
		// Other's entries are copied under other's lock, then added under this lock, so the two
		// locks are never held together.
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				if (!this.items.containsKey(entry.getKey())) {
					// The CacheItem objects are shared, not copied. Adding may evict this map's
					// oldest items and delete their files.
					this.items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * Writes the items as a JSON array, least recently used first.
	 */
	public synchronized void write(OutputStream out) throws IOException {
		try {
			JSONArray array = new JSONArray();
			for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
				CacheItem item = entry.getValue();
				// Status is stored by enum name, so renaming a constant makes older files
				// unreadable.
				array.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name()).put("progress", item.progress).put("available", item.available).put("path", item.path).put("tempPath", item.tempPath));
			}
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Adds the items that write stored, in their order.
	 */
	public synchronized void read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int count; (count = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, count);
		}
		try {
			// Decoding waits until the whole stream is in, so a UTF-8 character split across
			// buffers stays whole.
			JSONArray array = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.status = CacheItem.Status.valueOf(object.getString("status"));
				item.progress = object.getInt("progress");
				item.available = object.getBoolean("available");
				item.path = object.getString("path");
				item.tempPath = object.getString("tempPath");
				// Putting in file order rebuilds the recency order. A key already present is
				// replaced and moves to the end. Past maxSize the first ones are evicted along
				// with their files.
				this.items.put(object.getString("key"), item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			// A missing field or unknown status name becomes an IOException; items added before it
			// stay in the map.
			throw new IOException(e);
		}
	}
}
