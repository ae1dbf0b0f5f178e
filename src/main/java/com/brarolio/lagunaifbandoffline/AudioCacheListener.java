/*
 * Callback reporting a cache entry's new status together with its key.
 */
package com.brarolio.lagunaifbandoffline;

interface AudioCacheListener {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }
}
