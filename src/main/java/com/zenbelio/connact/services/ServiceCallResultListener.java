/*
 * Callback contract with one failure path and separate success paths for locally stored and
 * network results.
 */
package com.zenbelio.connact.services;

public interface ServiceCallResultListener<T> {

	public void onRequestFailure(int errorCode, String errorMessage);

	public void onDatabaseRequestSuccess(T t);
	public void onNetworkRequestSuccess(T t);
}
