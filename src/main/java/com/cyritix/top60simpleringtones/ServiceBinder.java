package com.cyritix.top60simpleringtones;

import android.os.Binder;

/*
* The binder that a bound client of a local service gets: it hands out the service itself.
*/
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
