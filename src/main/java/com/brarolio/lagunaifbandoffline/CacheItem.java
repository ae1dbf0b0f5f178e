/*
 * Mutable per-track cache record; a new one has an empty path, is not downloaded, READY, progress
 * 0.
 */
package com.brarolio.lagunaifbandoffline;

final class CacheItem {
    enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    boolean downloaded;
    CacheItemStatus status = CacheItemStatus.READY;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
