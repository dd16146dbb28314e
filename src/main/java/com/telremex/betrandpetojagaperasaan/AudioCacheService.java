/*
 * Keeps a cache of downloaded audio entries for one selected cache file inside an Android service,
 * and coordinates separate loader, saver, downloader and updater services through started intents
 * and local broadcasts. Callers reach it by binding (onBind hands out a ServiceBinder) or by start
 * intents handled in onStartCommand, and onCreate must run first because it sets up the local
 * broadcast manager, the notification channel and the four receivers that take the workers'
 * results. Each worker result comes back to an inner receiver, which updates the current
 * AudioCacheMap and re-broadcasts an AudioCache.broadcast.* intent to clients. A static registry
 * maps cache filenames to AudioCacheMap objects, so maps outlive a switch of the selected file and
 * can be looked up by name. Download starts raise a foreground counter and results lower it; at
 * zero the service saves if entries changed since the last save and leaves the foreground.
 */
package com.telremex.betrandpetojagaperasaan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.telremex.betrandpetojagaperasaan.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi directly, so a bound client calls these methods on the service object
 * wrapped by ServiceBinder.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Given to every map the service adopts (the initial map, new maps in switchCache, merged maps
	 * in the loader receiver), so delete results from whichever map is current become DELETED or
	 * ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
		public void onDeleteResult(String filename, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(filename, path);
			} else {
				broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Built while the service object is constructed, before onCreate; its status listener is
	 * attached only in onCreate.
	 */
	private AudioCacheMap audioCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
	/**
	 * Static, so maps registered here stay reachable by filename across service instances; created
	 * lazily on the first registration.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * An empty value means no cache file is selected yet; selectFile relies on this to carry the
	 * entries gathered so far into the first selected file.
	 */
	private String currentFilename = "";
	/**
	 * The three times are System.currentTimeMillis values; lastSaveTime takes saveStartTime rather
	 * than the time a save ends, so a change made while a save is running still counts as unsaved.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;
	/**
	 * Names of downloads whose results should lower activeDownloads; set back to null whenever the
	 * last name is removed, so every reader checks for null first.
	 */
	private Set<String> pendingFiles;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the save in flight; startSaver will not start a second save under the same name
	 * until a saver result clears it.
	 */
	private String pendingSaveFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * One count per startForegroundNotification call; result handlers lower it, clamp it at zero
	 * and leave the foreground when it reaches zero.
	 */
	private int activeDownloads;
	/**
	 * Name of the load in flight, checked by startLoader and by the loader receiver's non-merge
	 * branches.
	 */
	private String loadingFilename;
	/**
	 * A loader for this name is started once the pending save ends; cleared as soon as such a
	 * loader starts.
	 */
	private String queuedFilename = "";
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private StatusListener listener;
	/**
	 * Set in onCreate; every broadcast helper sends through it, so none of them may run before
	 * onCreate.
	 */
	LocalBroadcastManager localBroadcast;

	/**
	 * Every call raises the counter and reuses the same notification id, so several downloads
	 * share one notification instead of adding one each.
	 */
	private void startForegroundNotification(Notification notification) {
		this.activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Null or empty names are ignored. A null map removes the entry, since ConcurrentHashMap
	 * accepts no null values.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap audioCacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (audioCacheMap != null) {
				cacheMaps.put(filename, audioCacheMap);
				return;
			}
			cacheMaps.remove(filename);
		}
	}

	/**
	 * Returns null for a null or empty name and before anything was ever registered.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		return (filename == null || filename.length() <= 0 || cacheMaps == null) ? null : cacheMaps.get(filename);
	}

	/**
	 * Sets a notfound_<filename> flag in the service's private preferences; loadAndMerge reads it
	 * and skips that file from then on. apply() writes the change in the background.
	 */
	private static void markNotFound(Context ctx, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	public AudioCacheService() {
	}

	/**
	 * Skips null or empty names, a null map, and a name whose save is already pending. The map is
	 * registered under the name before the saver starts, so a getCacheMap lookup with that name
	 * finds it, and saveStartTime is recorded for the SAVED handler. On API 26 and up
	 * ContextCompat starts it as a foreground service.
	 */
	private void startSaver(String filename, AudioCacheMap audioCacheMap) {
		if (!(filename == null || filename.length() <= 0 || audioCacheMap == null || filename.equals(this.pendingSaveFilename))) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.registerCacheMap(filename, audioCacheMap);
			intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.FILENAME", filename);
			this.pendingSaveFilename = filename;
			this.saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * With no registered map for the name, a fresh map is created, registered and filled by a
	 * loader run, and whatever the current map held is left behind. With a registered map, that
	 * map gets this service's listeners and, when migrateExisting is set and it differs from the
	 * current map, its merge is called with the current map before it becomes current. In both
	 * cases currentFilename is updated last.
	 */
	private void switchCache(String filename, boolean migrateExisting) {
		AudioCacheMap cached = getCacheMap(filename);
		if (cached == null) {
			this.audioCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			this.audioCache.statusListener = statusListener;
			AudioCacheService.registerCacheMap(filename, this.audioCache);
			startLoader(filename);
		} else {
			cached.deleteListener = deleteListener;
			cached.statusListener = statusListener;
			if (migrateExisting && this.audioCache != null && cached != this.audioCache) {
				cached.merge(this.audioCache);
			}
			this.audioCache = cached;
		}
		this.currentFilename = filename;
	}

	/**
	 * Called when the last counted download ends and from onDestroy, so the current map is written
	 * only when a status change or load came after the last successful save.
	 */
	private void saveCacheIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(this.currentFilename, this.audioCache);
		}
	}

	/**
	 * Sent instead of starting a download when the file is already on disk, so clients still learn
	 * the path.
	 */
	private void broadcastAlreadyInCache(String filename, String path) {
		Intent intent = new Intent();
		intent.setAction("com.telremex.betrandpetojagaperasaan.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.FROM_URI", filename);
		intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.TO_PATH", path);
		this.localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Both times are System.currentTimeMillis values. lastChangeTime is set by status changes and
	 * loads, and lastSaveTime only when the saver reports SAVED, to the time that save started.
	 */
	private boolean hasUnsavedChanges() {
		return this.lastChangeTime > this.lastSaveTime;
	}

	/**
	 * Built once and reused; channel id audio_cache matches the channel made in onCreate. Content
	 * text and progress set on it stick for later builds, which is why startDownload resets the
	 * text to an empty string.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (this.notificationBuilder == null) {
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	/**
	 * Unlike saveCacheIfChanged this ignores the change times, but startSaver still refuses a save
	 * already pending under the same name.
	 */
	private void saveCache(String filename) {
		startSaver(filename, this.audioCache);
	}

	/**
	 * A set, so adding a name twice keeps one entry and one later removal clears it.
	 */
	private void addPending(String filename) {
		if (this.pendingFiles == null) {
			this.pendingFiles = new ArraySet<>();
		}
		this.pendingFiles.add(filename);
	}

	/**
	 * Does nothing for a null or empty name or for the load already in flight. Starting the loader
	 * for the queued name also clears the queue entry.
	 */
	final void startLoader(String filename) {
		if (!(filename == null || filename.length() <= 0 || filename.equals(this.loadingFilename))) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.FILENAME", filename);
			this.loadingFilename = filename;
			startService(intent);
			if (filename.equals(this.queuedFilename)) {
				this.queuedFilename = "";
			}
		}
	}

	/**
	 * This and the setters below delegate to the current map and do nothing after onDestroy has
	 * set the map to null; status changes reach statusListener and so move lastChangeTime.
	 */
	public final void setProgress2(String filename, int progress) {
		if (this.audioCache != null) {
			this.audioCache.setProgress(filename, progress);
		}
	}

	public final void setStatusWithProgress(String filename, int progress, Status status) {
		if (this.audioCache != null) {
			this.audioCache.setProgress(filename, progress, status);
		}
	}

	public final void setStatus(String filename, Status status) {
		if (this.audioCache != null) {
			this.audioCache.setStatus(filename, status);
		}
	}

	/**
	 * Also sent by the updater receiver for downloads that finished into a cache other than the
	 * current one.
	 */
	final void broadcastDownloaded(String filename, String path) {
		Intent intent = new Intent();
		intent.setAction("com.telremex.betrandpetojagaperasaan.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.FROM_URI", filename);
		intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.TO_PATH", path);
		this.localBroadcast.sendBroadcast(intent);
	}

	public final void setAvailable(String filename, boolean available) {
		if (this.audioCache != null) {
			this.audioCache.setAvailable(filename, available);
		}
	}

	/**
	 * Returns true when the name is already pending, when the file is already on disk and
	 * overwrite is false, or when a download was handed to FileDownloader; returns false for a
	 * null or empty name, a missing map or no network. For example, download("x") for an entry
	 * marked downloaded whose file exists sets status READY, broadcasts ALREADY_IN_CACHE and
	 * returns true without needing a network.
	 */
	public final boolean startDownload(String filename, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(filename)) {
			return true;
		}
		if (this.audioCache != null && filename != null && filename.length() > 0) {
			if (!overwrite && this.audioCache.isDownloaded(filename)) {
				String filePath = this.audioCache.getFilePath(filename);
				if (new File(filePath).exists()) {
					this.audioCache.setStatus(filename, Status.READY);
					broadcastAlreadyInCache(filename, filePath);
					return true;
				}
			}
			if (NetworkChecker.isConnected()) {
				// Only a download handed to FileDownloader goes foreground, as only its result
				// lowers the counter again.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				// QUEUED goes through the map's status listener, which stamps lastChangeTime and
				// broadcasts STATUS_CHANGE.
				this.audioCache.setStatus(filename, Status.QUEUED);
				// The result of mkdirs is ignored; it is also false when the directory already
				// exists.
				new File(this.audioCache.getDirectory()).mkdirs();
				// The temp path is stored on the entry, while the downloader is given the final
				// file path as its target.
				String tempPath = this.audioCache.newTempPath(filename);
				audioCache.setTempPath(filename, tempPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.FROM_URI", filename);
				intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.TO_PATH", audioCache.getFilePath(filename));
				intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.AUTOPLAY", autoplay);
				// Tags the download with the cache it belongs to; FileDownloaderReceiver compares
				// this tag with currentFilename to tell whether a result still belongs to the
				// current map or must go to AudioCacheUpdater.
				intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
				intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.OVERWRITE", false);
				ArrayList<String> arrayList = new ArrayList<>();
				arrayList.add("text/html");
				intent.putStringArrayListExtra("com.telremex.betrandpetojagaperasaan.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
				startService(intent);
				// Added after the download starts, so the first status broadcast and a repeated
				// call both see the name as pending; isPending later decides whether a result
				// lowers the counter.
				addPending(filename);
				return true;
			}
		}
		return false;
	}

	/**
	 * Empty string when there is no current map.
	 */
	public final String getCacheDirectory() {
		return this.audioCache != null ? this.audioCache.getDirectory() : "";
	}

	final void broadcastDeleted(String filename, String path) {
		Intent intent = new Intent();
		intent.setAction("com.telremex.betrandpetojagaperasaan.AudioCache.broadcast.DELETED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.FROM_URI", filename);
		intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.TO_PATH", path);
		this.localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE extra and no message, unlike broadcastErrorMessage.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.telremex.betrandpetojagaperasaan.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.FILE", "");
		this.localBroadcast.sendBroadcast(intent);
	}

	/**
	 * The name must not be null. Starts a loader in merge mode without setting loadingFilename, so
	 * repeated calls are not deduplicated; names flagged by markNotFound and the current name are
	 * skipped, and the merge itself happens in the loader receiver.
	 */
	public final void loadAndMerge(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + filename, false);
			}
			if (!notFound && !filename.equals(this.currentFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.FILENAME", filename);
				intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	final void broadcastErrorMessage(String filename, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.telremex.betrandpetojagaperasaan.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.FILE", filename);
		this.localBroadcast.sendBroadcast(intent);
	}

	/**
	 * The name must not be null. With no map, it switches without migration; the same name does
	 * nothing; with no file selected yet, it switches and carries the current entries over;
	 * otherwise the current map is registered and saved under its old name before switching. For
	 * example, with "a" current, selectFile("b") saves "a" and then adopts the registered map for
	 * "b" or loads it.
	 */
	public final void selectFile(String filename) {
		if (filename.length() > 0) {
			if (this.audioCache == null) {
				switchCache(filename, false);
			} else if (!filename.equals(this.currentFilename)) {
				if (this.currentFilename == null || this.currentFilename.length() <= 0) {
					switchCache(filename, true);
				} else {
					registerCacheMap(this.currentFilename, this.audioCache);
					saveCache(this.currentFilename);
					switchCache(filename, false);
				}
			}
		}
	}

	/**
	 * False for a null name and whenever the set is null, which is its empty state.
	 */
	final boolean isPending(String filename) {
		return this.pendingFiles != null && filename != null && this.pendingFiles.contains(filename);
	}

	/**
	 * Never overwrites, never autoplays.
	 */
	public final boolean download(String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * Only a QUEUED or DOWNLOADING entry is cancelled; the counter and pending set change when
	 * FileDownloader's CANCELLED broadcast comes back, not here.
	 */
	public final void cancelDownload(String fromUri) {
		if (!(audioCache == null || fromUri == null || fromUri.length() <= 0)) {
			Status status = audioCache.getStatus(fromUri);
			if (status == Status.QUEUED || status == Status.DOWNLOADING) {
				Intent intent = new Intent("com.telremex.betrandpetojagaperasaan.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.FROM_URI", fromUri);
				intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Returns false with no map, a null or empty name, no network, or an entry not marked
	 * downloaded; otherwise returns true before any deletion has finished. An existing file is
	 * deleted by a FileDeleteTask whose callback updates the entry; a file already gone is marked
	 * unavailable at once with no DELETED broadcast.
	 */
	public final boolean deleteCached(final String fromUri) {
		if (audioCache == null || fromUri == null || fromUri.length() <= 0 || !NetworkChecker.isConnected() || !audioCache.isDownloaded(fromUri)) {
			return false;
		}
		final String path = this.audioCache.getFilePath(fromUri);
		if (!(path == null || path.length() <= 0)) {
			if (new File(path).exists()) {
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					public final void onResult(boolean deleted) {
						if (deleted) {
							AudioCacheService.this.audioCache.setAvailable(fromUri, false);
							AudioCacheService.this.audioCache.setStatus(fromUri, Status.READY);
							AudioCacheService.this.broadcastDeleted(fromUri, path);
							return;
						}
						AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
					}
				}).execute(path);
			} else {
				this.audioCache.setAvailable(fromUri, false);
				this.audioCache.setStatus(fromUri, Status.READY);
			}
		}
		return true;
	}

	/**
	 * CacheItem.empty() stands in for the item when there is no map.
	 */
	public final CacheItem getCacheItem(String filename) {
		return this.audioCache != null ? this.audioCache.getItem(filename) : CacheItem.empty();
	}

	public final boolean containsKey(String filename) {
		return this.audioCache != null && this.audioCache.contains(filename);
	}

	public final boolean isDownloaded(String filename) {
		return this.audioCache != null && this.audioCache.isDownloaded(filename);
	}

	public final String getFilePath(String filename) {
		return this.audioCache != null ? this.audioCache.getFilePath(filename) : "";
	}

	public final String getTempPath(String filename) {
		return this.audioCache != null ? this.audioCache.getTempPath(filename) : "";
	}

	/**
	 * Each bind gets a new ServiceBinder wrapping this service.
	 */
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Sent after a plain load or a merge has been applied to the current map.
	 */
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.telremex.betrandpetojagaperasaan.AudioCache.broadcast.LOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.FILENAME", filename);
		this.localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Receivers are registered only when their field is null, so a second call adds no duplicates;
	 * the fields are reset to null in onDestroy.
	 */
	public void onCreate() {
		super.onCreate();
		this.localBroadcast = LocalBroadcastManager.getInstance(this);
		this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API 26. A low importance has no sound, and a secret
		// notification is hidden on a locked screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			this.notificationManager.createNotificationChannel(notificationChannel);
		}
		// AudioCacheMap.EMPTY is a shared map that is replaced here rather than written to.
		if (this.audioCache == null || this.audioCache == AudioCacheMap.EMPTY) {
			this.audioCache = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
		}
		// Attached here rather than at construction, because statusListener is initialized after
		// audioCache in field order.
		this.audioCache.statusListener = this.statusListener;
		if (this.downloaderReceiver == null) {
			// Every receiver filter also requires the DEFAULT category, which all broadcasts in
			// this class add.
			IntentFilter intentFilter = new IntentFilter("com.telremex.betrandpetojagaperasaan.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.telremex.betrandpetojagaperasaan.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.telremex.betrandpetojagaperasaan.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.telremex.betrandpetojagaperasaan.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.telremex.betrandpetojagaperasaan.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.downloaderReceiver = new FileDownloaderReceiver();
			this.localBroadcast.registerReceiver(this.downloaderReceiver, intentFilter);
		}
		if (this.saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.telremex.betrandpetojagaperasaan.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.telremex.betrandpetojagaperasaan.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.telremex.betrandpetojagaperasaan.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.saverReceiver = new AudioCacheSaverReceiver();
			this.localBroadcast.registerReceiver(this.saverReceiver, intentFilter);
			// Starts from an empty string rather than null, so name comparisons against it simply
			// fail until a save starts.
			this.pendingSaveFilename = "";
		}
		if (this.loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.telremex.betrandpetojagaperasaan.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.telremex.betrandpetojagaperasaan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.telremex.betrandpetojagaperasaan.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.telremex.betrandpetojagaperasaan.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			this.localBroadcast.registerReceiver(this.loaderReceiver, intentFilter);
			this.loadingFilename = "";
		}
		if (this.updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.telremex.betrandpetojagaperasaan.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.telremex.betrandpetojagaperasaan.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.telremex.betrandpetojagaperasaan.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			this.localBroadcast.registerReceiver(this.updaterReceiver, intentFilter);
		}
	}

	/**
	 * Used for both cancelled loads and cancelled saves.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.telremex.betrandpetojagaperasaan.AudioCache.broadcast.CANCELLED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.FILENAME", filename);
		this.localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Receivers come off first so no worker result runs during teardown. The save must happen
	 * before the map is set to null, since it uses the map and currentFilename. Listeners are
	 * detached because the map can stay in the static registry and would otherwise keep calling
	 * into a destroyed service.
	 */
	public void onDestroy() {
		if (this.downloaderReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.pendingSaveFilename = "";
		}
		if (this.loaderReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}
		if (this.updaterReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		saveCacheIfChanged();
		if (this.audioCache != null) {
			this.audioCache.statusListener = null;
			this.audioCache.deleteListener = null;
		}
		this.audioCache = null;
		super.onDestroy();
	}

	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Expects a non-null intent with an action. Returning START_NOT_STICKY means the system
	 * will not restart the service with a null intent.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Returning START_NOT_STICKY also means a start intent lost with the process is not
		// redelivered.
		String action = intent.getAction();
		// START only makes sure the service exists, so onCreate has run.
		if (action.equals("com.telremex.betrandpetojagaperasaan.AudioCache.action.START")) {
			// Starting the service needs no further work
		} else if (action.equals("com.telremex.betrandpetojagaperasaan.AudioCache.action.SAVE_CACHE")) {
			// An empty or missing name falls back to the current file; when both are empty,
			// startSaver ignores the request.
			String filename = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
				filename = this.currentFilename;
			}
			// With ONLY_IF_CHANGED set, nothing is saved unless a change came after the last
			// successful save.
			boolean onlyIfChanged = intent.getBooleanExtra("com.telremex.betrandpetojagaperasaan.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if (action.equals("com.telremex.betrandpetojagaperasaan.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
				filename = this.currentFilename;
			}
			startLoader(filename);
		} else if (action.equals("com.telremex.betrandpetojagaperasaan.AudioCache.action.SET_ITEM")) {
			// Not handled
		} else if (action.equals("com.telremex.betrandpetojagaperasaan.AudioCache.action.DOWNLOAD")) {
			// Missing extras default to no overwrite and no autoplay; a missing FROM_URI makes
			// startDownload return false.
			startDownload(intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.FROM_URI"), intent.getBooleanExtra("com.telremex.betrandpetojagaperasaan.extra.OVERWRITE", false), intent.getBooleanExtra("com.telremex.betrandpetojagaperasaan.extra.AUTOPLAY", false), intent.getParcelableExtra("com.telremex.betrandpetojagaperasaan.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.telremex.betrandpetojagaperasaan.AudioCache.action.DELETE")) {
			deleteCached(intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Passed to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * Handles loader results for both plain loads started by startLoader and merge loads started
	 * by loadAndMerge; the two kinds are told apart by the MERGE_AND_DELETE extra.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = null;
			boolean mergeAndDelete;
			if ("com.telremex.betrandpetojagaperasaan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				filename = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					mergeAndDelete = intent.getBooleanExtra("com.telremex.betrandpetojagaperasaan.extra.MERGE_AND_DELETE", false);
					boolean merged = false;
					// A merge load swaps the current map for the loaded one after merging the
					// current entries into it, re-registers it under the current name, deletes the
					// loaded file from the app's private files, flags the name as not found and
					// drops its registry entry. For example, with "b" current, loadAndMerge("a")
					// leaves "a"'s entries plus "b"'s in the map saved as "b", and "a" is never
					// loaded again.
					if (mergeAndDelete) {
						AudioCacheMap otherCache;
						// A merge load of the current file itself finds no other map, so nothing
						// is merged and neither branch below acts.
						if (filename.equals(currentFilename)) {
							otherCache = null;
						} else {
							otherCache = AudioCacheService.getCacheMap(filename);
						}
						if (otherCache != null) {
							otherCache.deleteListener = deleteListener;
							otherCache.statusListener = statusListener;
							if (otherCache != audioCache && audioCache != null) {
								otherCache.merge(audioCache);
							}
							audioCache = otherCache;
							AudioCacheService.registerCacheMap(currentFilename, audioCache);
							// getFileStreamPath resolves the name inside the app's private files
							// directory; the delete result is ignored.
							File file = getFileStreamPath(filename);
							String absolutePath = file.getAbsolutePath();
							if (file.exists()) {
								new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									public final void onResult(boolean z) {
									}
								}).execute(absolutePath);
							}
							AudioCacheService.markNotFound(AudioCacheService.this, filename);
							AudioCacheService.registerCacheMap(filename, null);
							merged = true;
						}
					}
					if (merged) {
						// Stamping the change time makes the merged map count as unsaved for the
						// next save.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					} else if (!mergeAndDelete && filename.equals(currentFilename)) {
						switchCache(filename, true);
						if (filename.equals(queuedFilename)) {
							queuedFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			} else if ("com.telremex.betrandpetojagaperasaan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// Only the tracked load is reported; merge loads never set loadingFilename.
				filename = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.telremex.betrandpetojagaperasaan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				filename = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.FILENAME");
				// A merge load whose file is missing is flagged so loadAndMerge skips it from now
				// on; only the tracked plain load becomes an ERROR broadcast.
				if (intent.getBooleanExtra("com.telremex.betrandpetojagaperasaan.extra.MERGE_AND_DELETE", false)) {
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} else if ("com.telremex.betrandpetojagaperasaan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.FILENAME");
				mergeAndDelete = intent.getBooleanExtra("com.telremex.betrandpetojagaperasaan.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped without a broadcast.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Each saver result is honoured only for the save still pending; all three clear the pending
	 * name and start any queued loader.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = null;
			if ("com.telremex.betrandpetojagaperasaan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				filename = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFilename)) {
					// Example: a save starts at 1000, a status changes at 1500, SAVED arrives at
					// 2000; lastSaveTime becomes 1000, which is below 1500, so the map still
					// counts as changed and the next saveCacheIfChanged writes it again.
					lastSaveTime = saveStartTime;
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.telremex.betrandpetojagaperasaan.AudioCache.broadcast.SAVED");
					savedIntent.addCategory("android.intent.category.DEFAULT");
					savedIntent.putExtra("com.telremex.betrandpetojagaperasaan.extra.FILENAME", filename);
					localBroadcast.sendBroadcast(savedIntent);
					pendingSaveFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.telremex.betrandpetojagaperasaan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFilename)) {
					broadcastCancelled(filename);
					pendingSaveFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.telremex.betrandpetojagaperasaan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFilename)) {
					broadcastError();
					pendingSaveFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that finished into a cache other than the
	 * current one. A key still pending here was forwarded by FileDownloaderReceiver without
	 * counting it down, so the counter is lowered here instead; other keys only produce the
	 * DOWNLOADED broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String key;
			if ("com.telremex.betrandpetojagaperasaan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				key = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.PATH");
					if (intent.getBooleanExtra("com.telremex.betrandpetojagaperasaan.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.telremex.betrandpetojagaperasaan.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								// A cancelled PendingIntent only means autoplay does not happen;
								// the download result is still handled.
								pendingIntent.send();
							} catch (PendingIntent.CanceledException unused) {
							}
						}
					}
					if (isPending(key)) {
						if (pendingFiles != null) {
							pendingFiles.remove(key);
							if (pendingFiles.isEmpty()) {
								pendingFiles = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.telremex.betrandpetojagaperasaan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Cancelled and failed updater runs send no client broadcast; they only release a
				// pending key and the counter.
				key = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingFiles != null) {
						pendingFiles.remove(key);
						if (pendingFiles.isEmpty()) {
							pendingFiles = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCacheIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.telremex.betrandpetojagaperasaan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingFiles != null) {
						pendingFiles.remove(key);
						if (pendingFiles.isEmpty()) {
							pendingFiles = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCacheIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. forCurrent is true when the download was tagged with the
	 * current cache name; otherwise a result is still applied if the current map holds the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.AUDIO_CACHE_FILENAME");
			boolean forCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
			String path;
			String key;
			Intent intent2;
			// A DOWNLOADING report also marks the key pending, so later results for it lower the
			// counter; the clamp at zero stops the counter going below zero.
			if ("com.telremex.betrandpetojagaperasaan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				key = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.FROM_URI");
				if (key != null && key.length() > 0 && (forCurrent || audioCache.contains(key))) {
					path = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.TO_PATH");
					audioCache.setStatus(key, Status.DOWNLOADING);
					addPending(key);
					intent2 = new Intent();
					intent2.setAction("com.telremex.betrandpetojagaperasaan.AudioCache.broadcast.DOWNLOADING");
					intent2.addCategory("android.intent.category.DEFAULT");
					intent2.putExtra("com.telremex.betrandpetojagaperasaan.extra.FROM_URI", key);
					intent2.putExtra("com.telremex.betrandpetojagaperasaan.extra.TO_PATH", path);
					localBroadcast.sendBroadcast(intent2);
				}
			}
			if ("com.telremex.betrandpetojagaperasaan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				boolean counted;
				key = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (forCurrent || audioCache.contains(key)) {
						path = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.TO_PATH");
						audioCache.setAvailable(key, true);
						audioCache.setStatus(key, Status.DOWNLOADED);
						if (intent.getBooleanExtra("com.telremex.betrandpetojagaperasaan.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.telremex.betrandpetojagaperasaan.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException unused) {
								}
							}
						}
						// Decided before the key is removed, because isPending would be false
						// afterwards.
						counted = forCurrent || isPending(key);
						if (pendingFiles != null) {
							pendingFiles.remove(key);
							if (pendingFiles.isEmpty()) {
								pendingFiles = null;
							}
						}
						broadcastDownloaded(key, path);
						if (counted) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
					// For a download tagged with another cache, all original extras are forwarded
					// to AudioCacheUpdater together with KEY and PATH so it can update that cache;
					// its outcome returns through AudioCacheUpdaterReceiver. If the current map
					// also holds the key, both this branch and the one above run.
					if (!forCurrent) {
						path = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.TO_PATH");
						if (!(audioCacheFilename == null || audioCacheFilename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty())) {
							intent2 = new Intent("com.telremex.betrandpetojagaperasaan.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								intent2.putExtras(intent.getExtras());
							}
							intent2.putExtra("com.telremex.betrandpetojagaperasaan.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							intent2.putExtra("com.telremex.betrandpetojagaperasaan.extra.KEY", key);
							intent2.putExtra("com.telremex.betrandpetojagaperasaan.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, intent2);
						}
					}
				}
			} else if ("com.telremex.betrandpetojagaperasaan.FileDownloader.broadcast.PROGRESS".equals(action)) {
				key = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.FROM_URI");
				if (key != null && key.length() > 0 && (forCurrent || audioCache.contains(key))) {
					// The long byte counts are narrowed to int for the notification's progress
					// bar, with the total as maximum.
					long progress = intent.getLongExtra("com.telremex.betrandpetojagaperasaan.extra.PROGRESS_BYTES", 0);
					long length = intent.getLongExtra("com.telremex.betrandpetojagaperasaan.extra.TOTAL_BYTES", 0);
					path = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.TO_PATH");
					String shownName = "";
					if (path != null) {
						// Show only the file name part of the target path
						shownName = path;
						// Example: "/data/files/song.mp3" shows "song.mp3"; a path with only
						// backslashes is split at the last one, and a path with neither is shown
						// whole.
						int index = path.lastIndexOf('/');
						if (index < 0) {
							index = path.lastIndexOf('\\');
						}
						if (index >= 0) {
							shownName = path.substring(index + 1);
						}
					}
					notificationManager.notify(R.id.audio_download_notification, getNotificationBuilder().setContentText(shownName).setProgress((int) length, (int) progress, false).build());
				}
			} else if ("com.telremex.betrandpetojagaperasaan.FileDownloader.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.FROM_URI");
				if (key != null && key.length() > 0 && (forCurrent || audioCache.contains(key))) {
					// Status CANCELLED is set even for keys that are neither pending nor tagged
					// current, but only those lower the counter.
					audioCache.setStatus(key, Status.CANCELLED);
					if (forCurrent || isPending(key)) {
						if (pendingFiles != null) {
							pendingFiles.remove(key);
							if (pendingFiles.isEmpty()) {
								pendingFiles = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.telremex.betrandpetojagaperasaan.FileDownloader.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.FROM_URI");
				if (key != null && key.length() > 0 && (forCurrent || audioCache.contains(key))) {
					audioCache.setStatus(key, Status.ERROR);
					String errorMessage = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.ERROR_MESSAGE");
					// With no message the generic error is sent; otherwise the message goes out
					// tagged with the key.
					if (errorMessage == null || errorMessage.length() <= 0) {
						broadcastError();
					} else {
						broadcastErrorMessage(key, errorMessage);
					}
					if (forCurrent || isPending(key)) {
						if (pendingFiles != null) {
							pendingFiles.remove(key);
							if (pendingFiles.isEmpty()) {
								pendingFiles = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Every status change on the attached map stamps lastChangeTime, which hasUnsavedChanges
	 * compares with lastSaveTime, then broadcasts STATUS_CHANGE with the status name and passes
	 * the change to listener when one is set.
	 */
	private StatusListener statusListener = new StatusListener() {
		public void onStatusChanged(String filename, Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.telremex.betrandpetojagaperasaan.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.STATUS", status.name());
			intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.FILE", filename);
			localBroadcast.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(filename, status);
			}
		}
	};
}
