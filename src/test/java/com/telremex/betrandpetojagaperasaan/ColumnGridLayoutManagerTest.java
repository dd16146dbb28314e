/*
 * Checks through Robolectric that ColumnGridLayoutManager picks its span count from the screen
 * configuration. The same 1920 px wide grid, built with 2 spans, is expected to get 3 spans on a
 * 1280dp-wide mdpi tablet and to keep 2 on a 360dp-wide phone.
 */
package com.telremex.betrandpetojagaperasaan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	/** A grid 1920 px wide on a screen whose width over 2 spans is 640 px gets 3 columns of 640 px. */
	private int spanCountOfGrid() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView grid = new RecyclerView(activity);
		ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 2);
		grid.setLayoutManager(layout);
		activity.setContentView(grid, new FrameLayout.LayoutParams(1920, FrameLayout.LayoutParams.MATCH_PARENT));
		// Idling the main looper runs the pending measure and layout passes, so the grid has its
		// real width before the span count is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Guards the premise: if the layout params were not applied, the span check would be
		// testing some other width.
		assertEquals(1920, grid.getWidth());
		return layout.getSpanCount();
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-mdpi")
	public void tabletSpanCountFollowsGridWidth() {
		assertEquals(3, spanCountOfGrid());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-mdpi")
	public void phoneSpanCountStays() {
		assertEquals(2, spanCountOfGrid());
	}
}
