/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Callers build requests with the static intent
 * factories, and onHandleIntent dispatches on the action. The resulting playlist is kept in a
 * static field that other components read. Each phase goes through setStatus, which also persists
 * it to shared preferences, so the static helpers can check progress without a service reference.
 * A cancel intent is acted on in onStartCommand as it arrives, by flagging the PlaylistFile or
 * Expander held in volatile fields; the worker checks those flags after loading and around
 * expanding.
 */
package com.brarolio.lagunaifbandoffline;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio503800_PlaylistManager extends IntentService {

	/**
	 * In-memory copy of the last status written by setStatus; broadcasts take their EXTRA_STATUS
	 * from it.
	 */
	private volatile PlaylistState status = PlaylistState.UNKNOWN;
	/**
	 * Set once a cancel arrives and never cleared, so it also affects any later intent handled by
	 * this same instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The file and expander of the work in progress are kept so that onStartCommand and onDestroy,
	 * which run on the main thread rather than the worker, can cancel them.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.Expander expander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives any one service instance. It is set by a successful load or expand,
	 * or from outside through setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;
	
	private static final String ACTION_CANCEL_PLAYLIST_MANAGEMENT =
		getActionPrefix() + "action.CANCEL";

	private static final String ACTION_EXPAND_PLAYLIST =
		getActionPrefix() + "action.EXPAND";

	private static final String ACTION_LOAD_PLAYLIST = 
		getActionPrefix() + "action.LOAD";
	
	private static final String ACTION_SAVE_PLAYLIST = 
		getActionPrefix() + "action.SAVE";

	private static final String BROADCAST_ERROR =
		getActionPrefix() + "broadcast.ERROR";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		getExtraPrefix() + "extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_FILENAME =
	    getExtraPrefix() + "extra.FILENAME";
	
	protected static final String EXTRA_FILES_RES_ID = 
		getExtraPrefix() + "extra.FILES_RES_ID";
	
	protected static final String EXTRA_MAX_AGE_MILLISECS = 
	    getExtraPrefix() + "extra.MAX_AGE_MILLISECS";

	protected static final String EXTRA_PLAYLIST_ID = 
	    getExtraPrefix() + "extra.PLAYLIST_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		getExtraPrefix() + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS =
		getExtraPrefix() + "extra.STATUS";
	
	private static final String EXTRA_TITLES_RES_ID =
		getExtraPrefix() + "extra.TITLES_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		getExtraPrefix() + "extra.TRACK_TYPES_RES_ID";
	
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * getActionPrefix ends with a dot, so cutting at its last dot drops only that trailing dot to
	 * form the preferences file name.
	 */
	private static final String SHARED_PREFS_NAME = 
	    getActionPrefix().substring(0, 
	    getActionPrefix().lastIndexOf('.'));

	public Audio503800_PlaylistManager() {
		super("Audio503800_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.brarolio.lagunaifbandoffline.Audio503800.PlaylistManager.";
	}

	private static String getExtraPrefix() {
		return "com.brarolio.lagunaifbandoffline.PlaylistManager.";
	}

	static Intent createLoadIntent(Context c, String filename) {
	    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, c, Audio503800_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load built here
		// accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	static Intent createExpandIntent(Context c, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
	    Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, c, Audio503800_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		
		return intent;
	}
    
    private Playlist expandPlaylist(
    	Playlist p,
    	Resources res,
    	int filesResId,
    	int titlesResId,
    	int descriptionsResId, 
    	int trackTypesResId) {
    	Playlist playlist = null;
    	if ((res != null) && (p != null)) {
    		// The expander is stored in a field before it runs so that a cancel can reach it. It
    		// starts from the source playlist's id and items and takes over its source id,
    		// description, title and image.
    		expander = new Playlist.Expander(p.playlistId, p.items);
       		if (expander != null) {
       			// Each id must name a string array resource; the four arrays go to expandWith
       			// together.
       			final String[] files = res.getStringArray(filesResId);
	    		final String[] titles = res.getStringArray(titlesResId);
	    		final String[] descriptions = res.getStringArray(descriptionsResId);
	    		final String[] trackTypes = res.getStringArray(trackTypesResId);
	    		
	    		expander.sourceId = p.sourceId;
				expander.description = p.description;
				expander.title = p.title;
				expander.image = p.image;
				playlist = expander.expandWith(files, titles, descriptions, trackTypes).build();
       		}
    	}
    	return playlist;
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	
    	playlistFile = new Playlist.PlaylistFile();
    	if (playlistFile != null) {
    		try {
    			// The clock is read before the file, so age is measured from when this load began.
    			final long when = System.currentTimeMillis();
    			
    			playlistFile.load(this, filename);
    			// A cancelled or failed read returns null without setting a new status. That
    			// leaves LOADING for onHandleIntent to turn into a cancel or not-loaded broadcast.
    			if ((!playlistFile.isCancelled()) && (!(playlistFile.state == Playlist.PlaylistFile.State.FAILED))) {
    				final long age = when - playlistFile.savedAt;
    				// A file is stale when its save time is later than now (negative age) or more
    				// than maxAge ago. With maxAge of one day, a file saved two days earlier gives
    				// STALE and no playlist.
    				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
	    				setStatus(PlaylistState.STALE);
	    				return null;
	    			}
    				
					playlist = new Playlist(playlistFile, Audio503800_PlaylistManager.this);
	    			setStatus(PlaylistState.FRESH);

	    			// AudioService hears of the playlist here, before onHandleIntent sets
	    			// currentPlaylist and broadcasts.
	    			AudioService.onPlaylistLoaded(playlist);
    			}
    		}
    		catch (FileNotFoundException fnfe) {
    			// FileNotFoundException is a subclass of IOException, so it is caught first to map
    			// to NOT_FOUND rather than ERROR_LOADING.
    			setStatus(PlaylistState.NOT_FOUND);
    		}
    		catch (IOException ioe) {
    			ioe.printStackTrace();
    			setStatus(PlaylistState.ERROR_LOADING);
    		}
    	}
    	
    	return playlist;
    }

    static PlaylistState readStatus(ContextWrapper cw) {
    	PlaylistState r = PlaylistState.UNKNOWN;
    	
    	final SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				final String state = 
					prefs.getString(KEY_STATUS, PlaylistState.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistState name.
				r = PlaylistState.valueOf(state);	
			}
		}
    	
    	return r;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist == null) || (filename == null) ||
    			("".equals(filename))) {
    		setStatus(PlaylistState.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	
    	setStatus(PlaylistState.SAVING);

    	playlistFile = new Playlist.PlaylistFile(playlist);
    	if (playlistFile != null) {
    		try {
				DataOutputStream out = null;
				try {
					playlistFile.state = Playlist.PlaylistFile.State.WRITING;
					// openFileOutput in MODE_PRIVATE writes an app-private file and replaces any
					// existing file of that name.
					out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					playlistFile.write(out);
					playlistFile.state = Playlist.PlaylistFile.State.COMPLETE;
	    		} 
				catch (IOException e) {
					// The state is marked FAILED before rethrowing so that the outer catch reports
					// ERROR_SAVING. An exception from flush or close in the finally block reaches
					// the same catch.
					playlistFile.state = Playlist.PlaylistFile.State.FAILED;
					throw e;
				}
				finally {
					if (out != null) {
						out.flush();
						out.close();
					}
				}
				
				setStatus(PlaylistState.SAVED);
	
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    		}
    		
    		setStatus(PlaylistState.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }
    
	/**
	 * commit writes synchronously, so readStatus callers see the new status before any broadcast
	 * that follows.
	 */
	private void setStatus(PlaylistState newStatus) {
    	status = newStatus;
    	
    	final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(KEY_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
    }
    
    private void broadcastError(String filename, String playlistId) {
    	final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Receivers tell the kind of failure from this status name, since no other cause is sent.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * These helpers read the persisted status, so they report the last phase written, not whether
     * a service instance is running.
     */
    static boolean isExpanding(ContextWrapper cw) {
    	return readStatus(cw) == PlaylistState.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	final PlaylistState state = readStatus(cw);
    	return (state == PlaylistState.LOADING) || (state == PlaylistState.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	final PlaylistState state = readStatus(cw);
    	return (state == PlaylistState.SAVING) || (state == PlaylistState.EXPANDING);
    }

    /**
	 * Entry point for a service.
	 * 
	 * @see {@link android.app.IntentService#onCreate()}
	 */
    @Override
    public void onCreate() {
    	super.onCreate();

    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cleanup on an intent service.
     * 
     * @see {@link android.app.Service#onDestroy()}
     */
    @Override
    public void onDestroy() {
		// Reads and writes still in progress are marked cancelled, except while the status is
		// SAVING, when the file state is left as it is.
		if ((status != PlaylistState.SAVING) && (playlistFile != null)) {
	    	if ((playlistFile.state == Playlist.PlaylistFile.State.READING) ||
	    		(playlistFile.state == Playlist.PlaylistFile.State.WRITING)) {
	    		playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
	    	}
    	}    	

		if ((expander != null) && 
			((expander.state == Playlist.Expander.State.PENDING) || 
			 (expander.state == Playlist.Expander.State.RUNNING))) { 
			expander.cancel();
		}
    	
    	super.onDestroy();
    }
    
    /**
	 * The main entry point for the playlist manager service.
	 * 
	 *  @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD_PLAYLIST.equals(action)) {
    			setStatus(PlaylistState.LOADING);

    			final String filename = 
    				intent.getStringExtra(EXTRA_FILENAME);
    			// Without a max-age extra, a file older than one day counts as stale.
    			final long maxAge =
    				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					AlarmManager.INTERVAL_DAY);
    			
    			Playlist playlist = null;
    			if ((filename != null) && !"".equals(filename)) {
    				playlist = loadPlaylist(filename, maxAge);
    			}
    			else {
    				setStatus(PlaylistState.ERROR_LOADING);
    				broadcastError(filename, null);
    				return;
    			}

    			// Checked after loading, so a cancel that arrives mid-read still ends in a cancel
    			// broadcast rather than a loaded one.
    			if (cancelled || 
    				(playlistFile != null && playlistFile.isCancelled()) ||
    				((expander != null) && expander.isCancelled())) {
    				setStatus(PlaylistState.CANCELLED_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
    			
    			if (playlist != null) {
    				if (playlist != null) {
    					final Intent broadcastIntent = new Intent();
	    	    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    	    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	    		
	    	    		// currentPlaylist is replaced only on success; the broadcast carries both
	    	    		// the filename and the playlist id.
	    	    		currentPlaylist = playlist;
	    	    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    	    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
	    	    		
	    	    		broadcastManager.sendBroadcast(broadcastIntent);
    				}
    			}
    			else {
    				final Intent broadcastIntent = new Intent();
		    		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
		    		// the read ended in the FAILED state.
		    		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    		
		    		broadcastManager.sendBroadcast(broadcastIntent);
    			}
    		}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
    			setStatus(PlaylistState.EXPANDING);
    			
    			// Expansion works on the static current playlist, so a load or setCurrentPlaylist
    			// must have set it first. Otherwise ERROR_EXPANDING is broadcast with no id.
    			Playlist playlist = currentPlaylist;
    			if (playlist != null) {
					final String playlistId = playlist.playlistId;
	    			final int filesResId = 
	    				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			final int titlesResId = 
	    				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			final int descriptionsResId = 
	    				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			final int trackTypesResId = 
	    				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			final String filename = 
	    				intent.getStringExtra(EXTRA_FILENAME);
	    			// A missing filename is not the empty string, so it still enables saving, and
	    			// savePlaylist then reports ERROR_SAVING.
	    			final boolean saveAfterExpanding = 
	    				(!"".equals(filename)) && 
	    				(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	    			
	    			Playlist expanded = null;
	    			// A cancel seen before expansion begins skips the expansion entirely.
	    			if (cancelled) {
						setStatus(PlaylistState.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						return;
	    			}
	    			else if (playlist != null) {
	    				final Resources res = getResources();
	    				if (res != null) {
	    					expanded = expandPlaylist(
	    						playlist, res, 
	    						filesResId, 
	    						titlesResId, 
	    						descriptionsResId, 
	    						trackTypesResId);
	    				}
	    			}
	            	
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistState.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (expanded != null) {
						// AudioService is notified and currentPlaylist replaced before the
						// broadcast. Saving comes last and moves the status on to SAVING, then to
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistState.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						
						if (expanded != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistState.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistState.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
    			setStatus(PlaylistState.SAVING);
    			
    			// Saves whatever playlist is current; if there is none, savePlaylist reports
    			// ERROR_SAVING.
    			final Playlist playlist = currentPlaylist;
    			final String filename = 
    				intent.getStringExtra(EXTRA_FILENAME);
    			
    			savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL_PLAYLIST_MANAGEMENT.equals(action)) {
				// Cancellation is handled in onStartCommand().
    		}
    	}
    }
    
	/**
	 * Process an intent upon startup; a cancel request stops any running work.
	 * 
	 * @param intent The intent.
	 * 
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL_PLAYLIST_MANAGEMENT.equals(action)) { 
    			// onStartCommand runs on the main thread as each intent arrives, while
    			// onHandleIntent works through queued intents one by one. Setting these flags here
    			// therefore reaches work that is already underway.
    			cancelled = true;
    			
    	    	if (playlistFile != null) {
    	    		playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
    	    	}

    			if (expander != null) {
    				expander.cancel();
    			}

    			// stopSelf asks the service to stop. The cancel intent is still passed to super
    			// below, and if it is handled, onHandleIntent does nothing with it.
    			stopSelf();
    		}
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }
}
