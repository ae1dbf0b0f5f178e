/*
 * Holds the latest playlist, replaced whenever one is loaded or expanded.
 */
package com.brarolio.lagunaifbandoffline;

final class AudioService {
	private static Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
