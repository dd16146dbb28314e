package com.telremex.betrandpetojagaperasaan;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its fields, where playback starts, and its tracks.
 */
public class Playlist {
	public String id = "";
	public String title = "";
	public String description = "";
	public String artist = "";
	public String genre = "";
	public String artwork = "";
	public int shuffleMode;
	public int repeatMode;
	public int startIndex;
	public long startPosition;
	/**
	 * Final, so read() fills a new Playlist's list rather than replacing it.
	 */
	public final List<AudioItem> tracks = new ArrayList<>();

	/**
	 * Reads (new PlaylistLoader()) or writes (new PlaylistLoader(playlist)) a playlist file of the
	 * app. The file holds a line with the time of writing, a line with the playlist's fields, then
	 * a line per track, each but the first in JSON. Setting state to CANCELLED stops a read.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * Volatile so a CANCELLED set from another thread is seen by read()'s loop.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		public long timestamp;
		private final Playlist playlist;
		private String filename;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Moves on only from the expected state, so a cancel is never overwritten.
		 */
		private void advance(LoaderState from, LoaderState to) {
			if (this.state == from) {
				this.state = to;
			}
		}

		/**
		 * Reads the time of writing; a missing file throws FileNotFoundException, a header that
		 * can't be parsed marks the loader failed.
		 */
		public void open(Context context, String filename) throws IOException {
			// Only PENDING moves on, so a loader cancelled before open stays cancelled.
			advance(LoaderState.PENDING, LoaderState.RUNNING);
			this.filename = filename;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
				// On an empty file readLine gives null, String.valueOf turns it into "null", and
				// that fails to parse, marking FAILED instead of throwing a NullPointerException.
				this.timestamp = Long.parseLong(String.valueOf(reader.readLine()));
			} catch (NumberFormatException e) {
				advance(LoaderState.RUNNING, LoaderState.FAILED);
			}
		}

		/**
		 * Reads the opened file's playlist; null when cancelled.
		 */
		public Playlist read(Context context) throws IOException {
			// Opens the file again, so open() must have set filename first; the first line, the
			// time, is skipped.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(this.filename), StandardCharsets.UTF_8))) {
				reader.readLine();
				// A missing fields line becomes "null", which JSONObject rejects; the
				// JSONException then marks FAILED and is rethrown as an IOException.
				JSONObject fields = new JSONObject(String.valueOf(reader.readLine()));
				Playlist playlist = new Playlist();
				// Missing keys give "" here and 0 from optInt and optLong.
				playlist.id = fields.optString("id");
				playlist.title = fields.optString("title");
				playlist.description = fields.optString("description");
				playlist.artist = fields.optString("artist");
				playlist.genre = fields.optString("genre");
				playlist.artwork = fields.optString("artwork");
				playlist.shuffleMode = fields.optInt("shuffleMode");
				playlist.repeatMode = fields.optInt("repeatMode");
				playlist.startIndex = fields.optInt("startIndex");
				playlist.startPosition = fields.optLong("startPosition");
				for (String line; (line = reader.readLine()) != null; ) {
					// Checked before each track line; a cancel drops the whole partial playlist
					// and leaves the state CANCELLED.
					if (isCancelled()) {
						return null;
					}
					JSONObject track = new JSONObject(line);
					playlist.tracks.add(new AudioItem(track.optString("path"), track.optString("title"), track.optString("description"), track.optString("type")));
				}
				// The state only reaches DONE when open() left it RUNNING; otherwise it keeps what
				// it had.
				advance(LoaderState.RUNNING, LoaderState.DONE);
				return playlist;
			} catch (JSONException e) {
				advance(LoaderState.RUNNING, LoaderState.FAILED);
				throw new IOException(e);
			}
		}

		/**
		 * Stores the playlist with the time of writing in the app's file of that name.
		 */
		public void write(Context context, String filename) throws IOException {
			advance(LoaderState.PENDING, LoaderState.RUNNING);
			Playlist playlist = this.playlist;
			// MODE_PRIVATE replaces any earlier file of that name.
			try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
				// Milliseconds since the epoch, which open() reads back as timestamp.
				out.write(System.currentTimeMillis() + "\n");
				// JSONObject's toString has no line breaks, so each record stays on the single
				// line the reader expects.
				out.write(new JSONObject().put("id", playlist.id).put("title", playlist.title).put("description", playlist.description).put("artist", playlist.artist).put("genre", playlist.genre).put("artwork", playlist.artwork).put("shuffleMode", playlist.shuffleMode).put("repeatMode", playlist.repeatMode).put("startIndex", playlist.startIndex).put("startPosition", playlist.startPosition) + "\n");
				for (AudioItem track : playlist.tracks) {
					out.write(new JSONObject().put("path", track.path).put("title", track.title).put("description", track.description).put("type", track.type) + "\n");
				}
				advance(LoaderState.RUNNING, LoaderState.DONE);
			} catch (JSONException e) {
				advance(LoaderState.RUNNING, LoaderState.FAILED);
				throw new IOException(e);
			}
		}

		public boolean isPending() {
			return this.state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return this.state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return this.state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return this.state == LoaderState.FAILED;
		}
	}

	/**
	 * A playlist with the given id and title that is built from tracks given as parallel arrays;
	 * build() hands it on. cancel() stops addTracks.
	 */
	public static class PlaylistExpander extends Playlist {
		/**
		 * Separate from any PlaylistLoader's state; volatile so cancel() from another thread stops
		 * the loop.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * One track per entry: files give the paths, the other arrays the titles, descriptions
		 * and types.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Only PENDING moves on, so after a cancel this call adds nothing.
			if (this.state == PlaylistLoader.LoaderState.PENDING) {
				this.state = PlaylistLoader.LoaderState.RUNNING;
			}
			// The other three arrays must be at least as long as files, or this throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				this.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
			}
			// A cancel mid-loop stays CANCELLED and keeps the tracks added before it; a later call
			// on a DONE expander still adds tracks.
			if (this.state == PlaylistLoader.LoaderState.RUNNING) {
				this.state = PlaylistLoader.LoaderState.DONE;
			}
			return this;
		}

		/**
		 * Returns this same object, so later addTracks calls show in it.
		 */
		public Playlist build() {
			return this;
		}

		public void cancel() {
			this.state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return this.state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return this.state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return this.state == PlaylistLoader.LoaderState.RUNNING;
		}
	}
}
