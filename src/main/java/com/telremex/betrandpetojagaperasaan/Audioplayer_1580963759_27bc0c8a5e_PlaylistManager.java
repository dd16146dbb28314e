/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeps the latest result
 * in a static field and reports each outcome through local broadcasts. LOAD stores the playlist it
 * reads, EXPAND needs that stored playlist and replaces it with the expanded one, and SAVE writes
 * whatever is stored, so EXPAND and SAVE depend on an earlier LOAD or setLoadedPlaylist call.
 * Every status change is kept both in a volatile field and in private shared preferences, so the
 * static isLoading, isSaving and isExpanding checks work from other components without a service
 * instance. A CANCEL intent is handled at once in onStartCommand on the main thread by setting
 * flags that the worker checks after each step.
 */
package com.telremex.betrandpetojagaperasaan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1580963759_27bc0c8a5e_PlaylistManager extends IntentService {

	/**
	 * Ends with a period, and every action and broadcast name below is built by appending to it.
	 */
	private static final String ACTION_PREFIX = "com.telremex.betrandpetojagaperasaan.".concat("Audioplayer_1580963759_27bc0c8a5e.").concat("PlaylistManager.");
	/**
	 * Extras use a shorter prefix than actions, without the class segment.
	 */
	private static final String EXTRA_PREFIX = "com.telremex.betrandpetojagaperasaan.".concat("PlaylistManager.");
	private static final String ACTION_CANCEL = ACTION_PREFIX.concat("action.CANCEL");
	private static final String ACTION_LOAD = ACTION_PREFIX.concat("action.LOAD");
	private static final String ACTION_EXPAND = ACTION_PREFIX.concat("action.EXPAND");
	private static final String ACTION_SAVE = ACTION_PREFIX.concat("action.SAVE");
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX.concat("extra.SAVE_AFTER_EXPANDING");
	private static final String EXTRA_FILENAME = EXTRA_PREFIX.concat("extra.FILENAME");
	private static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX.concat("extra.FILES_RES_ID");
	private static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX.concat("extra.TITLES_RES_ID");
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX.concat("extra.DESCRIPTIONS_RES_ID");
	private static final String EXTRA_TYPES_RESOURCE_ID = EXTRA_PREFIX.concat("extra.TRACK_TYPES_RES_ID");
	/**
	 * Value is in milliseconds; zero or a negative value turns off the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX.concat("extra.MAX_AGE_MILLISECS");
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX
		.concat("broadcast.PLAYLIST_LOADED");
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX.concat("broadcast.PLAYLIST_SAVED");
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX
		.concat("broadcast.PLAYLIST_EXPANDED");
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
		.concat("broadcast.PLAYLIST_NOT_LOADED");
	private static final String ACTION_ERROR = ACTION_PREFIX.concat("broadcast.ERROR");
	private static final String EXTRA_STATUS = EXTRA_PREFIX.concat("extra.STATUS");
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX.concat("extra.PLAYLIST_ID");

	/**
	 * The preferences file name is the action prefix with its trailing period dropped.
	 */
	private static final String SHARED_PREFERENCES_FILE = ACTION_PREFIX.substring(0,
		ACTION_PREFIX.length() - 1);

	private static final String PREFS_STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives a single service instance; written on load or expand success and by
	 * setLoadedPlaylist, read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent replaces it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only ever set to true, by a CANCEL intent; the LOAD and EXPAND branches check it once their
	 * work returns.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an intent that loads the given playlist file without any age limit.
	 *
	 * @param fileName The file name.
	 */
	static Intent createLoadIntent(Context context, String fileName) {

		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1580963759_27bc0c8a5e_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		// Zero skips the staleness check, whereas a LOAD intent with no age extra falls back to
		// one day.
		i.putExtra(EXTRA_MAX_AGE, 0L);
		return i;
	}

	public Audioplayer_1580963759_27bc0c8a5e_PlaylistManager() {
		super(Audioplayer_1580963759_27bc0c8a5e_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns the constant prefix string used to start any action of this service.
	 *
	 * @return String ending with a period.
	 */
	public static String getActionPrefix() {

		return Audioplayer_1580963759_27bc0c8a5e_PlaylistManager.ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {

		Audioplayer_1580963759_27bc0c8a5e_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name fails at once with ERROR_SAVING; with an empty name
	 * the error broadcast still carries the empty filename extra, with null it carries none.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null
			|| filename == null
			|| "".equals(filename)) {

			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// Keeping the loader in the field while status is SAVING lets onDestroy leave the write
		// running.
		this.loader = new Playlist.PlaylistLoader(playlist);

		try {
			this.loader.write(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastSaved(filename);
		} catch (IOException errorSaving) {
			errorSaving.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * Writes the persisted copy as well, which is what the static status checks read.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		this.saveStatus(PREFS_STATUS_KEY, status);
	}

	private void broadcastSaved(String filename) {

		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus status) {

		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFERENCES_FILE,
			Context.MODE_PRIVATE);
		if (prefs == null) {

			return;
		}
		SharedPreferences.Editor editor = prefs.edit();

		if (editor == null) {

			return;
		}
		editor.putString(key, status.name());
		// commit writes synchronously, so the stored status is already visible when the broadcast
		// that follows it is sent.
		editor.commit();
	}

	/**
	 * Carries the current status name, so callers must call setStatus first for receivers to see
	 * which failure occurred.
	 */
	private void broadcastError(String sourceName, String playlistId) {

		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Audioplayer_1580963759_27bc0c8a5e_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (null != sourceName) {
			i.putExtra(Audioplayer_1580963759_27bc0c8a5e_PlaylistManager.EXTRA_FILENAME, sourceName);
		}
		if (null != playlistId) {
			i.putExtra(Audioplayer_1580963759_27bc0c8a5e_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(i);
	}

	/**
	 * Checks whether a playlist is being expanded.
	 *
	 * @return Returns true when a playlist is being expanded, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {

		// Reads only the persisted status, so it can be called without a running service.
		return (readStatus(context).equals(PlaylistStatus.EXPANDING));
	}

	/**
	 * Retrieves the playlist model. The playlist may not have finished loading or expanding.
	 *
	 * @return The last loaded or expanded playlist, or null.
	 */
	static Playlist getLoadedPlaylist() {

		return Audioplayer_1580963759_27bc0c8a5e_PlaylistManager.loadedPlaylist;
	}

	/**
	 * Checks whether a playlist is being loaded.
	 *
	 * @return Returns true when a playlist is being loaded or expanded, false otherwise.
	 */
	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return (status.equals(PlaylistStatus.LOADING) || status
			.equals(PlaylistStatus.EXPANDING));
	}

	/**
	 * Checks whether a playlist is being saved.
	 *
	 * @return Returns true when a playlist is being saved or expanded, false otherwise.
	 */
	static boolean isSaving(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return (status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that is not an enum name
	 * makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
			.getSharedPreferences(Audioplayer_1580963759_27bc0c8a5e_PlaylistManager
					.SHARED_PREFERENCES_FILE,
				Context.MODE_PRIVATE);

		if (prefs != null
			&& prefs.contains(Audioplayer_1580963759_27bc0c8a5e_PlaylistManager.PREFS_STATUS_KEY)) {

			status = PlaylistStatus.valueOf(prefs.getString(
				Audioplayer_1580963759_27bc0c8a5e_PlaylistManager.PREFS_STATUS_KEY,
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {

		// Every broadcast below uses the manager set here, so the handlers rely on onCreate having
		// run first.
		super.onCreate();
		// Gets a handle to the broadcast manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops a running loader (unless a save is in progress) and cancels a running expander.
	 */
	@Override
	public void onDestroy() {

		// A loader is not cancelled during SAVING so that a write in progress can finish; it is
		// stopped by setting its state directly.
		if (this.status != PlaylistStatus.SAVING) {

			if (this.loader != null
				&& (this.loader.isRunning() || this.loader.isPending())) {

				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (this.expander != null
			&& (this.expander.isRunning() || this.expander.isPending())) {

			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Resources res;

		if (intent == null) {

			return;
		}
		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {

			this.setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

			// Fails before any file access; the error broadcast carries the filename only when it
			// is non-null.
			if (filename == null || "".equals(filename)) {

				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			Playlist playlist = this.loadPlaylist(filename, maxAge);

			// Checked after loadPlaylist returns, so a cancel that arrives during the read reports
			// CANCELLED_LOADING even if a playlist came back.
			if (this.cancelled
				|| ((this.loader != null) && this.loader.isCancelled())
				|| ((this.expander != null) && this.expander.isCancelled())) {

				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
			} else if (playlist == null) {
				// Status here was left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
				// and is passed on in the status extra.
				Intent i = new Intent();
				i.setAction(ACTION_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, this.status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(i);
			} else {

				// if playlist is loaded with intent, broadcast
				Intent i = new Intent();
				i.setAction(ACTION_PLAYLIST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before sending, so a receiver calling getLoadedPlaylist sees the new
				// playlist.
				Audioplayer_1580963759_27bc0c8a5e_PlaylistManager.loadedPlaylist = playlist;
				i.putExtra(EXTRA_FILENAME, filename);
				// tell anyone who is listening
				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				this.broadcastManager.sendBroadcast(i);
			}
		} else if (ACTION_EXPAND.equals(action)) {

			this.setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = Audioplayer_1580963759_27bc0c8a5e_PlaylistManager.loadedPlaylist;

			if (playlist == null) {

				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			Playlist outPlaylist;
			boolean saveExpandedPlaylist = false;
			// The four resource ids default to zero, so callers must supply each of them.
			int filesResId = intent
				.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);

			int titlesResId = intent
				.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);

			int descriptionsResId = intent
				.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);

			int typesResId = intent
				.getIntExtra(EXTRA_TYPES_RESOURCE_ID, 0);

			String path = intent.getStringExtra(EXTRA_FILENAME);

			// A null path also passes this test; the save that follows then fails inside
			// savePlaylist with ERROR_SAVING.
			if (!"".equals(path)
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {

				saveExpandedPlaylist = true;
			}

			// Cancelled before starting; the error is broadcast here, and the check below on not
			// being cancelled stops a second broadcast.
			if (this.cancelled) {

				outPlaylist = null;
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlist.id);
			} else if (null == (res = this.getResources())) {

				// No resources gives no result, which is reported below as ERROR_EXPANDING.
				outPlaylist = null;
			} else {

				// Stored in the field so that a CANCEL or onDestroy on the main thread can stop it
				// mid-build.
				this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

				String[] fileNames = res.getStringArray(filesResId);
				String[] titles = res.getStringArray(titlesResId);
				String[] descriptions = res.getStringArray(descriptionsResId);
				String[] types = res.getStringArray(typesResId);
				Playlist.PlaylistExpander expander = this.expander;
				expander.description = playlist.description;
				expander.artist = playlist.artist;
				expander.genre = playlist.genre;
				expander.artwork = playlist.artwork;

				// The four arrays are passed in the order files, titles, descriptions, types.
				outPlaylist = expander.addTracks(fileNames, titles, descriptions, types).build();
			}

			// A cancel during the build is reported with the id taken before expanding, and the
			// partial result is dropped.
			if (this.expander != null
				&& this.expander.isCancelled()) {

				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistId);

				return;
			}

			if (outPlaylist != null) {

				// The status is set and the audio service notified before the playlist is stored
				// and broadcast, and any save runs last, so SAVING and then SAVED or ERROR_SAVING
				// follow EXPANDED.
				this.setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(outPlaylist);

				// if playlist is expanded, broadcast
				Intent i = new Intent();
				i.setAction(ACTION_PLAYLIST_EXPANDED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				Audioplayer_1580963759_27bc0c8a5e_PlaylistManager.loadedPlaylist = outPlaylist;
				i.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
				// tell anyone who is listening
				this.broadcastManager.sendBroadcast(i);

				if (saveExpandedPlaylist) {

					this.savePlaylist(outPlaylist, path);
				}
			}
			else if (!this.cancelled) {

				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {

			// With no stored playlist, savePlaylist replaces this status with ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);
			String path = intent.getStringExtra(EXTRA_FILENAME);
			this.savePlaylist(Audioplayer_1580963759_27bc0c8a5e_PlaylistManager.loadedPlaylist, path);

		} else if (ACTION_CANCEL.equals(action)) {

			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Returns null on cancel, failure, staleness or a missing file, leaving a status that says
	 * which; a cancel leaves the status unchanged at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();

		try {
			long loadStartTime = System.currentTimeMillis();
			long inPlaylistAge;
			this.loader.open(this, filename);

			if (this.loader.isCancelled()
				|| this.loader.isFailed()) {

				if (this.loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// Example: a start time of 1,000,000 and a timestamp of 900,000 give an age of
			// 100,000, which is fresh under a one-day limit of 86,400,000; a timestamp of
			// 1,100,000 gives -100,000 and is treated as stale.
			inPlaylistAge = loadStartTime - this.loader.timestamp;

			if (maxAge > 0
				&& (inPlaylistAge < 0L || inPlaylistAge > maxAge)) {

				setStatus(PlaylistStatus.STALE); // too old, or timestamp in the future
				return playlist;
			}
			playlist = this.loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			// The audio service gets the playlist before handleIntent stores or broadcasts it.
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException errorLoading) {

			// Caught ahead of the general IOException so a missing file is reported as NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException errorLoading) {

			errorLoading.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expansion
	 * already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {

				this.cancelled = true;
				// stop both the loader and the expander
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels anything still pending;
				// the CANCEL intent still goes to super and is later a no-op in onHandleIntent.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
