/*
 * Accepts two kinds of start intent. A cancel is recorded at once in a shared set by
 * onStartCommand. A download request has no action and waits its turn on the single worker thread.
 * The worker checks for a pending cancel and skips an existing target unless overwrite is set. It
 * then streams the URI into the .part file, checking the cancel set once per buffer. It reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcast.
 */
package com.telremex.betrandpetojagaperasaan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI at a time into a temporary file beside its target path, and moves the file
 * to the target path once complete. Every broadcast carries the request's extras. Cancel
 * requests are caught in onStartCommand, so they reach the running download.
 */
public class FileDownloader extends IntentService {
	/**
	 * URIs to stop: added on the main thread, taken on the worker thread.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	/**
	 * Set in onCreate, before any intent reaches the worker thread.
	 */
	private LocalBroadcastManager localBroadcast;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcast = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Recorded here on the main thread because onHandleIntent handles intents one at a time; a
		// cancel queued behind a running download would otherwise only be seen after that download
		// ended.
		if (intent != null && "com.telremex.betrandpetojagaperasaan.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			this.cancelled.add(intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.FROM_URI"));
		}
		// The cancel intent is still queued, but onHandleIntent returns at once for it because it
		// has an action.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A download request has no action; a cancel was handled in onStartCommand.
		if (intent == null || intent.getAction() != null) {
			return;
		}
		String fromUri = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.FROM_URI");
		File target = new File(intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.TO_PATH"));
		// Matches AudioCacheMap.newTempPath when the target is that map's file path for the URI.
		File temp = new File(target.getPath() + ".part");
		// A cancel that arrived while this request waited in the queue ends it before any network
		// access; removing the entry lets a later request for the same URI run.
		if (this.cancelled.remove(fromUri)) {
			broadcast(intent, "com.telremex.betrandpetojagaperasaan.FileDownloader.broadcast.CANCELLED");
			return;
		}
		// An existing file counts as downloaded straight away, with no progress broadcast.
		if (target.exists() && !intent.getBooleanExtra("com.telremex.betrandpetojagaperasaan.extra.OVERWRITE", false)) {
			broadcast(intent, "com.telremex.betrandpetojagaperasaan.FileDownloader.broadcast.DOWNLOADED");
			return;
		}
		try {
			URLConnection connection = new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.telremex.betrandpetojagaperasaan.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Non-HTTP connections get code 0 and skip the status check; for HTTP, a 404 throws an
			// IOException reading like "HTTP 404 Not Found".
			int code = connection instanceof HttpURLConnection ? ((HttpURLConnection) connection).getResponseCode() : 0;
			if (code >= 400) {
				throw new IOException("HTTP " + code + " " + ((HttpURLConnection) connection).getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra("com.telremex.betrandpetojagaperasaan.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared: "text/html; charset=UTF-8" is
			// checked as "text/html".
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
				throw new IOException("Refused content type " + type);
			}
			broadcast(intent, "com.telremex.betrandpetojagaperasaan.FileDownloader.broadcast.DOWNLOADING");
			// This is -1 when the server sends no length.
			long total = connection.getContentLengthLong();
			long done = 0;
			// Starting at 0 guarantees that the first buffer always sends progress.
			long lastProgressTime = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; ) {
					if (this.cancelled.remove(fromUri)) {
						// -1 marks a cancel, since the byte count is never negative otherwise.
						done = -1;
						break;
					}
					out.write(buffer, 0, count);
					done += count;
					// Progress goes out at most twice a second, and once more at the end.
					if (System.currentTimeMillis() - lastProgressTime >= 500) {
						lastProgressTime = System.currentTimeMillis();
						broadcastProgress(intent, done, total);
					}
				}
			}
			// Checked after the streams have closed, so the partial file can be deleted.
			if (done < 0) {
				temp.delete();
				broadcast(intent, "com.telremex.betrandpetojagaperasaan.FileDownloader.broadcast.CANCELLED");
				return;
			}
			// An unknown total is replaced by the bytes received, so the final progress reads
			// complete: 5000 bytes with a total of -1 is reported as 5000 of 5000.
			broadcastProgress(intent, done, total > 0 ? total : done);
			// A failed rename is turned into an IOException, so the catch deletes the temporary
			// file and reports ERROR.
			if (!temp.renameTo(target)) {
				throw new IOException("Unable to move the download to " + target);
			}
			broadcast(intent, "com.telremex.betrandpetojagaperasaan.FileDownloader.broadcast.DOWNLOADED");
		} catch (IOException e) {
			// Covers connection, HTTP status, content type, read, write and rename failures alike;
			// the error broadcast adds the exception's text to the request's extras.
			temp.delete();
			Intent error = result(intent, "com.telremex.betrandpetojagaperasaan.FileDownloader.broadcast.ERROR");
			error.putExtra("com.telremex.betrandpetojagaperasaan.extra.ERROR_MESSAGE", e.toString());
			this.localBroadcast.sendBroadcast(error);
		}
	}

	/**
	 * A broadcast of the given action with all the request's extras.
	 */
	private Intent result(Intent request, String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, so listeners get back FROM_URI, TO_PATH and whatever
		// else the requester set.
		intent.putExtras(request);
		return intent;
	}

	private void broadcast(Intent request, String action) {
		this.localBroadcast.sendBroadcast(result(request, action));
	}

	private void broadcastProgress(Intent request, long done, long total) {
		Intent intent = result(request, "com.telremex.betrandpetojagaperasaan.FileDownloader.broadcast.PROGRESS");
		// Both values are longs; the total is -1 when unknown, except in the final progress
		// broadcast.
		intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.PROGRESS_BYTES", done);
		intent.putExtra("com.telremex.betrandpetojagaperasaan.extra.TOTAL_BYTES", total);
		this.localBroadcast.sendBroadcast(intent);
	}
}
