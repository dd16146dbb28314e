/*
 * Robolectric tests of AudioPlayer's track grid and track info dialogs. A local server serves an
 * ID3v2.4-tagged file, an untagged file and a 404. The playlist file is written with
 * PlaylistLoader before the activity starts, and the static current playlist is reset in setUp.
 * Tapping a track shows a progress dialog, then an alert whose message has the tag lines plus the
 * description, or, on failure, a toast and a message that holds the HTTP code.
 */
package com.telremex.betrandpetojagaperasaan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v24Tag;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		ID3v24Tag tag = new ID3v24Tag();
		tag.setArtist("The Band");
		tag.setAlbum("First Album");
		tag.setGenreDescription("Jazz");
		ByteArrayOutputStream tagged = new ByteArrayOutputStream();
		tagged.write(tag.toBytes());
		// The tag's bytes are followed by 100 zero bytes, so a fetcher reads the whole tag and
		// leaves the rest.
		tagged.write(new byte[100]);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.equals("/tagged.mp3") ? tagged.toByteArray() : new byte[100];
			// missing.mp3 gets a 404 but still a 100-byte body. TrackInfoFetcher checks the code
			// first and reports "HTTP 404" with status -3.
			exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Clears the static current playlist so one test's playlist cannot carry into the next.
		PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private static String[] titles(AudioPlayer player) {
		ViewGroup grid = player.findViewById(R.id.track_grid);
		// One TextView per track, read in grid order.
		String[] titles = new String[grid.getChildCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = ((TextView) grid.getChildAt(i)).getText().toString();
		}
		return titles;
	}

	/** Saves the test tracks as the player's playlist and starts the player. */
	private <T extends AudioPlayer> T playerWithTestTracks(Class<T> type) throws Exception {
		Playlist playlist = new Playlist();
		playlist.tracks.add(new AudioItem(url("tagged.mp3"), "Tagged", "A tagged track", "music"));
		playlist.tracks.add(new AudioItem(url("plain.mp3"), "Plain", "A track with no tag", "music"));
		playlist.tracks.add(new AudioItem(url("missing.mp3"), "Missing", "Not there", "music"));
		// Written before the activity is built so that setup reads it as the player's playlist.
		new Playlist.PlaylistLoader(playlist).write(app, AudioPlayer.PLAYLIST_FILENAME);
		T player = Robolectric.buildActivity(type).setup().get();
		Host.runStartedServices();
		return player;
	}

	/** Taps the track and waits for its info dialog. */
	private static AlertDialog tapForInfo(AudioPlayer player, int track) throws Exception {
		Dialog before = ShadowDialog.getLatestDialog();
		((ViewGroup) player.findViewById(R.id.track_grid)).getChildAt(track).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// Waits for a dialog newer than the one seen before the tap that is also no longer the
		// progress dialog.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != before && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void firstRunExpandsTheBundledTracksAndTheNextRunLoadsThem() throws Exception {
		String[] bundled = app.getResources().getStringArray(R.array.playlist_titles);
		AudioPlayer first = Robolectric.buildActivity(AudioPlayer.class).setup().get();
		Host.runStartedServices();
		// With no playlist file, the first run shows the bundled titles and writes the file.
		assertArrayEquals(bundled, titles(first));
		assertTrue(app.getFileStreamPath(AudioPlayer.PLAYLIST_FILENAME).exists());
		PlaylistManager.setCurrentPlaylist(null);
		AudioPlayer next = Robolectric.buildActivity(AudioPlayer.class).setup().get();
		// After the static playlist is cleared, a second activity must load from the file: one
		// started service is run, and no further service is queued.
		Host.start(shadowOf(app).getNextStartedService());
		Host.idle();
		assertNull(shadowOf(app).getNextStartedService());
		assertArrayEquals(bundled, titles(next));
	}

	@Test
	public void trackInfoShowsTagsOrDescriptionOrFailure() throws Exception {
		AudioPlayer player = playerWithTestTracks(AudioPlayer.class);
		AlertDialog tagged = tapForInfo(player, 0);
		assertEquals("Tagged", shadowOf(tagged).getTitle().toString());
		// For the tagged track the message is the artist, album and genre lines, then the
		// description; for the untagged track it is the description alone.
		assertEquals("Artist: The Band\nAlbum: First Album\nGenre: Jazz\nA tagged track", shadowOf(tagged).getMessage().toString());
		AlertDialog plain = tapForInfo(player, 1);
		assertEquals("Plain", shadowOf(plain).getTitle().toString());
		assertEquals("A track with no tag", shadowOf(plain).getMessage().toString());
		((ViewGroup) player.findViewById(R.id.track_grid)).getChildAt(2).performClick();
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// The failure reaches the player as the status message, which holds the 404 code.
		assertTrue(player.trackInfoMessage.contains("404"));
	}

	@Test
	public void otherPlayerShowsTheTrackPath() throws Exception {
		Audioplayer_1580963384_30c30b955d player = playerWithTestTracks(Audioplayer_1580963384_30c30b955d.class);
		AlertDialog tagged = tapForInfo(player, 0);
		assertEquals("Tagged", shadowOf(tagged).getTitle().toString());
		// This player puts the track's URL where AudioPlayer puts the description.
		assertEquals("Artist: The Band\nAlbum: First Album\nGenre: Jazz\n" + url("tagged.mp3"), shadowOf(tagged).getMessage().toString());
	}
}
