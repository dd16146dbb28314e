package com.telremex.betrandpetojagaperasaan;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

/**
 * The artist, album and genre an ID3v2 tag holds.
 */
public class TrackTags {
	public final String artist;
	public final String album;
	public final String genre;

	private TrackTags(String artist, String album, String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}

	/**
	 * Null when the tag can't be parsed or holds none of the three.
	 */
	static TrackTags read(byte[] tag) {
		try {
			// Expects the bytes to start with the ID3 header, as a TrackInfo tag does.
			ID3v2 id3 = ID3v2TagFactory.createTag(tag);
			// Returning null when all three are missing spares listeners an empty TrackTags; any
			// one of them may still be null below.
			if (id3.getArtist() == null && id3.getAlbum() == null && id3.getGenreDescription() == null) {
				return null;
			}
			return new TrackTags(id3.getArtist(), id3.getAlbum(), id3.getGenreDescription());
		} catch (NoSuchTagException | UnsupportedTagException | InvalidDataException e) {
			return null;
		}
	}
}
