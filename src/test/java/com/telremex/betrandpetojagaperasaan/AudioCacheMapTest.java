/*
 * Robolectric tests for AudioCacheMap. They cover least-recently-used eviction with file deletion
 * and a removal report, status notices sent only when the status changes, a merge that keeps this
 * map's entries, and a write and read round trip through byte streams.
 */
package com.telremex.betrandpetojagaperasaan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telremex.betrandpetojagaperasaan.CacheItem.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	private static final String A = "http://localhost/a.mp3";
	private static final String B = "http://localhost/b.mp3";

	@Test
	public void evictsLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
		List<String> reports = new ArrayList<>();
		// Capacity 2: the removal callback records each evicted key and whether its file was
		// deleted.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> reports.add(key + " " + deleted));
		map.setStatus(A, Status.DOWNLOADED);
		map.setStatus(B, Status.DOWNLOADED);
		File fileA = new File(map.getFilePath(A));
		fileA.getParentFile().mkdirs();
		assertTrue(fileA.createNewFile());
		// Touching A makes B the least recently used entry, so adding c evicts B and adding d then
		// evicts A, which gives the expected report order.
		map.getItem(A);
		map.setStatus("http://localhost/c.mp3", Status.QUEUED);
		map.setStatus("http://localhost/d.mp3", Status.QUEUED);
		assertEquals(List.of(B + " true", A + " true"), reports);
		assertFalse(fileA.exists());
		assertFalse(map.contains(A));
		assertTrue(map.contains("http://localhost/d.mp3"));
	}

	@Test
	public void onlyStatusChangesReachTheListener() {
		List<Status> heard = new ArrayList<>();
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.statusListener = (key, status) -> heard.add(status);
		map.setStatus(A, Status.QUEUED);
		// Setting the same status again must stay silent, while setProgress with a new status is
		// heard once and also stores the progress.
		map.setStatus(A, Status.QUEUED);
		map.setProgress(A, 40, Status.DOWNLOADING);
		assertEquals(List.of(Status.QUEUED, Status.DOWNLOADING), heard);
		assertEquals(40, map.getItem(A).progress);
	}

	@Test
	public void mergeKeepsOwnItemsAndAddsMissingOnes() {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setStatus(A, Status.DOWNLOADED);
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setStatus(A, Status.ERROR);
		other.setStatus(B, Status.CANCELLED);
		// A is in both maps and keeps this map's DOWNLOADED; B is only in the other map and is
		// copied in with its CANCELLED status.
		map.merge(other);
		assertEquals(Status.DOWNLOADED, map.getStatus(A));
		assertEquals(Status.CANCELLED, map.getStatus(B));
	}

	@Test
	public void writtenAndReadBackKeepsItems() throws Exception {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setProgress(A, 7, Status.DOWNLOADED);
		map.setAvailable(A, true);
		map.setTempPath(A, "/tmp/a.part");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		map.write(out);
		AudioCacheMap read = new AudioCacheMap(10, null);
		// A fresh map that reads the bytes must get back the status, progress, availability,
		// derived file path and temp path.
		read.read(new ByteArrayInputStream(out.toByteArray()));
		CacheItem item = read.getItem(A);
		assertEquals(Status.DOWNLOADED, item.status);
		assertEquals(7, item.progress);
		assertTrue(read.isDownloaded(A));
		assertEquals(map.getFilePath(A), item.path);
		assertEquals("/tmp/a.part", read.getTempPath(A));
	}
}
