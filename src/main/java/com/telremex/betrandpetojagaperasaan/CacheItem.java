package com.telremex.betrandpetojagaperasaan;

/**
 * One cached URI: its download status and progress, whether its file is available, and where the
 * file and its temporary download live.
 */
public class CacheItem {

	/**
	 * Saved by name, so renaming a constant makes saved caches unreadable.
	 */
	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	/**
	 * The defaults describe a URI never seen. path and tempPath start empty, not null: putting
	 * null into a JSONObject drops the field, and read then fails.
	 */
	public Status status = Status.READY;
	public int progress;
	public boolean available;
	public String path = "";
	public String tempPath = "";

	/**
	 * The answer for a URI the map lacks: READY, nothing downloaded.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
