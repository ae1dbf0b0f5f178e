/*
 * Reads artist, album and year from an audio file path on a background thread, then on the main
 * thread runs onError if the retriever threw a RuntimeException, or else calls the listener with
 * the result.
 */
package com.brarolio.lagunaifbandoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

final class TrackInfoLoader extends AsyncTask<String, Void, TrackInfo> {
	private final TrackInfoListener listener;
	private final Runnable onError;
	private volatile boolean failed;

	TrackInfoLoader(TrackInfoListener listener, Runnable onError) {
		this.listener = listener;
		this.onError = onError;
	}

	@Override
	protected TrackInfo doInBackground(String... paths) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(paths[0]);
			final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// A file with none of the three tags gives the listener null, not an error.
			if ((artist == null) && (album == null) && (year == null))
				return null;
			return new TrackInfo(artist, album, year);
		}
		catch (RuntimeException e) {
			// Set on the worker thread and read in onPostExecute; setDataSource throws
			// IllegalArgumentException for a bad path.
			failed = true;
			return null;
		}
		finally {
			try {
				retriever.release();
			}
			catch (IOException e) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		if (failed)
			onError.run();
		else
			listener.onTrackInfoLoaded(trackInfo);
	}
}
