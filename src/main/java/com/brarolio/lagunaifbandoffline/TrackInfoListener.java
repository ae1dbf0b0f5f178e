/*
 * Receives loaded track metadata, or null when the file has none.
 */
package com.brarolio.lagunaifbandoffline;

interface TrackInfoListener {
	void onTrackInfoLoaded(TrackInfo trackInfo);
}
