/*
 * Wraps the service in a WeakReference, so a client must check serviceRef.get() for null once the
 * service object is collected.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return: it hands the service to a bound
 * client without keeping it alive.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
