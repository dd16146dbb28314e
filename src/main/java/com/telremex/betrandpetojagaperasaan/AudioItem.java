/*
 * Immutable record of a track's path, title, description and type; the path is what the track info
 * fetch reads and what the path-showing player displays.
 */
package com.telremex.betrandpetojagaperasaan;

/**
 * One track of a playlist.
 */
public class AudioItem {
	public final String path;
	public final String title;
	public final String description;
	public final String type;

	public AudioItem(String path, String title, String description, String type) {
		this.path = path;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
