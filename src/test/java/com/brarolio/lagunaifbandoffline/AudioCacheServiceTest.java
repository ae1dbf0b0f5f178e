/*
 * Robolectric tests of the cache service: a download with progress that is saved and loaded back,
 * refusals of cached or non-audio downloads, deletion, distinct files for tracks with the same
 * name, and a download that ends after a switch to another cache file. Each test serves files from
 * Host's local HTTP server, and setUp switches the service to test.cache before any test.
 */
package com.brarolio.lagunaifbandoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The body is 21 characters, so its length is the progress and maximum expected below.
	 */
	private static final String TRACK = "ID3 not really an mp3";
	private Host host;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		service = host.cache.get();
		// Running after the switch lets the service finish reading the cache file before a test
		// starts.
		service.switchTo("test.cache", false);
		host.run();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Sends an action with the URL extra, as the screen's menu does, then runs until idle.
	 */
	private void request(String action, String url) throws Exception {
		host.app.startService(new Intent(action, null, host.app, AudioCacheService.class)
			.putExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI, url));
		host.run();
	}

	@Test
	public void downloadsWithProgressThenSavesAndLoadsBack() throws Exception {
		final String url = host.serve("/laguna/track1.mp3", "audio/mpeg", TRACK);
		final List<String> broadcasts = host.record(AudioCacheService.BROADCAST_ACTION_DOWNLOADING,
			AudioCacheService.BROADCAST_ACTION_DOWNLOADED, AudioCacheService.BROADCAST_ACTION_SAVED);
		final List<Integer> progress = new ArrayList<>();
		// Each progress broadcast is answered by reading the download notification's progress
		// extras at that moment.
		final IntentFilter filter = new IntentFilter("com.brarolio.lagunaifbandoffline.FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final Notification notification = shadowOf(host.app.getSystemService(NotificationManager.class))
					.getNotification(R.id.audio_download_notification);
				progress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
				progress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
			}
		}, filter);

		request(AudioCacheService.ACTION_DOWNLOAD, url);
		assertEquals(Arrays.asList(AudioCacheService.BROADCAST_ACTION_DOWNLOADING,
			AudioCacheService.BROADCAST_ACTION_DOWNLOADED, AudioCacheService.BROADCAST_ACTION_SAVED), broadcasts);
		// Two entries mean exactly one progress broadcast, sent at completion: 21 of 21.
		assertEquals(Arrays.asList(TRACK.length(), TRACK.length()), progress);
		assertTrue(service.isCached(url));
		final File file = new File(service.getPath(url));
		// The cached file is named after the last path segment of its URL and lives in the cache
		// map's directory.
		assertEquals(new File(service.cacheMap.getDirectory(), "track1.mp3"), file);
		assertEquals(TRACK, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		// A new process reads test.cache again and finds the same URL at the same path.
		host = new Host();
		host.cache.get().switchTo("test.cache", false);
		host.run();
		assertTrue(host.cache.get().isCached(url));
		assertEquals(file.getPath(), host.cache.get().getPath(url));
	}

	@Test
	public void refusesWhatIsCachedOrUnacceptableAndDeletes() throws Exception {
		final String url = host.serve("/track1.mp3", "audio/mpeg", TRACK);
		final String page = host.serve("/page.mp3", "text/html; charset=utf-8", "<html>Not found</html>");
		request(AudioCacheService.ACTION_DOWNLOAD, url);
		final File file = new File(service.getPath(url));
		final List<String> broadcasts = host.record(AudioCacheService.BROADCAST_ACTION_DOWNLOADING,
			AudioCacheService.BROADCAST_ACTION_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_ACTION_DELETED,
			AudioCacheService.BROADCAST_ACTION_ERROR);

		// A second request for a cached URL is answered with ALREADY_IN_CACHE, and the foreground
		// is stopped; the overwrite extra downloads it again.
		request(AudioCacheService.ACTION_DOWNLOAD, url);
		assertTrue(shadowOf(service).isForegroundStopped());
		host.app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, host.app, AudioCacheService.class)
			.putExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI, url).putExtra(AudioCacheService.BROADCAST_EXTRA_OVERWRITE, true));
		host.run();
		request(AudioCacheService.ACTION_DELETE, url);
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		// A text/html response is refused after DOWNLOADING with ERROR, and no file is left.
		request(AudioCacheService.ACTION_DOWNLOAD, page);
		assertFalse(new File(service.getPath(page)).exists());
		// An empty URL is refused at once with false and sends none of the recorded broadcasts,
		// which is why the list ends with ERROR.
		assertFalse(service.startDownload(""));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(Arrays.asList(AudioCacheService.BROADCAST_ACTION_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_ACTION_DOWNLOADING,
			AudioCacheService.BROADCAST_ACTION_DELETED, AudioCacheService.BROADCAST_ACTION_DOWNLOADING,
			AudioCacheService.BROADCAST_ACTION_ERROR), broadcasts);
	}

	@Test
	public void tracksOfOneFileNameGetFilesOfTheirOwn() throws Exception {
		// Two URLs with the same file name in different folders must not overwrite each other.
		final String first = host.serve("/a/track.mp3", "audio/mpeg", "first");
		final String second = host.serve("/b/track.mp3", "audio/mpeg", "second");
		request(AudioCacheService.ACTION_DOWNLOAD, first);
		request(AudioCacheService.ACTION_DOWNLOAD, second);
		assertEquals("first", new String(Files.readAllBytes(new File(service.getPath(first)).toPath()), StandardCharsets.UTF_8));
		assertEquals("second", new String(Files.readAllBytes(new File(service.getPath(second)).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void downloadForAnotherCacheFileIsMarkedInThatFile() throws Exception {
		// The switch comes before the download runs, so its result must go to test.cache, where it
		// started, and not to other.cache.
		final String url = host.serve("/track1.mp3", "audio/mpeg", TRACK);
		service.saveCache("test.cache");
		host.run();
		service.startDownload(url);
		service.switchTo("other.cache", false);
		host.run();
		final AudioCacheMap saved = AudioCacheMap.read(host.app, "test.cache");
		assertTrue(saved.isCached(url));
		assertEquals(TRACK, new String(Files.readAllBytes(new File(saved.getPath(url)).toPath()), StandardCharsets.UTF_8));
		assertFalse(service.isCached(url));
	}
}
