package com.telremex.betrandpetojagaperasaan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then tells the callback on the main thread
 * whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onResult(boolean allDeleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// No paths gives true.
		boolean allDeleted = true;
		for (String path : paths) {
			// &= rather than && so every path is tried after a failure. A path that does not exist
			// counts as a failure.
			allDeleted &= new File(path).delete();
		}
		return allDeleted;
	}

	@Override
	protected void onPostExecute(Boolean allDeleted) {
		// Runs on the main thread.
		this.callback.onResult(allDeleted);
	}
}
