/*
 * Holds a Connaction and a Profile, both fixed at construction and returned by getters; neither
 * argument is checked, so either may be null.
 */
package com.zenbelio.connact.events;

import com.zenbelio.connact.model.Connaction;
import com.zenbelio.connact.model.Profile;

public class OnConnactionAcceptEvent {
	
	private final Connaction connaction;
	private final Profile profile;
	
	public OnConnactionAcceptEvent(Connaction connaction, Profile profile) {
		this.connaction = connaction;
		this.profile = profile;
	}
	
	public Connaction getConnaction() {
		return this.connaction;
	}
	
	public Profile getProfile() {
		return this.profile;
	}

}
