/*
 * Keeps an in-memory audio cache map for one cache file at a time, and starts helper services to
 * load it, save it, download audio into it and update other cache files; their replies come back
 * as local broadcasts. Four inner receivers turn those replies into item status changes, outgoing
 * broadcasts and foreground-notification updates. Shared state ties the steps together: a static
 * filename-to-map registry, currentFilename, single in-flight load and save names, a pending-key
 * set and an active-download counter. Edits are tracked by comparing lastUpdateTime with
 * lastSavedTime. A save starts when the last active download ends and again on destroy.
 */
package com.brarolio.lagunaifbandoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Can be driven through start intents, which onStartCommand dispatches by action, or through the
 * binder from onBind, which wraps this instance so a client can call its public methods directly.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Each command action is this prefix plus a suffix. onStartCommand compares the whole string
     * with equals, so callers must use these constants exactly.
     */
    private static final String ACTION_PREFIX = "com.brarolio.lagunaifbandoffline.AudioCache.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_SAVE_CACHE = ACTION_PREFIX + "SAVE_CACHE";
    static final String ACTION_LOAD_CACHE = ACTION_PREFIX + "LOAD_CACHE";
    /**
     * An intent with this action is accepted by onStartCommand and returns without changing any
     * state.
     */
    static final String ACTION_SET_ITEM = ACTION_PREFIX + "SET_ITEM";

    static final String ACTION_DOWNLOAD = ACTION_PREFIX + "DOWNLOAD";
    static final String ACTION_DELETE = ACTION_PREFIX + "DELETE";

    /**
     * Every outgoing broadcast uses one of these actions and adds CATEGORY_DEFAULT. A receiving
     * IntentFilter must list that category or the intent will not match it.
     */
    static final String BROADCAST_ACTION_PREFIX = "com.brarolio.lagunaifbandoffline.AudioCache.broadcast.";

    static final String BROADCAST_ACTION_STATUS_CHANGE = BROADCAST_ACTION_PREFIX + "STATUS_CHANGE";
    static final String BROADCAST_ACTION_DOWNLOADING = BROADCAST_ACTION_PREFIX + "DOWNLOADING";
    static final String BROADCAST_ACTION_DOWNLOADED = BROADCAST_ACTION_PREFIX + "DOWNLOADED";
    static final String BROADCAST_ACTION_LOADED = BROADCAST_ACTION_PREFIX + "LOADED";
    static final String BROADCAST_ACTION_SAVED = BROADCAST_ACTION_PREFIX + "SAVED";
    static final String BROADCAST_ACTION_CANCELLED = BROADCAST_ACTION_PREFIX + "CANCELLED";
    static final String BROADCAST_ACTION_ALREADY_IN_CACHE = BROADCAST_ACTION_PREFIX + "ALREADY_IN_CACHE";
    static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    static final String BROADCAST_ACTION_DELETED = BROADCAST_ACTION_PREFIX + "DELETED";
    /**
     * Extra keys for intents in both directions. On outgoing broadcasts FROM_URI holds the item
     * key, which is the remote URI passed to download, and TO_PATH holds the local file path.
     */
    static final String BROADCAST_EXTRA_PREFIX = "com.brarolio.lagunaifbandoffline.extra.";
    static final String BROADCAST_EXTRA_FILENAME = BROADCAST_EXTRA_PREFIX + "FILENAME";
    static final String BROADCAST_EXTRA_STATUS = BROADCAST_EXTRA_PREFIX + "STATUS";
    static final String BROADCAST_EXTRA_FROM_URI = BROADCAST_EXTRA_PREFIX + "FROM_URI";
    static final String BROADCAST_EXTRA_TO_PATH = BROADCAST_EXTRA_PREFIX + "TO_PATH";
    static final String BROADCAST_EXTRA_ERROR_MESSAGE = BROADCAST_EXTRA_PREFIX + "ERROR_MESSAGE";
    static final String BROADCAST_EXTRA_FILE = BROADCAST_EXTRA_PREFIX + "FILE";
    /**
     * Set on every download intent to the cache filename that was current when the download
     * started. FileDownloaderReceiver reads it back to decide whether a reply belongs to the
     * active map.
     */
    private static final String BROADCAST_EXTRA_AUDIO_CACHE_FILENAME = BROADCAST_EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    /**
     * Read only from incoming intents: loader replies carry MERGE_AND_DELETE, and save commands
     * may carry ONLY_IF_CHANGED.
     */
    private static final String BROADCAST_EXTRA_MERGE_AND_DELETE = BROADCAST_EXTRA_PREFIX + "MERGE_AND_DELETE";
    private static final String BROADCAST_EXTRA_ONLY_IF_CHANGED = BROADCAST_EXTRA_PREFIX + "ONLY_IF_CHANGED";
    static final String BROADCAST_EXTRA_KEY = BROADCAST_EXTRA_PREFIX + "KEY";
    static final String BROADCAST_EXTRA_PATH = BROADCAST_EXTRA_PREFIX + "PATH";
    private static final String BROADCAST_EXTRA_AUTOPLAY = BROADCAST_EXTRA_PREFIX + "AUTOPLAY";
    static final String BROADCAST_EXTRA_OVERWRITE = BROADCAST_EXTRA_PREFIX + "OVERWRITE";
    /**
     * The same id is used to create the channel in onCreate and to build the download
     * notification, so both refer to one channel.
     */
    private final static String NOTIFICATION_CHANNEL_ID_AUDIO_CACHE = "audio_cache";
    /**
     * Name of the cache file that cacheMap belongs to; empty until switchTo sets it. Save and load
     * commands without a filename fall back to it.
     */
    String currentFilename = "";
    /**
     * Filename of the load now in flight, or empty. loadCache drops a second request for the same
     * name while it is set.
     */
    private String loadingFilename;
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Filename of the save now in flight, or empty. startSave drops a repeat for the same name,
     * and the saver receiver ignores replies for any other name.
     */
    private String savingFilename;
    /**
     * A cache file to load once the running save ends. All three saver outcomes load it and then
     * clear it, and loadCache clears it when it starts that same file directly.
     */
    private String queuedFilename = "";
    /**
     * Set to the current time on every item status change and after every successful load;
     * hasChanged compares it with lastSavedTime.
     */
    private long lastUpdateTime;
    private long lastSavedTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Incremented only when download() starts a transfer and enters the foreground. Finished,
     * cancelled or failed replies decrement it, and it is clamped at zero. At zero the service
     * saves if anything changed and leaves the foreground.
     */
    private int activeDownloads;
    private StatusListener listener;
    /**
     * Keys with a download in progress. download() returns early for a key already here, so the
     * same URI is not fetched twice at once. The set is nulled whenever it empties and recreated
     * by addPending.
     */
    private Set<String> pendingDownloads;
    /**
     * Static, so it is shared by every instance in the process and outlives a destroyed service.
     * It maps a cache filename to its map so a map can be found by filename through getCacheMap.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Stores cacheMap under filename, or removes the entry when cacheMap is null; a null or empty
     * filename is ignored. ConcurrentHashMap rejects null values, so removal is the only way to
     * clear an entry.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (cacheMap != null) audioCacheMaps.put(filename, cacheMap);
                else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Given to every map this service creates or adopts. It turns the reported result into a
     * DELETED broadcast with key and path, or an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback
            = (key, path, result) -> {
        if (result) {
            broadcastDeleted(key, path);
        } else {
            broadcastError(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The field initializer provides a usable map before onCreate runs; onCreate replaces it only
     * if it is null or the shared EMPTY instance.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Reads the flag that markNotFound writes to the "AudioCacheService" preferences under
     * "notfound_" plus the filename. An empty filename always gives false, and the filename must
     * not be null.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Writes the same preference key with apply(), which commits in the background. No code in
     * this class ever clears the flag, so a name marked here stays marked.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Installed as the status listener of every map the service uses. Each change sets
     * lastUpdateTime, so hasChanged becomes true, then rebroadcasts the change and forwards it to
     * the optional listener field.
     */
    private AudioCacheListener.StatusListener statusListener = (key, status) -> {
        lastUpdateTime = System.currentTimeMillis();
        broadcastStatusChange(key, status);
        if (listener != null) listener.onStatusChanged(key, status);
    };

    /**
     * Used where downloads drain and on destroy, so the file is rewritten only when something
     * changed after the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * The saver intent carries only the filename, so the map is first registered under that name
     * to make it reachable through getCacheMap. A save for a new name replaces savingFilename, and
     * replies for the earlier name are then ignored.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCacheMap(filename, cacheMap);
                intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * Returns null for a null or empty filename, an unknown name, or before anything has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
            return audioCacheMaps.get(filename);
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind.
        return new AudioServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true tells the system to call onRebind, not onBind, when clients bind again
        // after all of them unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sent or received here goes through this process-local manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; on older versions the builder's channel
        // id is ignored. The channel is low importance, hidden on the lock screen, with no badge,
        // lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel;
            notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_AUDIO_CACHE, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces the shared EMPTY map so status changes are never written into the shared
        // instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        // Attaches the listener so status changes made through the map reach the broadcast and
        // timestamp logic.
        cacheMap.statusListener = statusListener;
        // Each receiver is registered once here and unregistered in onDestroy. Every filter lists
        // CATEGORY_DEFAULT, because an intent carrying a category the filter lacks would not
        // match.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brarolio.lagunaifbandoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brarolio.lagunaifbandoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brarolio.lagunaifbandoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brarolio.lagunaifbandoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brarolio.lagunaifbandoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brarolio.lagunaifbandoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brarolio.lagunaifbandoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brarolio.lagunaifbandoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight so the first startSave for any name goes ahead.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brarolio.lagunaifbandoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brarolio.lagunaifbandoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brarolio.lagunaifbandoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brarolio.lagunaifbandoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight so the first loadCache for any name goes ahead.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brarolio.lagunaifbandoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brarolio.lagunaifbandoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brarolio.lagunaifbandoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Saves unconditionally, unlike saveIfChanged; the ONLY_IF_CHANGED check happens in
     * onStartCommand.
     */
    final void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * If no map is registered under filename, a fresh map is made current, registered and filled
     * by starting a load; the old map is left as it is. Otherwise the registered map gets this
     * service's callbacks, and with updateCurrent it calls mergeWith on the map being replaced.
     * Example: current map A, "b" registered as B, switchTo("b", true) runs B.mergeWith(A) and
     * makes B current. currentFilename changes in both cases.
     */
    final void switchTo(String filename, boolean updateCurrent) {
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            newCacheMap.deleteCallback = deleteCallback;
            newCacheMap.statusListener = statusListener;
            if (updateCurrent && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.mergeWith(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        currentFilename = filename;
    }

    /**
     * Starts the loader with only the filename. A repeat for the file already loading is dropped.
     * The loader receiver adopts the result only if that file is still current when the reply
     * arrives.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(intent);
                // A direct load satisfies a queued one for the same file, so the queue is cleared
                // to avoid loading it twice.
                if (filename.equals(queuedFilename)) queuedFilename = "";
            }
        }
    }

    /**
     * Returns true when the key is already pending, when it is already cached with its file on
     * disk, or when a download was started. Returns false when there is no map, the key is empty,
     * or no network is available.
     */
    public final boolean download(String key, boolean override, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so a repeated request returns true without touching status, the
        // notification or the counter.
        if (isPending(key)) return true;
        // The builder is shared with progress updates, so the text is reset to stop a previous
        // file name showing before the first progress arrives.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cacheMap != null && key != null && key.length() > 0) {
            // Without override, a key the map reports as cached is not fetched again if its file
            // still exists. It is set to READY and ALREADY_IN_CACHE is broadcast instead. If the
            // file is gone, execution falls through to a new download.
            if (!override) {
                if (cacheMap.isCached(key)) {
                    String path = cacheMap.getPath(key);
                    if (new File(path).exists()) {
                        cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
                        Intent intent = new Intent();
                        intent.setAction(AudioCacheService.BROADCAST_ACTION_ALREADY_IN_CACHE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI, key);
                        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH, path);
                        localBroadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
            }
            // With no network nothing is changed and false is returned; the item keeps its earlier
            // status.
            if (NetworkUtil.isAvailable()) {
                // QUEUED goes through the map's status listener, so a STATUS_CHANGE broadcast goes
                // out before the download starts.
                cacheMap.setStatus(key, CacheItem.CacheItemStatus.QUEUED);
                // making sure we have the directory we need
                new File(cacheMap.getDirectory()).mkdirs();

                // The generated path is stored in the map first, and the intent reads it back, so
                // the downloader writes to the path the map records.
                String path = cacheMap.generatePath(key);
                cacheMap.setPath(key, path);
                // Incremented before entering the foreground; each FileDownloader or
                // AudioCacheUpdater reply that ends this download decrements it.
                activeDownloads += 1;
                // Uses the same notification id as the progress updates, so they replace this
                // notification rather than adding new ones.
                startForeground(R.id.audio_download_notification, notification);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI, key);
                intent.putExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH, cacheMap.getPath(key));
                // Passes an audio Accept header value and, further down, text/html as an
                // unacceptable MIME type.
                intent.putExtra("com.brarolio.lagunaifbandoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(AudioCacheService.BROADCAST_EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the cache file current now, which lets replies be routed
                // correctly after a later switchTo.
                intent.putExtra(AudioCacheService.BROADCAST_EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                intent.putExtra("com.brarolio.lagunaifbandoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.brarolio.lagunaifbandoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra(BROADCAST_EXTRA_OVERWRITE, override);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.brarolio.lagunaifbandoffline.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);
                // Marked pending after the start request, so any later download() for this key
                // returns early until a reply clears it.
                addPending(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Built once and reused; each caller sets its own content text and progress before build().
     * setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    NOTIFICATION_CHANNEL_ID_AUDIO_CACHE
            ).setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adding a key already in the set has no effect, so repeated DOWNLOADING replies are harmless.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Receivers are unregistered first so no reply changes state during teardown. The pending save
     * is started next. The map then loses its callbacks, because it may stay in the static
     * registry after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Called after the saver receiver is gone, so the SAVED reply for this save is not handled
        // by this instance.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it. This code expects a non-null intent with a non-null action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do besides keeping the service running
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // Falls back to currentFilename when the extra is absent. If both are empty, saveCache
            // receives an empty or null name and startSave ignores it.
            String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            // Without ONLY_IF_CHANGED the save always starts; with it, only when hasChanged is
            // true.
            boolean onlyIfChanged = intent.getBooleanExtra(BROADCAST_EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Uses the same fallback as the save branch; loadCache ignores an empty or null
            // result.
            String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }

            loadCache(filename);
        } else if (!action.equals(ACTION_SET_ITEM)) {
            if (action.equals(ACTION_DOWNLOAD)) {
                String url = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
                // The boolean result is discarded; the caller learns the outcome only from the
                // broadcasts that follow, or their absence.
                download(url,
                        intent.getBooleanExtra(AudioCacheService.BROADCAST_EXTRA_OVERWRITE, false),
                        intent.getBooleanExtra(AudioCacheService.BROADCAST_EXTRA_AUTOPLAY, false),
                        intent.getParcelableExtra("com.brarolio.lagunaifbandoffline.extra.AUTOPLAY_INTENT")
                );
            } else if (action.equals(ACTION_DELETE)) {
                String url = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
                delete(url);
            }
        }
        return START_NOT_STICKY;
    }

    public final boolean startDownload(String key) {
        // A plain download with no override, no autoplay and no pending intent.
        return download(key, false, false, null);
    }

    /**
     * Returns true for any key the map reports as cached, even though an existing file is deleted
     * later on a background task. Returns false otherwise. An empty stored path returns true and
     * changes nothing. A file already gone is marked not downloaded and READY at once, without a
     * DELETED broadcast.
     */
    public final boolean delete(String key) {
        if (cacheMap != null
                && key != null
                && key.length() > 0) {

            if (cacheMap.isCached(key)) {
                String path = cacheMap.getPath(key);
                if (path == null || path.length() <= 0) {
                    return true;
                }
                File f = new File(path);
                if (f.exists()) {
                    // The callback reads cacheMap when it runs, so it updates whichever map is
                    // current at that time. The item is changed only after the file is really
                    // removed.
                    new FileDeleteTask(result -> {
                        if (result) {
                            cacheMap.setDownloaded(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastError(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
                }
                return true;
            }
        }
        return false;

    }

    public final void setProgress(String key, int progress) {
        // Each of these delegates becomes a no-op once onDestroy has nulled cacheMap.
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * The status is sent as the enum constant's name, under the STATUS extra, so receivers can
     * turn it back with valueOf. The key goes under FILE.
     */
    final void broadcastStatusChange(String key, CacheItem.CacheItemStatus status) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_STATUS, status.name());
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the first argument under FILE and the second under ERROR_MESSAGE. Callers here pass a
     * localized message that names the path.
     */
    final void broadcastError(String filename, String filePath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_ERROR_MESSAGE, filePath);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The error broadcast used for failed loads and saves: FILE is empty and no message is set.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The lookups below fall back to false, an empty path or CacheItem.empty() when there is no
     * map, so callers never receive null from this class.
     */
    public final boolean hasItem(String url) {
        if (cacheMap != null) {
            return cacheMap.hasItem(url);
        }
        return false;
    }

    public final boolean isCached(String url) {
        if (cacheMap != null) {
            return cacheMap.isCached(url);
        }
        return false;
    }

    public final String getPath(String url) {
        if (cacheMap != null) {
            return cacheMap.getPath(url);
        }
        return "";
    }

    final boolean isPending(String key) {
        // Safe to call with a null key or before the pending set exists; both give false.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    public final CacheItem getItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    public final void setDownloaded(String cacheKey, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(cacheKey, downloaded);
        }
    }

    /**
     * Handles only replies whose filename matches savingFilename; stale replies are ignored. Only
     * SAVED updates lastSavedTime, so after a cancel or error hasChanged stays true and the next
     * saveIfChanged tries again. Every matching outcome frees the save slot and starts the queued
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brarolio.lagunaifbandoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFilename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
                if (savedFilename != null && savedFilename.equals(savingFilename)) {
                    // For example, lastUpdateTime 1000 and lastSavedTime 900 give hasChanged true.
                    // A SAVED reply handled at 1200 makes it false until the next status change.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(savedFilename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.brarolio.lagunaifbandoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.brarolio.lagunaifbandoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Loader replies with MERGE_AND_DELETE fold another cache file into the current map. Other
     * replies finish the load started by loadCache, but only while that file is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brarolio.lagunaifbandoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(BROADCAST_EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // On a successful merge the time is set so hasChanged turns true and the
                        // merged result is saved later.
                        if (merge(filename)) {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            // Adopts the map registered under the current filename; when it
                            // differs from cacheMap it calls mergeWith with cacheMap, so in-memory
                            // entries are combined with the loaded ones.
                            switchTo(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.brarolio.lagunaifbandoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.brarolio.lagunaifbandoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // With MERGE_AND_DELETE a missing file is only recorded as not found; otherwise an
                // error is broadcast and the load slot freed, but only for the load in flight.
                String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(BROADCAST_EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.brarolio.lagunaifbandoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(BROADCAST_EXTRA_MERGE_AND_DELETE, false);
                // An ERROR reply for a merge load is dropped without any broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }

        /**
         * Works only for a registered file other than the current one. Example: current "a" with
         * map A and "b" registered as B. B is given this service's callbacks, B.mergeWith(A) runs,
         * B becomes current and is registered under "a". Then the "b" file is deleted, marked not
         * found and its registry entry removed. Returns false when nothing is registered for the
         * name.
         */
        boolean merge(String filename) {
            if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                AudioCacheMap otherCacheMap = getCacheMap(filename);
                if (otherCacheMap != null) {
                    if (otherCacheMap != null) {
                        otherCacheMap.deleteCallback = deleteCallback;
                        otherCacheMap.statusListener = statusListener;
                        if (otherCacheMap != cacheMap && cacheMap != null) {
                            otherCacheMap.mergeWith(cacheMap);
                        }
                        cacheMap = otherCacheMap;
                        // Registering the merged map under the current name means a later save of
                        // currentFilename writes the merged map.
                        registerCacheMap(currentFilename, cacheMap);
                    }

                    // the merged cache file is no longer needed
                    File file = getFileStreamPath(filename);
                    String path = file.getAbsolutePath();
                    if (file.exists()) {
                        new FileDeleteTask(result -> {
                        }).execute(path);
                    }
                    markNotFound(AudioCacheService.this, filename);
                    if (filename != null && filename.length() > 0) {
                        if (audioCacheMaps != null) {
                            audioCacheMaps.remove(filename);
                        }
                    }
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A reply counts as current when its AUDIO_CACHE_FILENAME tag equals currentFilename.
     * Otherwise the current map is updated only if it already holds the key. Replies tagged for
     * another file get extra handling in the DOWNLOADED branch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra(BROADCAST_EXTRA_AUDIO_CACHE_FILENAME);
            boolean current = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            if ("com.brarolio.lagunaifbandoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
                if (key != null && key.length() > 0
                        && (current || cacheMap.hasItem(key))) {
                    String path = intent.getStringExtra(BROADCAST_EXTRA_TO_PATH);
                    cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADING);
                    // A DOWNLOADING reply also marks the key pending, so download() will not start
                    // it again while it runs.
                    addPending(key);
                    broadcastDownloading(key, path);
                }
            }
            if ("com.brarolio.lagunaifbandoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
                if (key != null
                        && key.length() > 0
                        && (current || cacheMap.hasItem(key))) {
                    String path = intent.getStringExtra(BROADCAST_EXTRA_TO_PATH);
                    cacheMap.setDownloaded(key, true);
                    cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(BROADCAST_EXTRA_AUTOPLAY, false);
                    // The autoplay pending intent is sent once the file is downloaded.
                    // CanceledException means its target no longer accepts it and is ignored.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.brarolio.lagunaifbandoffline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Read before the key is removed from the pending set, because removal would
                    // make isPending false.
                    boolean pending = current || isPending(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    // Only a reply that is current or was pending changes the counter. Example:
                    // with two downloads, activeDownloads goes 2 to 1 and the notification stays.
                    // The next reply brings it to 0, which saves if changed and removes the
                    // notification with stopForeground(true).
                    if (pending) {
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download tagged for another cache file is passed on to the updater service
                // with all original extras, plus the cache filename, key and path. If the current
                // map also holds the key, both branches run. Nothing is sent unless all three
                // values are non-empty.
                if (!current) {
                    String toPath = intent.getStringExtra(BROADCAST_EXTRA_TO_PATH);
                    // send update intent instead
                    if (audioCacheFilename != null
                            && !audioCacheFilename.isEmpty()
                            && key != null
                            && !key.isEmpty()
                            && toPath != null
                            && !toPath.isEmpty()) {
                        Intent setDownloadedIntent = new Intent("com.brarolio.lagunaifbandoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            setDownloadedIntent.putExtras(intent.getExtras());
                        }
                        setDownloadedIntent.putExtra(AudioCacheService.BROADCAST_EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
                        setDownloadedIntent.putExtra(AudioCacheService.BROADCAST_EXTRA_KEY, key);
                        setDownloadedIntent.putExtra(AudioCacheService.BROADCAST_EXTRA_PATH, toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                    }
                }
            } else if ("com.brarolio.lagunaifbandoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the notification; item status and the counter are
                // unchanged.
                String url = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
                if (url != null
                        && url.length() > 0
                        && (current || cacheMap.hasItem(url))) {
                    long progressBytes = intent.getLongExtra("com.brarolio.lagunaifbandoffline.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.brarolio.lagunaifbandoffline.extra.TOTAL_BYTES", 0);
                    String filename = "";
                    String path = intent.getStringExtra(BROADCAST_EXTRA_TO_PATH);
                    // The shown text is the part after the last '/' or, failing that, the last
                    // '\'. For example "/files/audio/song.mp3" becomes "song.mp3"; a path with
                    // neither separator is shown whole.
                    if (path != null) {
                        filename = path;
                        int lastSlashPos = path.lastIndexOf('/');
                        if (lastSlashPos < 0) {
                            lastSlashPos = path.lastIndexOf('\\');
                        }
                        if (lastSlashPos >= 0) {
                            lastSlashPos += 1;
                            filename = path.substring(lastSlashPos);
                        }
                    }
                    // The byte counts are cast to int, so they must stay below 2^31 to give a
                    // correct bar. Missing extras default to 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Notifying with the startForeground id updates the foreground notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.brarolio.lagunaifbandoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
                if (key != null
                        && key.length() > 0
                        && (current || cacheMap.hasItem(key))) {
                    // Sets CANCELLED, which goes out as a STATUS_CHANGE broadcast; the pending and
                    // counter rules match the DOWNLOADED branch.
                    cacheMap.setStatus(key, CacheItem.CacheItemStatus.CANCELLED);
                    if (current || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.brarolio.lagunaifbandoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
                if (url != null
                        && url.length() > 0
                        && (current || cacheMap.hasItem(url))) {
                    // If the downloader sent a message, it goes out under the FILE extra of an
                    // ERROR broadcast. Otherwise the generic error broadcast is used. The counter
                    // then follows the same rules as for other endings.
                    cacheMap.setStatus(url, CacheItem.CacheItemStatus.ERROR);
                    String errorMessage = intent.getStringExtra(BROADCAST_EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(AudioCacheService.BROADCAST_ACTION_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(AudioCacheService.BROADCAST_EXTRA_FILE, errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (current || isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater started for downloads tagged with another cache file.
     * Example: a download starts under "a", then switchTo("b") runs and b's map lacks the key. The
     * DOWNLOADED reply leaves the key pending and the counter at 1. The SAVED reply here then
     * clears the key, brings the counter to 0, saves and leaves the foreground.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brarolio.lagunaifbandoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(BROADCAST_EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(BROADCAST_EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(AudioCacheService.BROADCAST_EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.brarolio.lagunaifbandoffline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast in both branches; only a key still pending
                        // changes the counter.
                        broadcastDownloaded(key, path);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.brarolio.lagunaifbandoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(BROADCAST_EXTRA_KEY);
                // Cancelled or failed updates send no broadcast of their own; they only release
                // the pending key and the counter.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.brarolio.lagunaifbandoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(BROADCAST_EXTRA_KEY);
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Both times are System.currentTimeMillis values; a change stamped at 1500 after a save at
     * 1400 gives true.
     */
    private boolean hasChanged() {
        return (lastUpdateTime > lastSavedTime);
    }
}
