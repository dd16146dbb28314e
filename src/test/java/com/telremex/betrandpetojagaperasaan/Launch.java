package com.telremex.betrandpetojagaperasaan;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, with Robolectric as the host (the README's start command runs it): sets the
 * launcher up, hands each service it starts to that service, and prints the titles the grid shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		AudioPlayer player = Robolectric.buildActivity(AudioPlayer.class).setup().get();
		// Returns only when no further service is started, so the grid holds the titles they
		// loaded.
		Host.runStartedServices();
		ViewGroup grid = player.findViewById(R.id.track_grid);
		for (int i = 0; i < grid.getChildCount(); i++) {
			// No assertion: this run fails only if setup or a service throws.
			System.out.println(((TextView) grid.getChildAt(i)).getText());
		}
	}
}
