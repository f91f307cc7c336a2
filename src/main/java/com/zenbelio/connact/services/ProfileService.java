/*
 * Fetches a profile by id and marks a user present at or absent from an event; unregisterProfile
 * takes no listener, so callers learn nothing of its outcome.
 */
package com.zenbelio.connact.services;

import com.zenbelio.connact.model.EventProfile;
import com.zenbelio.connact.model.Profile;
import com.octo.android.robospice.SpiceManager;

public interface ProfileService {

	public void getProfile(SpiceManager spiceManager, boolean hardRefresh, int id, final ServiceCallResultListener<Profile> resultListener);
	
	public void registerProfile(SpiceManager spiceManager, int userId, int eventId, final ServiceCallResultListener<EventProfile> resultListener);

	public void unregisterProfile(SpiceManager spiceManager, int userId, int eventId);
}
