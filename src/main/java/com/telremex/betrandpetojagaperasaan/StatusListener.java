/*
 * A callback that receives a cache entry's new status together with its file name.
 */
package com.telremex.betrandpetojagaperasaan;

public interface StatusListener {

	void onStatusChanged(String filename, CacheItem.Status status);
}
