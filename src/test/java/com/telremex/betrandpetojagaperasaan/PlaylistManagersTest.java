/*
 * Runs one shared set of checks against three playlist manager IntentServices that differ only in
 * their extra-key prefix and the name of their static playlist accessors. Each run starts a fresh
 * service instance, feeds it intents in order, drains its worker and records the local broadcasts
 * it sent as "suffix STATUS" strings. Reflection reaches each manager's static methods, and the
 * test sets the static current playlist before each case and checks it afterwards. A status test
 * writes the managers' shared preferences directly to drive isLoading, isExpanding and isSaving.
 */
package com.telremex.betrandpetojagaperasaan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
	@Parameters(name = "{0}")
	public static List<Object[]> managers() {
		// Each row holds the service class, the first part of its extra keys and the suffix of its
		// static get/set playlist methods.
		return Arrays.asList(
			new Object[] {PlaylistManager.class, "com.sampledev", "CurrentPlaylist"},
			new Object[] {Audioplayer_1580963759_27bc0c8a5e_PlaylistManager.class, "com.telremex", "LoadedPlaylist"},
			new Object[] {Audioplayer_1580962768_16ab384400_PlaylistManager.class, "com.appdev", "LoadedPlaylist"});
	}

	private final Class<? extends IntentService> manager;
	private final String extraPrefix;
	private final String playlistAccessor;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status = intent.getStringExtra(extra("STATUS"));
			// Strips the action prefix and appends any STATUS extra, so a failed save is recorded
			// as "broadcast.ERROR ERROR_SAVING".
			heard.add(intent.getAction().substring(prefix().length()) + (status != null ? " " + status : ""));
		}
	};

	public PlaylistManagersTest(Class<? extends IntentService> manager, String extraPrefix, String playlistAccessor) {
		this.manager = manager;
		this.extraPrefix = extraPrefix;
		this.playlistAccessor = playlistAccessor;
	}

	private String prefix() {
		try {
			// Invoked with a null receiver, so getActionPrefix must be static; every action and
			// the preferences name are built from it.
			return (String) manager.getMethod("getActionPrefix").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private String extra(String name) {
		// With "com.telremex" this gives
		// "com.telremex.betrandpetojagaperasaan.PlaylistManager.extra.FILENAME".
		return extraPrefix + ".betrandpetojagaperasaan.PlaylistManager.extra." + name;
	}

	/** Calls the manager's static method of that name. */
	private Object call(String name, Object... arguments) throws Exception {
		for (Method method : manager.getDeclaredMethods()) {
			// Matches on name and argument count only, so overloads with the same count are not
			// told apart; the null receiver means only static methods work.
			if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
				return method.invoke(null, arguments);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private Playlist current() throws Exception {
		return (Playlist) call("get" + playlistAccessor);
	}

	private void setCurrent(Playlist playlist) throws Exception {
		call("set" + playlistAccessor, playlist);
	}

	private Intent intent(String action, String filename) {
		// The explicit component sends the intent to the manager under test, whatever its action
		// string.
		Intent intent = new Intent(prefix() + "action." + action, null, app, manager);
		intent.putExtra(extra("FILENAME"), filename);
		return intent;
	}

	private Intent expandIntent(String saveTo) {
		Intent intent = intent("EXPAND", saveTo);
		intent.putExtra(extra("FILES_RES_ID"), R.array.playlist_files);
		intent.putExtra(extra("TITLES_RES_ID"), R.array.playlist_titles);
		intent.putExtra(extra("DESCRIPTIONS_RES_ID"), R.array.playlist_descriptions);
		intent.putExtra(extra("TRACK_TYPES_RES_ID"), R.array.playlist_track_types);
		// Saving after expanding is asked for only when a file name is given, and that name is
		// also the save target.
		intent.putExtra(extra("SAVE_AFTER_EXPANDING"), saveTo != null);
		return intent;
	}

	/** Starts one manager with the intents in turn, waits for its worker and destroys it. */
	private List<String> run(Intent... intents) {
		heard.clear();
		ServiceController<? extends IntentService> controller = Robolectric.buildService(manager).create();
		for (int i = 0; i < intents.length; i++) {
			// All intents go to one instance with start ids 1, 2 and so on, so they queue on the
			// same worker in the given order.
			controller.withIntent(intents[i]).startCommand(0, i + 1);
		}
		// Drains the worker loopers, then the main looper, which delivers the local broadcasts to
		// the receiver before heard is copied.
		Host.idle();
		controller.destroy();
		// A copy, because the next run clears heard.
		return new ArrayList<>(heard);
	}

	private static Playlist playlist(String id) {
		Playlist playlist = new Playlist();
		playlist.id = id;
		playlist.title = "Title of " + id;
		playlist.tracks.add(new AudioItem("http://localhost:8080/one.mp3", "One", "First", "music"));
		return playlist;
	}

	@Before
	public void setUp() throws Exception {
		// The current playlist is static and outlives each test, so every case starts from none.
		setCurrent(null);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix() + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// Without unregistering, the receiver of an earlier test would keep recording broadcasts.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	@Test
	public void savedPlaylistLoadsBackFresh() throws Exception {
		setCurrent(playlist("saved"));
		assertEquals(List.of("broadcast.PLAYLIST_SAVED"), run(intent("SAVE", "list")));
		// Clearing it first proves the loaded playlist comes from the file and not from memory.
		setCurrent(null);
		assertEquals(List.of("broadcast.PLAYLIST_LOADED"), run((Intent) call("createLoadIntent", app, "list")));
		assertEquals("saved", current().id);
		assertEquals("Title of saved", current().title);
		assertEquals("One", current().tracks.get(0).title);
		// A load must also put the same instance into AudioService.
		assertSame(current(), AudioService.playlist);
	}

	@Test
	public void loadReportsStaleMissingAndNamelessFiles() throws Exception {
		setCurrent(playlist("old"));
		run(intent("SAVE", "old"));
		// Makes the file older than the 1 ms maximum age set below, so the load reports STALE.
		Thread.sleep(5);
		Intent stale = intent("LOAD", "old");
		stale.putExtra(extra("MAX_AGE_MILLISECS"), 1L);
		assertEquals(List.of("broadcast.PLAYLIST_NOT_LOADED STALE"), run(stale));
		assertEquals(List.of("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND"), run((Intent) call("createLoadIntent", app, "absent")));
		// An empty file name is expected to give an ERROR broadcast, while a missing or corrupt
		// file gives PLAYLIST_NOT_LOADED.
		assertEquals(List.of("broadcast.ERROR ERROR_LOADING"), run((Intent) call("createLoadIntent", app, "")));
		try (OutputStream out = app.openFileOutput("corrupt", Context.MODE_PRIVATE)) {
			out.write("corrupt\n".getBytes());
		}
		assertEquals(List.of("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING"), run((Intent) call("createLoadIntent", app, "corrupt")));
		// After these failures the persisted status must no longer read as loading.
		assertEquals(false, call("isLoading", app));
	}

	@Test
	public void expandAddsTheBundledTracksAndSaves() throws Exception {
		Playlist base = playlist("base");
		base.startIndex = 2;
		setCurrent(base);
		assertEquals(List.of("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), run(expandIntent("expanded")));
		Playlist expanded = current();
		String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
		assertEquals(titles.length, expanded.tracks.size());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], expanded.tracks.get(i).title);
			assertEquals(app.getResources().getStringArray(R.array.playlist_files)[i], expanded.tracks.get(i).path);
		}
		// Expanding replaces the tracks but keeps the id of the playlist it started from.
		assertEquals("base", expanded.id);
		assertSame(expanded, AudioService.playlist);
		assertTrue(app.getFileStreamPath("expanded").exists());
	}

	@Test
	public void expandAndSaveNeedALoadedPlaylist() {
		// With no current playlist both intents fail; they run in order on one instance, so the
		// broadcasts arrive in that order.
		assertEquals(List.of("broadcast.ERROR ERROR_EXPANDING", "broadcast.ERROR ERROR_SAVING"), run(expandIntent(null), intent("SAVE", "nothing")));
	}

	@Test
	public void cancelStopsLoadingAndExpanding() throws Exception {
		setCurrent(playlist("cancelled"));
		run(intent("SAVE", "cancelled"));
		// CANCEL goes first, and the test expects both the load and the expand queued behind it to
		// report being cancelled.
		assertEquals(List.of("broadcast.ERROR CANCELLED_LOADING", "broadcast.ERROR CANCELLED_EXPANDING"), run(intent("CANCEL", null), (Intent) call("createLoadIntent", app, "cancelled"), expandIntent(null)));
	}

	private List<Object> queries() throws Exception {
		return List.of(call("isLoading", app), call("isExpanding", app), call("isSaving", app));
	}

	@Test
	public void statusQueriesReadThePersistedStatus() throws Exception {
		// The preferences file name is the action prefix without its last character.
		String preferences = prefix().substring(0, prefix().length() - 1);
		app.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
		assertEquals(List.of(true, false, false), queries());
		app.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
		// The expected values treat EXPANDING as counting for all three queries, while LOADING and
		// SAVING each count only for their own.
		assertEquals(List.of(true, true, true), queries());
		app.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit().putString("STATUS", "SAVING").commit();
		assertEquals(List.of(false, false, true), queries());
		run((Intent) call("createLoadIntent", app, "absent"));
		// A load that ends in NOT_FOUND must reset the status so that no query reads true.
		assertEquals(List.of(false, false, false), queries());
	}
}
