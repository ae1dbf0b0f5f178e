/*
 * Immutable playlist track: file location, title, description and track type.
 */
package com.brarolio.lagunaifbandoffline;

final class AudioItem {
	final String file;
	final String title;
	final String description;
	final String trackType;

	AudioItem(String file, String title, String description, String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
