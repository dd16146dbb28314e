/*
 * Checks that FileDeleteTask hands its callback one Boolean per execute call: true when every
 * given path was deleted, and false when any of them could not be, here a file that never existed.
 */
package com.telremex.betrandpetojagaperasaan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDeleteTaskTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void reportsWhetherAllPathsWereDeleted() throws Exception {
		File file = folder.newFile();
		List<Boolean> results = new ArrayList<>();
		new FileDeleteTask(results::add).execute(file.getPath());
		new FileDeleteTask(results::add).execute(file.getPath(), new File(folder.getRoot(), "missing").getPath());
		// waitFor idles the main looper between checks and fails after 10 s, so both results are
		// in before anything is asserted.
		Host.waitFor(() -> results.size() == 2);
		assertFalse(file.exists());
		// The order assumes the first task reports first; the second must give false because
		// "missing" never existed.
		assertEquals(List.of(true, false), results);
	}
}
