/*
 * Robolectric tests of the playlist manager service, driven by the intents the screen sends: an
 * expansion that is saved and then loaded back, loads that end in error, not found or stale, and
 * cancel requests. Host drains each started service's worker, so broadcasts and the status that
 * readStatus returns are final when checked. The nested subclass injects a cancel in the middle of
 * an expansion.
 */
package com.brarolio.lagunaifbandoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class Audio503800_PlaylistManagerTest {
	private static final String PREFIX = Audio503800_PlaylistManager.getActionPrefix();
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	private Intent expandIntent(String filename) {
		// Like the screen on PLAYLIST_NOT_LOADED, an empty current playlist is set before the
		// expand intent is built from the four arrays.
		Audio503800_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("test", new ArrayList<AudioItem>()).build());
		return Audio503800_PlaylistManager.createExpandIntent(host.app, filename, R.array.audio503800_files,
			R.array.audio503800_titles, R.array.audio503800_descriptions, R.array.audio503800_track_types);
	}

	private static List<String> tracks(Playlist playlist) {
		final List<String> tracks = new ArrayList<>();
		for (AudioItem item : playlist.items)
			tracks.add(item.file + "|" + item.title + "|" + item.description + "|" + item.trackType);
		return tracks;
	}

	@Test
	public void expandsFromTheArraysSavesAndLoadsBack() throws Exception {
		// Recording starts before the service runs, so both broadcasts and their order are caught.
		final List<String> broadcasts = host.record(PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED");
		host.app.startService(expandIntent("test.playlist"));
		host.run();

		final Resources res = host.app.getResources();
		final List<String> expected = new ArrayList<>();
		// The expected tracks are built index by index from the same four arrays the expansion
		// reads.
		for (int i = 0; i < res.getStringArray(R.array.audio503800_files).length; i++) {
			expected.add(res.getStringArray(R.array.audio503800_files)[i] + "|" + res.getStringArray(R.array.audio503800_titles)[i]
				+ "|" + res.getStringArray(R.array.audio503800_descriptions)[i] + "|" + res.getStringArray(R.array.audio503800_track_types)[i]);
		}
		assertEquals(expected, tracks(Audio503800_PlaylistManager.getCurrentPlaylist()));
		assertEquals(Arrays.asList(PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED"), broadcasts);
		assertTrue(host.app.getFileStreamPath("test.playlist").exists());

		// A new Host clears the statics, so the current playlist checked below can only come from
		// the saved file.
		host = new Host();
		final List<String> loaded = host.record(PREFIX + "broadcast.PLAYLIST_LOADED");
		host.app.startService(Audio503800_PlaylistManager.createLoadIntent(host.app, "test.playlist"));
		host.run();
		assertEquals(Arrays.asList(PREFIX + "broadcast.PLAYLIST_LOADED"), loaded);
		assertEquals(expected, tracks(Audio503800_PlaylistManager.getCurrentPlaylist()));
		assertEquals(PlaylistState.FRESH, Audio503800_PlaylistManager.readStatus(host.app));
	}

	@Test
	public void loadEndsInErrorNotFoundOrStale() throws Exception {
		final List<String> broadcasts = host.record(PREFIX + "broadcast.ERROR", PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		// An empty file name ends in ERROR_LOADING with an ERROR broadcast; a missing file ends in
		// NOT_FOUND with PLAYLIST_NOT_LOADED.
		host.app.startService(Audio503800_PlaylistManager.createLoadIntent(host.app, ""));
		host.run();
		assertEquals(PlaylistState.ERROR_LOADING, Audio503800_PlaylistManager.readStatus(host.app));
		host.app.startService(Audio503800_PlaylistManager.createLoadIntent(host.app, "missing.playlist"));
		host.run();
		assertEquals(PlaylistState.NOT_FOUND, Audio503800_PlaylistManager.readStatus(host.app));
		assertEquals(Arrays.asList(PREFIX + "broadcast.ERROR", PREFIX + "broadcast.PLAYLIST_NOT_LOADED"), broadcasts);

		host.app.startService(expandIntent("old.playlist"));
		host.run();
		// Sleeping 20 ms and then allowing a maximum age of 10 ms makes the saved file too old,
		// which gives STALE.
		Thread.sleep(20);
		host.app.startService(Audio503800_PlaylistManager.createLoadIntent(host.app, "old.playlist")
			.putExtra(Audio503800_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
		host.run();
		assertEquals(PlaylistState.STALE, Audio503800_PlaylistManager.readStatus(host.app));
	}

	@Test
	public void cancelRequestBeforeOrDuringExpandingEndsCancelled() throws Exception {
		final ServiceController<CancelledWhileExpanding> manager =
			Robolectric.buildService(CancelledWhileExpanding.class, expandIntent("test.playlist")).create().startCommand(0, 1);
		shadowOf(Host.worker(manager.get())).idle();
		assertEquals(PlaylistState.CANCELLED_EXPANDING, Audio503800_PlaylistManager.readStatus(host.app));

		final ServiceController<Audio503800_PlaylistManager> queued =
			Robolectric.buildService(Audio503800_PlaylistManager.class, expandIntent("test.playlist")).create().startCommand(0, 1);
		// This cancel arrives after the expansion is queued but before the worker has run it.
		queued.get().onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
		shadowOf(Host.worker(queued.get())).idle();
		assertEquals(PlaylistState.CANCELLED_EXPANDING, Audio503800_PlaylistManager.readStatus(host.app));
	}

	/** The manager, with a cancel request arriving while it reads the arrays that it expands with. */
	public static class CancelledWhileExpanding extends Audio503800_PlaylistManager {
		@Override
		public Resources getResources() {
			final Resources res = super.getResources();
			return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
					return super.getStringArray(id);
				}
			};
		}
	}
}
