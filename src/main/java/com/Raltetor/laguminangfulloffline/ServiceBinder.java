/*
 * Lets onBind return a service instance that clients in the same process get back typed as S.
 */
package com.Raltetor.laguminangfulloffline;

import android.os.Binder;

/**
 * Hands a client that binds within this process the service itself.
 */
public class ServiceBinder<S> extends Binder {
    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
