/*
 * Carries one Profile, passed to the constructor and handed back by getProfile.
 */
package com.zenbelio.connact.events;

import com.zenbelio.connact.model.Profile;

public class OnUserRequestsConnactionIgnoreEvent {
	
	private Profile profile;
	
	public OnUserRequestsConnactionIgnoreEvent(Profile profile) {
		this.profile = profile;
	}
	
	public Profile getProfile() {
		return this.profile;
	}

}
