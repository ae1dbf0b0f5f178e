/*
 * Background service that downloads a URI to a local path, reporting each step as a local
 * broadcast carrying all the request's extras. An existing target is kept unless OVERWRITE is set.
 * Data goes to a .part file beside the target, renamed over it only after the copy loop ends
 * normally, so an interrupted or failed download does not leave a partial file at the target path.
 * Destroying the service stops the loop, deletes the .part file and broadcasts CANCELLED.
 */
package com.brarolio.lagunaifbandoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FileDownloader extends IntentService {
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH));
        // Reports DOWNLOADED at once without contacting the server.
        if (file.exists() && !intent.getBooleanExtra(AudioCacheService.BROADCAST_EXTRA_OVERWRITE, false)) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.brarolio.lagunaifbandoffline.extra.ACCEPT_HEADER"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // String.valueOf turns a missing type into "null"; parameters are dropped, so
            // "audio/mpeg; charset=x" becomes "audio/mpeg".
            String contentType = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.brarolio.lagunaifbandoffline.extra.UNACCEPTABLE_MIME_TYPES");
            // A listed type aborts as ERROR before any .part file is created.
            if (unacceptable != null && unacceptable.contains(contentType)) {
                throw new IOException(fromUri + ": " + contentType);
            }
            // -1 when the server sends no length, which PROGRESS receivers must allow for.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                // Reads up to 8 KiB at a time, each chunk sending cumulative bytes, e.g. with full
                // reads a 20000-byte body reports 8192, 16384, 20000. The destroyed check ends the
                // loop early on shutdown.
                for (int n = in.read(buffer); n > 0 && !destroyed; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    broadcast(intent, "PROGRESS", new Intent()
                            .putExtra("com.brarolio.lagunaifbandoffline.extra.PROGRESS_BYTES", progressBytes)
                            .putExtra("com.brarolio.lagunaifbandoffline.extra.TOTAL_BYTES", totalBytes));
                }
            }
            if (destroyed) {
                partFile.delete();
                broadcast(intent, "CANCELLED", null);
                return;
            }
            // Removes any old target so the rename does not depend on replacing an existing file;
            // a failed rename is reported as ERROR.
            file.delete();
            if (!partFile.renameTo(file)) throw new IOException(file.getPath());
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            // Any IOException, including a bad status or rejected type, removes the partial file
            // and reports its message.
            partFile.delete();
            broadcast(intent, "ERROR", new Intent().putExtra(AudioCacheService.BROADCAST_EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // Each broadcast carries the request's extras: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
    private void broadcast(Intent request, String name, Intent extras) {
        // Request extras are copied first, so a same-named key in extras overrides them.
        Intent broadcastIntent = new Intent("com.brarolio.lagunaifbandoffline.FileDownloader.broadcast." + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(request);
        if (extras != null) broadcastIntent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
