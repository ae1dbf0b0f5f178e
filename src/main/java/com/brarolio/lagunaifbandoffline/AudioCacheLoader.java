/*
 * Background service that reads a saved cache map from app-private storage and, if the service is
 * still alive, passes it to AudioCacheService.registerCacheMap. Each request ends in one local
 * broadcast whose action suffix is LOADED, CANCELLED, FILE_NOT_FOUND or ERROR, carrying the file
 * name.
 */
package com.brarolio.lagunaifbandoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME);
        // Stays CANCELLED only when the read succeeded but the service was destroyed meanwhile;
        // the map is then dropped.
        String result = "CANCELLED";
        try {
            AudioCacheMap cacheMap = AudioCacheMap.read(this, filename);
            if (!destroyed) {
                AudioCacheService.registerCacheMap(filename, cacheMap);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.brarolio.lagunaifbandoffline.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.BROADCAST_EXTRA_FILENAME, filename);
        // Copied only when present, so receivers can tell a missing flag from false.
        if (intent.hasExtra("com.brarolio.lagunaifbandoffline.extra.MERGE_AND_DELETE")) {
            broadcastIntent.putExtra("com.brarolio.lagunaifbandoffline.extra.MERGE_AND_DELETE",
                    intent.getBooleanExtra("com.brarolio.lagunaifbandoffline.extra.MERGE_AND_DELETE", false));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
