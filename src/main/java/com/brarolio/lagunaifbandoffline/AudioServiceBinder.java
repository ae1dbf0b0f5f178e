/*
 * Binder that gives a bound client in the same process the service instance it wraps.
 */
package com.brarolio.lagunaifbandoffline;

import android.os.Binder;

final class AudioServiceBinder<T> extends Binder {
    private final T service;

    AudioServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
