/*
 * Background service that writes the cache map registered under a file name back to that
 * app-private file, running in the foreground with a notification. Each request ends in one local
 * broadcast with suffix SAVED, ERROR or CANCELLED plus the file name.
 */
package com.brarolio.lagunaifbandoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Also used by AudioCacheUpdater; puts the given service in the foreground under id
     * R.id.audio_cache_notification on channel audio_cache.
     */
    static void showNotification(Service service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.app_name))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // CANCELLED if already shutting down; otherwise ERROR until the write succeeds, so a
        // missing map and a failed write both report ERROR.
        String result = destroyed ? "CANCELLED" : "ERROR";
        if (cacheMap != null && !destroyed) {
            try {
                cacheMap.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
            }
        }
        Intent broadcastIntent = new Intent("com.brarolio.lagunaifbandoffline.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
