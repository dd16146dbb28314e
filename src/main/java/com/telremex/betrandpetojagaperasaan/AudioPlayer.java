package com.telremex.betrandpetojagaperasaan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the playlist's tracks in a column grid. Tapping a track shows its info,
 * read from the track's tag by a TrackInfoFetcher while a progress dialog (3) shows, in dialog 2.
 */
public class AudioPlayer extends Activity {
	/**
	 * Both the playlist's id and the file name it is loaded from and expanded into.
	 */
	static final String PLAYLIST_FILENAME = "playlist";

	/**
	 * The fetcher's last status message for codes -3 and -1, cleared when a result arrives.
	 */
	String trackInfoMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	/**
	 * Set once dialog 2 has been filled for a track.
	 */
	boolean showingTrackInfo;
	/**
	 * The title and text dialog 2 shows.
	 */
	String trackInfoTitle;
	String trackInfoText;
	private final List<AudioItem> tracks = new ArrayList<>();

	/**
	 * tracks is read here and changed only in playlistReceiver, and local broadcasts arrive on the
	 * main thread.
	 */
	private final RecyclerView.Adapter<RecyclerView.ViewHolder> trackAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		@Override
		public int getItemCount() {
			return tracks.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			TextView title = new TextView(parent.getContext());
			// Padding is in pixels, not dp.
			title.setPadding(24, 24, 24, 24);
			return new RecyclerView.ViewHolder(title) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			AudioItem item = tracks.get(position);
			((TextView) holder.itemView).setText(item.title);
			// The listener is set on each bind, so a recycled view opens the track now at its
			// position.
			holder.itemView.setOnClickListener(view -> showTrackInfo(item));
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both LOADED and EXPANDED take the else branch and reload the list from the current
			// playlist.
			if ((PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				// First run: the bundled tracks become the playlist, saved for the next run.
				Playlist playlist = new Playlist();
				playlist.id = PLAYLIST_FILENAME;
				PlaylistManager.setCurrentPlaylist(playlist);
				startService(PlaylistManager.createExpandIntent(AudioPlayer.this, R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types, PLAYLIST_FILENAME));
			} else {
				// The list is replaced whole and the adapter told of a full change.
				tracks.clear();
				tracks.addAll(PlaylistManager.getCurrentPlaylist().tracks);
				trackAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_player);
		RecyclerView grid = findViewById(R.id.track_grid);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		grid.setAdapter(this.trackAdapter);
		// Registered before the load starts, so its result broadcast cannot be missed.
		IntentFilter filter = new IntentFilter(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
		startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
		super.onDestroy();
	}

	void showTrackInfo(AudioItem item) {
		// Every outcome of the fetch removes dialog 3.
		showDialog(3);
		new TrackInfoFetcher(item.path, new AudioPlayerTrackInfoCallback(this, item)).start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is built once with the title and text of that moment and then reused, so each
		// outcome removes it before showing it again.
		if (id == 2) {
			return new AlertDialog.Builder(this).setTitle(this.trackInfoTitle).setMessage(this.trackInfoText).setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			return progress;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * On the fetcher's thread: the failure toast, the untagged track's info, or the tagged
	 * track's, each on the UI thread.
	 */
	static void deliverTrackInfo(Activity player, TrackInfo info, Runnable failed, Runnable untagged, TrackTagsListener tagged) {
		if (info == null) {
			player.runOnUiThread(failed);
		} else if (info.tag == null) {
			player.runOnUiThread(untagged);
		} else {
			// Tags are parsed here on the fetcher's thread; only the listener call runs on the UI
			// thread.
			TrackTags tags = TrackTags.read(info.tag);
			player.runOnUiThread(() -> tagged.onTrackTags(tags));
		}
	}

	static void handleTrackInfo(AudioPlayer player, AudioItem item, TrackInfo info) {
		deliverTrackInfo(player, info, new AudioPlayerTrackInfoFailure(player), new AudioPlayerUntaggedTrackInfo(player, item), new AudioPlayerTrackTagsListener(player, item));
	}

	/**
	 * The fetch ended with a result, so its status message no longer applies.
	 */
	static void clearTrackInfoMessage(AudioPlayer player) {
		player.trackInfoMessage = null;
	}

	/**
	 * Puts the info fields into the title and text dialog 2 shows.
	 */
	static void fillTrackInfoDialog(AudioPlayer player) {
		player.trackInfoTitle = player.infoTitle;
		player.trackInfoText = composeTrackInfo(player, player.infoArtist, player.infoAlbum, player.infoGenre, player.infoComment, player.infoDescription);
	}

	/**
	 * Drops the dialog built for an earlier track, so dialog 2 is built anew with this one's.
	 */
	static void removeTrackInfoDialog(AudioPlayer player) {
		player.removeDialog(2);
	}

	/**
	 * One line for each field that is not empty; the last line is shown as it is.
	 */
	static String composeTrackInfo(Context context, String artist, String album, String genre, String comment, String last) {
		StringBuilder text = new StringBuilder();
		// Example: artist "A", album "", genre null, comment "" and last "D" give the formatted
		// artist line, a newline, then D.
		String[] lines = {
			artist != null && !artist.isEmpty() ? context.getString(R.string.track_info_artist, artist) : "",
			album != null && !album.isEmpty() ? context.getString(R.string.track_info_album, album) : "",
			genre != null && !genre.isEmpty() ? context.getString(R.string.track_info_genre, genre) : "",
			comment, last};
		for (String line : lines) {
			if (line != null && !line.isEmpty()) {
				// Newlines go only between lines, so all fields empty give an empty string.
				text.append(text.length() > 0 ? "\n" : "").append(line);
			}
		}
		return text.toString();
	}
}
