/*
 * Fetches the server status page on a background thread, then on the main thread parses the song
 * title and passes the listener the raw page with a result code, followed by TrackMetadata or
 * null.
 */
package com.brarolio.lagunaifbandoffline;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the song now playing from a SHOUTcast server's status page, 7.html. */
final class TrackResolver extends AsyncTask<String, Void, String> {
	interface LoadListener {
		void onTrackResolved(TrackMetadata metadata);

		void onFileNameReceived(String fileNameHTML, int result);
	}

	private static final Pattern STATUS_PAGE = Pattern.compile("<body>([^<]*)", Pattern.CASE_INSENSITIVE);
	private final LoadListener listener;

	TrackResolver(LoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... streamUrls) {
		try {
			final URLConnection connection = new URL(streamUrls[0].replaceAll("/+$", "") + "/7.html").openConnection();
			// SHOUTcast servers answer the status page only to browsers
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try (InputStream in = connection.getInputStream()) {
				final Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
				// The \A delimiter makes the whole body one token; an empty body gives "".
				return scanner.hasNext() ? scanner.next() : "";
			}
		}
		catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String page) {
		TrackMetadata metadata = null;
		// Codes: -2 fetch failed, -3 no body text or fewer than seven fields, -1 empty title, 0
		// title found.
		int result = -2;
		if (page != null) {
			final Matcher matcher = STATUS_PAGE.matcher(page);
			// seven comma-separated fields, the seventh the song now playing
			final String[] fields = matcher.find() ? matcher.group(1).split(",", 7) : new String[0];
			if (fields.length < 7)
				result = -3;
			else if (fields[6].trim().length() == 0)
				result = -1;
			else {
				result = 0;
				metadata = new TrackMetadata(fields[6].trim());
			}
		}
		listener.onFileNameReceived(page, result);
		listener.onTrackResolved(metadata);
	}
}
