package com.telremex.betrandpetojagaperasaan;

/**
 * What TrackInfoFetcher read of a track: its ID3v2 tag's bytes, or null when it has no tag.
 */
public class TrackInfo {
	/**
	 * When set, it holds the ten-byte header followed by the tag body.
	 */
	public final byte[] tag;

	public TrackInfo(byte[] tag) {
		this.tag = tag;
	}
}
