/*
 * A callback that receives the TrackTags read for a track.
 */
package com.telremex.betrandpetojagaperasaan;

public interface TrackTagsListener {

	void onTrackTags(TrackTags tags);
}
