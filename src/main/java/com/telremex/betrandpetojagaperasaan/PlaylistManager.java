/*
 * IntentService that runs playlist jobs one at a time on its worker thread: loading from a file,
 * saving the current playlist, and expanding it with tracks from four string-array resources. Each
 * step records a PlaylistStatus in a volatile field and in a private SharedPreferences file, so
 * isLoading, isSaving and isExpanding can answer from any context without a running service.
 * Outcomes go out as local broadcasts whose actions share ACTION_PREFIX, with filename, playlist
 * id or status name as extras. The static currentPlaylist is replaced by loaded and expanded
 * playlists and is read by the save and expand jobs. Cancellation arrives through onStartCommand
 * on the main thread, hence the volatile fields.
 */
package com.telremex.betrandpetojagaperasaan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is built from this prefix, so receivers can match them
	 * through getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.sampledev.betrandpetojagaperasaan.Audioplayer_1580963384_30c30b955d.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.sampledev.betrandpetojagaperasaan.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.sampledev.betrandpetojagaperasaan.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.sampledev.betrandpetojagaperasaan.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.betrandpetojagaperasaan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.betrandpetojagaperasaan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.betrandpetojagaperasaan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.sampledev.betrandpetojagaperasaan.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.sampledev.betrandpetojagaperasaan.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.betrandpetojagaperasaan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFERENCES_FILE = "com.sampledev.betrandpetojagaperasaan.Audioplayer_1580963384_30c30b955d.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * One day: 1*24*60*60*1000 = 86,400,000 ms, which fits in int arithmetic. It is only the
	 * fallback when a load intent lacks the max-age extra.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;
	
	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty. The sendPlaylistLoaded and sendPlaylistExpanded methods replace it.
	 */
	private static Playlist currentPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager; 
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * The in-memory copy used for broadcast extras; the static queries read the persisted copy
	 * instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public PlaylistManager() {
		super("Audioplayer_1580963384_30c30b955d_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A max age of 0 disables the freshness check in loadPlaylist, so a load started here accepts
	 * a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Expands the current playlist with the tracks of the four string arrays and saves it to the
	 * file.
	 */
	static Intent createExpandIntent(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, String filename) {
		Intent intent = new Intent(ACTION_EXPAND, null, context, PlaylistManager.class);
		intent.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		return intent;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since expand intents built by
	 * createExpandIntent save when done.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. A stored name that is no PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Updates the field and the preferences together. commit writes synchronously, so the stored
	 * status is current before any following broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a job already
		// running on the worker thread. The cancel intent is still queued and later ignored in
		// onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {		
		// A loader that is writing during SAVING is left alone so the save is not cut off; an
		// active expander is always cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		} 
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);		
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The extra's default of one day applies only to load intents that do not come
				// from createLoadIntent.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
				Playlist loadedPlaylist;
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is discarded and CANCELLED_LOADING overwrites the status loadPlaylist
					// set.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					} else if (loadedPlaylist != null) {
						sendPlaylistLoaded(loadedPlaylist, filename);
					} else {
						// The broadcast's status extra carries the reason loadPlaylist recorded,
						// such as STALE, NOT_FOUND or ERROR_LOADING.
						sendPlaylistNotLoaded(filename);
					}
				} else {				
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);				
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					// The id is captured first so error broadcasts still name the playlist being
					// expanded.
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Callers must supply all four ids. A missing one defaults to 0, which
					// getStringArray rejects with Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still yields true here; savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.id);
					} else {
						Resources resources = getResources();
						if (resources != null) {
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] tracktypes = null;
							// Stored in the field before the slow work so onStartCommand and
							// onDestroy can cancel it mid-build.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							tracktypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander expander = playlistExpander;
							// The expanded playlist keeps the original's shuffle and repeat modes
							// and its start index and position.
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							expander.startIndex = playlist.startIndex;
							expander.startPosition = playlist.startPosition;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, tracktypes).build();
						}
					}
					
					// A cancelled expander wins over any playlist it may have built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						sendPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// There is no current playlist to expand, so the error carries neither
					// filename nor id.
					sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// A null current playlist or an empty filename ends as ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);				
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));		
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}			
	}	
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in the field so a cancel from the main thread can mark it CANCELLED while open or
		// read is running.
		playlistLoader = new Playlist.PlaylistLoader();
		try {
			// The clock is read before open, so the time spent opening does not add to the age.
			long now = System.currentTimeMillis();
			playlistLoader.open(this, filename);
			// A cancel during open returns null with the status still LOADING; onHandleIntent then
			// reports CANCELLED_LOADING.
			if (!playlistLoader.isCancelled()) {
				if (!playlistLoader.isFailed()) {
					// Example: a timestamp from 2 days ago gives 172,800,000 ms, which is over a
					// one-day limit and so STALE. A future timestamp gives a negative age, which
					// is also STALE.
					long age = now - playlistLoader.timestamp;
					// a max age of zero or less accepts a playlist of any age
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the loaded broadcast is sent
						// from onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reusing the loader field with status SAVING is what makes onDestroy leave this write
			// running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			try {
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// The filename may be null here, in which case sendError omits that extra.
			sendError(filename, null);
		}
	}
	
	private void sendPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so any receiver calling getCurrentPlaylist sees the new playlist.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void sendPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status as it stands when sent, which loadPlaylist set on the way here.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}
	
	private void sendPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The status name is always included; filename and playlist id are added only when non-null.
	 */
	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		} 
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
