/*
 * Stores the full-version flag and the last event id in the app-private "connactPrefs" preferences
 * file, reached through two nested ObscuredSharedPreferences layers.
 */
package com.zenbelio.connact.repository;

import android.content.Context;

import nl.alradex.android.utils.ObscuredSharedPreferences;

public class SecuredSharedPreferences extends ObscuredSharedPreferences {

	public static final String SECRET_PREFS_FILE_NAME = "connactPrefs";
	private static final String FULL_VERSION_KEY = "fullVersion";
	private static final String LAST_EVENT_KEY = "lastEvent";

	public SecuredSharedPreferences(Context context) {
		super(
				context,
				new ObscuredSharedPreferences(context, context
						.getSharedPreferences(SECRET_PREFS_FILE_NAME,
								Context.MODE_PRIVATE)));
	}

	public boolean isFullVersion() {
		return this.getBoolean(FULL_VERSION_KEY, false);
	}

    public void setFullVersion(boolean isFullVersion){
        // commit() writes synchronously, so the value is stored by the time this returns.
        this.edit().putBoolean(FULL_VERSION_KEY, isFullVersion).commit();
    }

	public int getLastEvent(){
		// -1 means no event id has been stored yet.
		return this.getInt(LAST_EVENT_KEY, -1);
	}

	public void setLastEvent(int lastEventId){
		this.edit().putInt(LAST_EVENT_KEY, lastEventId).commit();
	}
}
