/*
 * Declares what a client of the cache service can do, keyed by filename or source URI. It can set
 * an item's progress, status and availability, start, cancel and delete downloads, load and merge
 * or select a cache file, and look up an item, whether it is downloaded, and its file and
 * temporary paths.
 */
package com.telremex.betrandpetojagaperasaan;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService.
 */
public interface AudioCacheApi {

	void setProgress2(String filename, int progress);

	void setStatusWithProgress(String filename, int progress, CacheItem.Status status);

	void setStatus(String filename, CacheItem.Status status);

	void setAvailable(String filename, boolean available);

	boolean startDownload(String filename, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean download(String fromUri);

	void cancelDownload(String fromUri);

	boolean deleteCached(String fromUri);

	String getCacheDirectory();

	void loadAndMerge(String filename);

	void selectFile(String filename);

	CacheItem getCacheItem(String filename);

	boolean containsKey(String filename);

	boolean isDownloaded(String filename);

	String getFilePath(String filename);

	String getTempPath(String filename);
}
