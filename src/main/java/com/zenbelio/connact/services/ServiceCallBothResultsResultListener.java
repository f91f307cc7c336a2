/*
 * Funnels database and network results into one onRequestSuccess, and ignores failures unless a
 * subclass overrides them.
 */
package com.zenbelio.connact.services;

public abstract class ServiceCallBothResultsResultListener<T> implements ServiceCallResultListener<T> {

	public ServiceCallBothResultsResultListener() {
	}

	@Override
	public void onRequestFailure(int errorCode, String errorMessage) {
	}

	@Override
	public void onDatabaseRequestSuccess(T dto) {
		onRequestSuccess(dto);
	}

	@Override
	public void onNetworkRequestSuccess(T dto) {
		onRequestSuccess(dto);
	}

	public abstract void onRequestSuccess(T dto);


}
