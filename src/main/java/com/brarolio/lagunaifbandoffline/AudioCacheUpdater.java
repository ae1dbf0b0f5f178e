/*
 * Background service that marks one track as downloaded in a cache map file: it reads the file
 * fresh, sets the key's path and downloaded flag, then writes it back. Requests run one at a time,
 * so two updates to one file do not interleave within this service. The outcome goes out as a
 * local broadcast with suffix SAVED, ERROR or CANCELLED.
 */
package com.brarolio.lagunaifbandoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored and send no broadcast.
        if (!"com.brarolio.lagunaifbandoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.brarolio.lagunaifbandoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_KEY);
        String result = "ERROR";
        // A missing file also ends in ERROR, since FileNotFoundException is an IOException;
        // nothing is written then.
        try {
            AudioCacheMap cacheMap = AudioCacheMap.read(this, filename);
            cacheMap.setPath(key, intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_PATH));
            cacheMap.setDownloaded(key, true);
            // When destroyed, the change is dropped instead of written.
            if (destroyed) {
                result = "CANCELLED";
            } else {
                cacheMap.write(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
        }
        // the request's extras carry KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT on
        Intent broadcastIntent = new Intent("com.brarolio.lagunaifbandoffline.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
