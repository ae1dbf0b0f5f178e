/*
 * Holds the title that resolving a stream yields, which the screen shows as "Now playing".
 */
package com.brarolio.lagunaifbandoffline;

final class TrackMetadata {
	final String title;

	TrackMetadata(String title) {
		this.title = title;
	}
}
