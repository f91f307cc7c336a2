package com.zenbelio.connact.model.factory;

import com.zenbelio.connact.model.Profile;

import nl.alradex.android.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory to create <code> Profile </code> instances.
 */
public class ProfileFactory
{
	/**
	 * Creates a <code> Profile </code> instance from the given JSON string, if any.
	 * @param sJson
	 * @return
	 * @throws org.json.JSONException
	 */
	public static Profile getItem(String sJson) throws JSONException
	{
	    // Stays null when the JSON has no "lastName", so callers must handle null. Only a single
	    // top-level profile is read; no "items" arrays.
	    Profile result = null;

        // Malformed text throws JSONException.
        final JSONObject json = new JSONObject(sJson);
	    
	    // Single Item
	    if(json.has("lastName"))
	    {
	        result = new Profile();
	        result.setUserId(JsonUtils.getOptInt(json, "id", 0));
	        result.setFirstName(JsonUtils.getOptString(json, "firstName", ""));
	        result.setLastName(JsonUtils.getOptString(json, "lastName", ""));
	        result.setHeadline(JsonUtils.getOptString(json, "headline", ""));
	        result.setPictureUrl(JsonUtils.getOptString(json, "pictureUrl", ""));
            result.setIsAdministrator(JsonUtils.getOptInt(json, "isAdmin",0));
            result.setPublicProfileUrl(JsonUtils.getOptString(json, "publicProfileUrl", ""));
	    }

	    return result;
	}

}
