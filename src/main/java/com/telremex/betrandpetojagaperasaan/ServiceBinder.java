package com.telremex.betrandpetojagaperasaan;

import android.os.Binder;

/**
 * The Binder a bound client receives: it hands over the service itself.
 */
public class ServiceBinder<T> extends Binder {

	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	/**
	 * The client gets this object itself only when bound in the same process.
	 */
	public T getService() {
		return this.service;
	}
}
