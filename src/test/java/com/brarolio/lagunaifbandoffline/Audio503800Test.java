/*
 * Robolectric tests of the track list screen, run through Host as fresh app processes: launching,
 * track info for each kind of track, info kept across recreation, and download and delete from the
 * menu. launchWith writes the playlist file before launch, so the screen loads it instead of
 * expanding the resource arrays. trackInfo long-presses a row, runs the main thread and every
 * started service until idle, and returns the shown alert's message.
 */
package com.brarolio.lagunaifbandoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio503800Test {
	/**
	 * These are menu positions clicked by Host.longPress, not the item ids 1 to 3 that the screen
	 * assigns.
	 */
	private static final int TRACK_INFO = 0;
	private static final int DOWNLOAD = 1;
	private static final int DELETE = 2;
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Each row is built through the adapter's getView, so the text reflects the cache state at the
	 * time of the call.
	 */
	private static List<String> rows(Audio503800 activity, int textId) {
		final ListView list = activity.findViewById(R.id.tracks);
		final List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
		return rows;
	}

	/** Launches the screen on a playlist file of the tracks given, as file, title, description and type. */
	private Audio503800 launchWith(String... tracks) throws Exception {
		final Playlist.Expander expander = new Playlist.Expander("test", new ArrayList<AudioItem>());
		// Tracks come in groups of four strings; a count that is not a multiple of four makes
		// tracks[i + 3] throw.
		for (int i = 0; i < tracks.length; i += 4) {
			expander.expandWith(new String[] {tracks[i]}, new String[] {tracks[i + 1]},
				new String[] {tracks[i + 2]}, new String[] {tracks[i + 3]});
		}
		// The file name must match the screen's PLAYLIST_FILENAME, or the launch will not find it.
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("audio503800.playlist", 0))) {
			new Playlist.PlaylistFile(expander.build()).write(out);
		}
		return host.launch();
	}

	private String trackInfo(Audio503800 activity, int row) throws Exception {
		Host.longPress(activity, row, TRACK_INFO);
		// Running drains the loaders and resolvers that the menu choice started, so the dialog is
		// final when it is read.
		host.run();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	@Test
	public void launchesFromTheLauncherIntent() throws Exception {
		// With no playlist file, the first launch expands the arrays and saves them, giving SAVED;
		// a new Host then loads that file, giving FRESH.
		Audio503800 activity = host.launch();
		final List<String> titles = Arrays.asList(host.app.getResources().getStringArray(R.array.audio503800_titles));
		assertEquals(titles, rows(activity, android.R.id.text1));
		assertEquals(PlaylistState.SAVED, Audio503800_PlaylistManager.readStatus(host.app));
		assertTrue(host.app.getFileStreamPath("audio503800.playlist").exists());

		host = new Host();
		activity = host.launch();
		assertEquals(titles, rows(activity, android.R.id.text1));
		assertEquals(PlaylistState.FRESH, Audio503800_PlaylistManager.readStatus(host.app));

		final View header = activity.findViewById(R.id.header);
		header.setPadding(0, 4, 0, 4);
		// The header is measured at an exact width of 640 with an unspecified height, after its
		// padding has been set.
		header.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(368, header.getMeasuredHeight());

		// a reference view that is no ancestor, such as a sibling, is looked for up to the window's root
		final AspectRatioImageView beside = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
			.addAttribute(R.attr.referenceView, "@id/tracks").addAttribute(R.attr.widthRatio, "0.5").build());
		((ViewGroup) header.getParent()).addView(beside);
		// Nothing is asserted here: the test needs only that measuring completes.
		beside.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	}

	@Test
	public void showsTrackInfoForEachKindOfTrack() throws Exception {
		// The two served files can be downloaded; each stream URL has a 7.html page whose body
		// becomes the now-playing text.
		final String track = host.serve("/track.mp3", "audio/mpeg", "ID3");
		final String broken = host.serve("/broken.mp3", "audio/mpeg", "???");
		final String stream = host.serve("/stream", "audio/mpeg", "");
		host.serve("/stream/7.html", "text/html", "<html><body>1,1,15,625,1,128,Laguna IF Band - Live, Again</body></html>");
		final String other = host.serve("/other", "audio/mpeg", "");
		host.serve("/other/7.html", "text/html", "<html><body><p>Server is down</p></body></html>");
		final Audio503800 activity = launchWith(
			track, "Track", "A track", "file",
			"http://127.0.0.1:9/away.mp3", "Away", "Not here", "file",
			stream, "Radio", "Live", "shoutcast",
			other, "Other", "Down", "shoutcast",
			broken, "Broken", "Unreadable", "file");
		// Rows 0 and 4 are downloaded so that they take the tag path; the retriever shadow is then
		// given tags for one file and an exception for the other.
		Host.longPress(activity, 0, DOWNLOAD);
		Host.longPress(activity, 4, DOWNLOAD);
		host.run();
		final String path = host.cache.get().getPath(track);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Laguna IF Band");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Offline");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2012");
		ShadowMediaMetadataRetriever.addException(
			org.robolectric.shadows.util.DataSource.toDataSource(host.cache.get().getPath(broken)), new IllegalArgumentException());

		// Covers all four paths: tags from a cached file, description only for an unreachable
		// file, a stream's page text, and the stripped HTML fallback.
		assertEquals("Title: Track\nArtist: Laguna IF Band\nAlbum: Offline\nYear: 2012\nDescription: A track", trackInfo(activity, 0));
		assertEquals("Title: Away\nDescription: Not here", trackInfo(activity, 1));
		assertEquals("Title: Radio\nNow playing: Laguna IF Band - Live, Again\nDescription: Live", trackInfo(activity, 2));
		assertEquals("Title: Other\nNow playing: Server is down\nDescription: Down", trackInfo(activity, 3));

		// The last alert is dismissed first, so the check below shows that the failing track
		// reopens no dialog.
		final Dialog shown = ShadowDialog.getLatestDialog();
		shown.dismiss();
		Host.longPress(activity, 4, TRACK_INFO);
		host.run();
		// The broken file's retriever throws, so the loader's error path shows this toast.
		assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertFalse(shown.isShowing());
	}

	@Test
	public void trackInfoIsKeptWhenTheScreenIsRecreated() throws Exception {
		final String text = trackInfo(launchWith("http://127.0.0.1:9/away.mp3", "Away", "Not here", "file"), 0);
		// Recreation passes through onSaveInstanceState and onCreate with the "trackInfo" array.
		host.screen.recreate();
		// Robolectric doesn't restore managed dialogs: the new screen builds dialog 2 as a device's would
		final Dialog dialog = ((Audio503800) host.screen.get()).onCreateDialog(2);
		assertEquals(text, shadowOf((AlertDialog) dialog).getMessage().toString());
	}

	@Test
	public void downloadsAndDeletesFromTheMenu() throws Exception {
		final String track = host.serve("/track.mp3", "audio/mpeg", "ID3");
		final Audio503800 activity = launchWith(track, "Track", "A track", "file");
		// The offline mark is empty before the download, shows after it, and is gone with the file
		// after the delete.
		assertEquals(Arrays.asList(""), rows(activity, android.R.id.text2));

		Host.longPress(activity, 0, DOWNLOAD);
		host.run();
		final String offline = host.app.getString(R.string.available_offline);
		assertEquals(Arrays.asList(offline), rows(activity, android.R.id.text2));
		final File file = new File(host.cache.get().getPath(track));
		assertTrue(file.exists());

		Host.longPress(activity, 0, DELETE);
		host.run();
		assertEquals(Arrays.asList(""), rows(activity, android.R.id.text2));
		assertFalse(file.exists());
	}
}
