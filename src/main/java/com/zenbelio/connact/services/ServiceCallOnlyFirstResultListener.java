/*
 * Delivers a non-null database result and drops any network result that follows it.
 */
package com.zenbelio.connact.services;

public abstract class ServiceCallOnlyFirstResultListener<T> implements ServiceCallResultListener<T> {

	/**
	 * Set only by a non-null database result, so a null one lets the network result through.
	 */
	private boolean resultSent = false;

	public ServiceCallOnlyFirstResultListener() {
	}

	@Override
	public void onDatabaseRequestSuccess(T t) {
		if (t != null) {
			onRequestSuccess(t);
			resultSent = true;
		}
	}

	@Override
	public void onNetworkRequestSuccess(T t) {
		if (!resultSent) {
			onRequestSuccess(t);
		}
	}

	public abstract void onRequestSuccess(T t);
}
