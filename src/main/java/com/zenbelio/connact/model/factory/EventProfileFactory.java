package com.zenbelio.connact.model.factory;

import com.zenbelio.connact.model.EventProfile;

import java.util.LinkedList;
import java.util.List;

import nl.alradex.android.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory to create <code> EventProfile </code> instances.
 */
public class EventProfileFactory
{
    /**
     * Creates <code> EventProfile </code> instances from the given JSON string, if any.
     * @param json
     * @return
     * @throws org.json.JSONException
     */
    public static List<EventProfile> getItems(String json) throws JSONException
    {
        return EventProfileFactory.getItems(new JSONObject(json));
    }


    /**
     * Creates <code> EventProfile </code> instances from the given JSON object, if any.
     * @param json
     * @return
     * @throws org.json.JSONException
     */
    public static List<EventProfile> getItems(JSONObject json) throws JSONException
    {
        List<EventProfile> result = new LinkedList<EventProfile>();

        // "profiles" entries are added before "items" entries. The object itself comes last, and
        // only if it has "user".
        if(json.has("profiles"))
        {
            final JSONArray items = json.getJSONArray("profiles");
            for(int i = 0; i < items.length(); i++)
            {
                final JSONObject entry = items.getJSONObject(i);
                result.addAll(getItems(entry));
            }
        }

        if(json.has("items"))
        {
            // Multiple Items
            final JSONArray items = json.getJSONArray("items");
            for(int i = 0; i < items.length(); i++)
            {
                final JSONObject entry = items.getJSONObject(i);
                result.addAll(getItems(entry));
            }
        }

        // Single Item
        if(json.has("user"))
        {
            final EventProfile eventProfile = new EventProfile();
            // The id is read as a long, while user and event ids are ints defaulting to 0.
            eventProfile.setId(JsonUtils.getOptLong(json, "id", 0L));
            eventProfile.setUserId(JsonUtils.getOptInt(json, "user", 0));
            eventProfile.setEventId(JsonUtils.getOptInt(json, "event", 0));
            // "isPresent" is read as an int and passed on unchanged.
            eventProfile.setPresent(JsonUtils.getOptInt(json, "isPresent", 0));
            result.add(eventProfile);
        }

        return result;
    }

}
