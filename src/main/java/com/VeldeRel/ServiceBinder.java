package com.VeldeRel;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound service to its clients. It keeps only a weak reference, so a client
 * that holds the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
