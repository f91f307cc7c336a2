package com.zenbelio.connact.model.factory;

import com.zenbelio.connact.model.Connaction;

import java.util.LinkedList;
import java.util.List;

import nl.alradex.android.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory to create <code> Connaction </code> instances.
 */
public class ConnactionFactory
{
    /**
     * Creates <code> Connaction </code> instances from the given JSON string, if any.
     * @param json
     * @return
     * @throws org.json.JSONException
     */
    public static List<Connaction> getItems(String json) throws JSONException
    {
        return ConnactionFactory.getItems(new JSONObject(json));
    }


    /**
     * Creates <code> Connaction </code> instances from the given JSON object, if any.
     * @param json
     * @return
     * @throws org.json.JSONException
     */
    public static List<Connaction> getItems(JSONObject json) throws JSONException
    {
        // Order of the result is: "items" entries, then "connactions" entries, then this object
        // itself. The last applies only if it has "requestUser".
        List<Connaction> result = new LinkedList<Connaction>();

        if(json.has("items"))
        {
            // Multiple Items
            final JSONArray items = json.getJSONArray("items");
            for(int i = 0; i < items.length(); i++)
            {
                // A non-object element throws JSONException, so the whole parse fails rather than
                // skipping it.
                final JSONObject entry = items.getJSONObject(i);
                result.addAll(getItems(entry));
            }
        }
        if(json.has("connactions"))
        {
            // Multiple Items
            final JSONArray items = json.getJSONArray("connactions");
            for(int i = 0; i < items.length(); i++)
            {
                final JSONObject entry = items.getJSONObject(i);
                result.addAll(getItems(entry));
            }
        }

        // Single Item
        if(json.has("requestUser"))
        {
            // A missing user or event id becomes -1 and a missing id becomes 0. Missing dates stay
            // null, so callers must not treat -1 or null as real values.
            final Connaction item = new Connaction();
            item.setConnactionId(JsonUtils.getOptInt(json, "id", 0));
            item.setRequestUserId(JsonUtils.getOptInt(json, "requestUser", -1));
            item.setAcceptUserId(JsonUtils.getOptInt(json, "acceptUser", -1));
            item.setRequestDate(JsonUtils.getOptDate(json, "requestDate", null));
            item.setAcceptDate(JsonUtils.getOptDate(json, "acceptDate", null));
            item.setRejectDate(JsonUtils.getOptDate(json, "rejectDate", null));
            item.setEventId(JsonUtils.getOptInt(json, "event", -1));
            result.add(item);
        }

        return result;
    }

}
