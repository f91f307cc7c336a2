package com.zenbelio.connact;

import com.zenbelio.connact.services.ServiceCallBothResultsResultListener;
import com.zenbelio.connact.services.ServiceCallOnlyFirstResultListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class ServiceCallListenersTest {

	private final List<String> delivered = new ArrayList<String>();

	private ServiceCallOnlyFirstResultListener<String> onlyFirst() {
		return new ServiceCallOnlyFirstResultListener<String>() {
			public void onRequestSuccess(String result) {
				delivered.add(result);
			}

			public void onRequestFailure(int errorCode, String errorMessage) {
			}
		};
	}

	@Test
	public void onlyFirstDeliversAStoredResultAloneAndElseTheNetworks() {
		ServiceCallOnlyFirstResultListener<String> stored = onlyFirst();
		stored.onDatabaseRequestSuccess("stored");
		stored.onNetworkRequestSuccess("network");
		ServiceCallOnlyFirstResultListener<String> nothingStored = onlyFirst();
		nothingStored.onDatabaseRequestSuccess(null);
		nothingStored.onNetworkRequestSuccess("network");
		assertEquals("[stored, network]", delivered.toString());
	}

	@Test
	public void bothResultsDeliversEachInTurnAndIgnoresFailures() {
		ServiceCallBothResultsResultListener<String> both = new ServiceCallBothResultsResultListener<String>() {
			public void onRequestSuccess(String result) {
				delivered.add(result);
			}
		};
		both.onDatabaseRequestSuccess("stored");
		both.onRequestFailure(0, "offline");
		both.onNetworkRequestSuccess("network");
		assertEquals("[stored, network]", delivered.toString());
	}
}
