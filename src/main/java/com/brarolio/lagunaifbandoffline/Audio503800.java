/*
 * Lists a playlist's tracks, marks the ones cached for offline use, and offers track info,
 * download and delete from a long-press menu. onCreate registers a local broadcast receiver,
 * starts and binds the cache service, then asks the playlist manager to load the playlist file; if
 * the file is not loaded, the receiver sets an empty playlist and starts an expansion from four
 * resource arrays. Playlist broadcasts refill the adapter, and cache broadcasts only redraw the
 * offline marks. Track info opens progress dialog 3, then follows one of three paths; each
 * successful path fills the six trackInfo fields, rebuilds the text and shows alert dialog 2.
 */
package com.brarolio.lagunaifbandoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class Audio503800 extends Activity {
	/**
	 * Both names are handed to services: the playlist name to the manager's load and expand
	 * intents, the cache name to the cache service's switchTo on connect.
	 */
	private static final String PLAYLIST_FILENAME = "audio503800.playlist";
	private static final String CACHE_FILENAME = "audio503800.cache";

	/**
	 * Raw HTML that the stream resolver reports, kept only as a fallback when it resolves no
	 * metadata; it is reset before each stream lookup.
	 */
	String lastTrackInfoHtml = "";
	/**
	 * The six trackInfo fields keep one order everywhere: the order of trackInfoValues, of the
	 * track_info_labels array and of the saved "trackInfo" array.
	 */
	String trackInfoTitle = "";
	String trackInfoArtist = "";
	String trackInfoAlbum = "";
	String trackInfoYear = "";
	String trackInfoShoutcast = "";
	String trackInfoDescription = "";
	/**
	 * True while dialog 2 shows current info; it is cleared on dismiss and decides whether
	 * onSaveInstanceState keeps the fields.
	 */
	boolean showingTrackInfo;
	private String trackInfoText = "";
	/**
	 * The loader or resolver running for the open request; releaseTrackInfoTask cancels it and
	 * drops it.
	 */
	private AsyncTask<String, Void, ?> trackInfoTask;
	/**
	 * Null until the connection below is made and again after a disconnect, so every use checks it
	 * first.
	 */
	private AudioCacheService cacheService;
	private ArrayAdapter<AudioItem> adapter;
	private ListView listView;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = ((AudioServiceBinder<AudioCacheService>) binder).getService();
			// The cache map is switched to this screen's file before the rows are redrawn, so the
			// offline marks come from that file.
			cacheService.switchTo(CACHE_FILENAME, false);
			// Rows drawn before the service connected showed no offline marks, so they are drawn
			// again.
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Order matters: the empty playlist is made current first, then the expansion is
			// started; when it finishes, its PLAYLIST_EXPANDED broadcast refills the list.
			if (action.equals(Audio503800_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED")) {
				Audio503800_PlaylistManager.setCurrentPlaylist(
					new Playlist.Expander(PLAYLIST_FILENAME, new ArrayList<AudioItem>()).build());
				startService(Audio503800_PlaylistManager.createExpandIntent(Audio503800.this, PLAYLIST_FILENAME,
					R.array.audio503800_files, R.array.audio503800_titles,
					R.array.audio503800_descriptions, R.array.audio503800_track_types));
			}
			else if (action.startsWith(AudioCacheService.BROADCAST_ACTION_PREFIX))
				adapter.notifyDataSetChanged();
			else {
				// Clearing first keeps a second load from doubling the rows.
				adapter.clear();
				adapter.addAll(Audio503800_PlaylistManager.getCurrentPlaylist().items);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio503800);

		// Each row's text1 shows the title and text2 shows available_offline only when the service
		// is connected and reports the file cached; otherwise text2 is empty.
		adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final View view = super.getView(position, convertView, parent);
				final AudioItem item = getItem(position);
				((TextView) view.findViewById(android.R.id.text1)).setText(item.title);
				((TextView) view.findViewById(android.R.id.text2)).setText(
					((cacheService != null) && cacheService.isCached(item.file)) ? getString(R.string.available_offline) : "");
				return view;
			}
		};
		listView = (ListView) findViewById(R.id.tracks);
		listView.setAdapter(adapter);
		// Long presses on the list open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		// After recreation the saved array is read back by the index order of trackInfoValues, and
		// the text is rebuilt so a recreated dialog 2 shows the same message.
		final String[] trackInfo = (savedInstanceState == null) ? null : savedInstanceState.getStringArray("trackInfo");
		if (trackInfo != null) {
			trackInfoTitle = trackInfo[0];
			trackInfoArtist = trackInfo[1];
			trackInfoAlbum = trackInfo[2];
			trackInfoYear = trackInfo[3];
			trackInfoShoutcast = trackInfo[4];
			trackInfoDescription = trackInfo[5];
			updateTrackInfoText();
			showingTrackInfo = true;
		}

		// CATEGORY_DEFAULT is added so intents that carry that category still match the filter.
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Audio503800_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(Audio503800_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(Audio503800_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(AudioCacheService.BROADCAST_ACTION_LOADED);
		filter.addAction(AudioCacheService.BROADCAST_ACTION_DOWNLOADED);
		filter.addAction(AudioCacheService.BROADCAST_ACTION_DELETED);
		filter.addAction(AudioCacheService.BROADCAST_ACTION_STATUS_CHANGE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the services below are started, so their first
		// broadcasts reach it.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

		// The cache service is started as well as bound, so it keeps running apart from this
		// binding; the binding gives the direct calls used by the menu and the rows.
		startService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		// The result of the load comes back only as one of the playlist broadcasts above.
		startService(Audio503800_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		// The running task's listener holds this screen, so it is cancelled before the receiver
		// and the binding are dropped.
		releaseTrackInfoTask();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key is written only while info is shown, so a recreated screen without it opens no
		// dialog.
		if (showingTrackInfo)
			outState.putStringArray("trackInfo", trackInfoValues());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Item ids 1 to 3 are the ones matched in onContextItemSelected; the menu positions are 0
		// to 2.
		menu.add(0, 1, 0, R.string.track_info);
		menu.add(0, 2, 0, R.string.download);
		menu.add(0, 3, 0, R.string.delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final AudioItem item = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
		// Track info works without the cache service; download and delete return false until it is
		// connected, and any id other than 1 or 2 deletes.
		if (menuItem.getItemId() == 1)
			showTrackInfo(item);
		else if (cacheService == null)
			return false;
		else if (menuItem.getItemId() == 2)
			cacheService.startDownload(item.file);
		else
			cacheService.delete(item.file);
		return true;
	}

	private void showTrackInfo(AudioItem item) {
		// Progress dialog 3 shows first; each path below removes it when it ends.
		showDialog(3);
		// A shoutcast track is resolved over the network; a cached file that exists on disk has
		// its tags read; anything else shows its description alone. For example, an uncached file
		// at an unreachable URL gives "Title: Away\nDescription: Not here".
		if ("shoutcast".equals(item.trackType)) {
			// Cleared so HTML from an earlier stream is never used as this one's fallback.
			lastTrackInfoHtml = "";
			trackInfoTask = new TrackResolver(new StreamInfoListener(this, item)).execute(item.file);
		}
		else if ((cacheService != null) && cacheService.isCached(item.file)
			&& new File(cacheService.getPath(item.file)).exists()) {
			// Posting to the list runs the description path later on the main thread, after
			// showDialog(3) has returned, so dialog 3 can be removed.
			trackInfoTask = new TrackInfoLoader(new DownloadedTrackInfoListener(this, item), new ShowTrackInfoError(this))
				.execute(cacheService.getPath(item.file));
		}
		else
			listView.post(new ShowTrackDescription(this, item));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 3 is the progress dialog and dialog 2 the info alert. A managed dialog keeps its
		// message once built, so dialog 2 is removed before each show to be rebuilt with the
		// current text.
		if (id == 3) {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.loading_track_info));
			return dialog;
		}
		if (id == 2) {
			final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info)
				.setMessage(trackInfoText)
				.setPositiveButton(android.R.string.ok, null)
				.create();
			// Dismissing clears the flag, so the dismissed info is not saved on recreation.
			dialog.setOnDismissListener(d -> showingTrackInfo = false);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	private String[] trackInfoValues() {
		// Index i here pairs with label i in track_info_labels and with index i of the saved
		// array.
		return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
	}

	private void updateTrackInfoText() {
		final String[] labels = getResources().getStringArray(R.array.track_info_labels);
		final String[] values = trackInfoValues();
		final StringBuilder text = new StringBuilder();
		// Null or empty values are skipped with their labels, and trim drops the last newline. For
		// a stream with empty artist, album and year, the result is "Title: Radio\nNow playing:
		// …\nDescription: Live".
		for (int i = 0; i < values.length; i++) {
			if ((values[i] != null) && (values[i].length() > 0))
				text.append(labels[i]).append(": ").append(values[i]).append('\n');
		}
		trackInfoText = text.toString().trim();
	}

	private void removeTrackInfoDialog() {
		// Removing dialog 2 makes the next showDialog(2) call onCreateDialog again with the new
		// text.
		removeDialog(2);
	}

	private void releaseTrackInfoTask() {
		if (trackInfoTask != null) {
			// cancel(true) asks for the running work to be interrupted; the reference is dropped
			// either way.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
	}

	/**
	 * Called when the stream resolver finishes; it closes both dialogs and the task before showing
	 * fresh info.
	 */
	private void showStreamInfo(AudioItem item, TrackMetadata metadata) {
		removeDialog(3);
		removeTrackInfoDialog();
		releaseTrackInfoTask();
		trackInfoTitle = item.title;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// Resolved metadata gives its title; otherwise the saved HTML has its tags removed and is
		// trimmed, so "<html><body><p>Server is down</p></body></html>" becomes "Server is down".
		trackInfoShoutcast = (metadata != null) ? metadata.title : lastTrackInfoHtml.replaceAll("<[^>]*>", "").trim();
		trackInfoDescription = item.description;
		updateTrackInfoText();
		showingTrackInfo = true;
		showDialog(2);
	}

	/**
	 * Relays the stream resolver's callbacks to the screen for one track.
	 */
	static final class StreamInfoListener implements TrackResolver.LoadListener {
		final Audio503800 activity;
		final AudioItem item;

		StreamInfoListener(Audio503800 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackResolved(TrackMetadata metadata) {
			this.activity.showStreamInfo(this.item, metadata);
		}

		@Override
		public final void onFileNameReceived(String fileNameHTML, int result) {
			// Only results -3 and -1 keep the HTML as the fallback for showStreamInfo.
			if ((result == -3) || (result == -1))
				this.activity.lastTrackInfoHtml = fileNameHTML;
		}
	}

	/**
	 * Fills the info from a cached file's tags; a null result leaves artist, album and year empty,
	 * and the title and description come from the track itself.
	 */
	static final class DownloadedTrackInfoListener implements TrackInfoListener {
		final Audio503800 activity;
		final AudioItem item;

		DownloadedTrackInfoListener(Audio503800 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfoLoaded(TrackInfo trackInfo) {
			this.activity.removeDialog(3);
			this.activity.removeTrackInfoDialog();
			this.activity.trackInfoTitle = this.item.title;
			if (trackInfo != null) {
				this.activity.trackInfoArtist = trackInfo.artist;
				this.activity.trackInfoAlbum = trackInfo.album;
				this.activity.trackInfoYear = trackInfo.year;
			} else {
				this.activity.trackInfoArtist = "";
				this.activity.trackInfoAlbum = "";
				this.activity.trackInfoYear = "";
			}
			this.activity.trackInfoShoutcast = "";
			this.activity.trackInfoDescription = this.item.description;
			this.activity.updateTrackInfoText();
			this.activity.showingTrackInfo = true;
			this.activity.releaseTrackInfoTask();
			this.activity.showDialog(2);
		}
	}

	/**
	 * The path for a track that is neither a stream nor a cached file on disk: only its title and
	 * description are shown.
	 */
	static final class ShowTrackDescription implements Runnable {
		final Audio503800 activity;
		final AudioItem item;

		ShowTrackDescription(Audio503800 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(3);
			this.activity.removeTrackInfoDialog();
			this.activity.releaseTrackInfoTask();
			this.activity.trackInfoTitle = this.item.title;
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
			this.activity.trackInfoShoutcast = "";
			this.activity.trackInfoDescription = this.item.description;
			this.activity.updateTrackInfoText();
			this.activity.showingTrackInfo = true;
			this.activity.showDialog(2);
		}
	}

	/**
	 * The failure path of the tag loader: it removes the progress dialog and shows a toast,
	 * leaving the trackInfo fields as they were.
	 */
	static final class ShowTrackInfoError implements Runnable {
		final Audio503800 activity;

		ShowTrackInfoError(Audio503800 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(3);
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
