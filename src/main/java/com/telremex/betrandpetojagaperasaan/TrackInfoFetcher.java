package com.telremex.betrandpetojagaperasaan;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

/**
 * Reads the ID3v2 tag at the start of a track (an http, https or file URL) off the main thread.
 * The callback hears the result on this thread: a TrackInfo, or a status (-3 for an HTTP error,
 * -1 for a failed read) followed by null.
 */
public class TrackInfoFetcher extends Thread {

	public interface Callback {
		void onTrackInfo(TrackInfo trackInfo);

		void onStatus(String message, int code);
	}

	private final String path;
	private final Callback callback;

	public TrackInfoFetcher(String path, Callback callback) {
		this.path = path;
		this.callback = callback;
	}

	@Override
	public void run() {
		TrackInfo info = null;
		try {
			URLConnection connection = new URL(this.path).openConnection();
			// File URLs have no response code; 0 lets them through to the read.
			int code = connection instanceof HttpURLConnection ? ((HttpURLConnection) connection).getResponseCode() : 0;
			if (code >= 400) {
				// info stays null, so onTrackInfo(null) follows.
				this.callback.onStatus("HTTP " + code, -3);
			} else {
				try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
					byte[] header = new byte[10];
					// Fewer than ten bytes throws EOFException, reported as -1.
					in.readFully(header);
					byte[] tag = null;
					if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
						// The tag's size after its header, seven bits to a byte.
						int size = (header[6] & 0x7f) << 21 | (header[7] & 0x7f) << 14 | (header[8] & 0x7f) << 7 | (header[9] & 0x7f);
						// For example, size bytes 00 00 02 01 give 2 << 7 | 1 = 257, so the array
						// holds 267 bytes.
						tag = Arrays.copyOf(header, 10 + size);
						in.readFully(tag, 10, size);
					}
					info = new TrackInfo(tag);
				}
			}
		} catch (IOException e) {
			// info is still null here.
			this.callback.onStatus(e.toString(), -1);
		}
		// Always called once, even after onStatus.
		this.callback.onTrackInfo(info);
	}
}
