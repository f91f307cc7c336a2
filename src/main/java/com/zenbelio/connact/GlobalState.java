package com.zenbelio.connact;

import com.zenbelio.connact.model.Event;
import com.zenbelio.connact.model.Profile;
import com.zenbelio.connact.repository.SecuredSharedPreferences;

/**
 * The logged on user and the last selected event, shared by all screens and services.
 */
public class GlobalState {

	private static GlobalState instance;

	private Profile loggedOnUser;

	private Event lastSelectedEvent;

	public static synchronized GlobalState getInstance() {
		if (instance == null) {
			instance = new GlobalState();
		}
		return instance;
	}

	public Profile getLoggedOnUser() {
		return loggedOnUser;
	}

	public void setLoggedOnUser(Profile loggedOnUser) {
		this.loggedOnUser = loggedOnUser;
	}

	public Event getLastSelectedEvent() {
		return lastSelectedEvent;
	}

	public void setLastSelectedEvent(Event lastSelectedEvent) {
		this.lastSelectedEvent = lastSelectedEvent;
	}

	public boolean isFullVersion() {
		return new SecuredSharedPreferences(MainApplication.getAppContext()).isFullVersion();
	}
}
