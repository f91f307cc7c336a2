/*
 * Turns a JSON response into a flat list of Event objects. getItems(String) parses the text and
 * passes the object to getItems(JSONObject). That method recurses into each element of an "items"
 * array and also builds one Event when the object itself has a "name" key. Results keep document
 * order, with nested events before the enclosing object's own event, so a response may hold one
 * event, a list of them, or both.
 */
package com.zenbelio.connact.model.factory;

import com.zenbelio.connact.model.Event;

import java.util.LinkedList;
import java.util.List;

import nl.alradex.android.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory to create <code> Event </code> instances.
 */
public class EventFactory
{
    /**
     * Creates <code> Event </code> instances from the given JSON string, if any.
     * @param json
     * @return
     * @throws org.json.JSONException
     */
    public static List<Event> getItems(String json) throws JSONException
    {
        // Malformed text throws JSONException here, before any Event is built.
        return EventFactory.getItems(new JSONObject(json));
    }


    /**
     * Creates <code> Event </code> instances from the given JSON object, if any.
     * @param json
     * @return
     * @throws org.json.JSONException
     */
    public static List<Event> getItems(JSONObject json) throws JSONException
    {
        List<Event> result = new LinkedList<Event>();

        if(json.has("items"))
        {
            // Multiple Items
            final JSONArray items = json.getJSONArray("items");
            // Each element must be a JSON object, or getJSONObject throws JSONException and the
            // whole call fails with no partial list; elements may carry their own "items" arrays.
            for(int i = 0; i < items.length(); i++)
            {
                final JSONObject entry = items.getJSONObject(i);
                result.addAll(getItems(entry));
            }
        }

        // Single Item
      if(json.has("name"))
      {
          // A "name" key alone marks an event: {"items":[{"name":"A"}],"name":"B"} yields [A, B].
          final Event item = new Event();
          item.setEventId(JsonUtils.getOptInt(json, "id",0));
          item.setIsActive(JsonUtils.getOptInt(json, "isActive", 0));
          item.setNumberOfSwipes(JsonUtils.getOptInt(json, "numberOfSwipes",0));
          item.setFullVersion(JsonUtils.getOptInt(json, "fullVersion", 0));
          item.setMaxDistance(JsonUtils.getOptInt(json, "maxDistance",0));
          item.setName(JsonUtils.getOptString(json, "name", ""));
          item.setDescription(JsonUtils.getOptString(json, "description", ""));
          item.setImage(JsonUtils.getOptString(json, "image", ""));
          // Coordinates are read from their string form and stay null when absent rather than
          // becoming 0, as do the dates below.
          item.setLat(JsonUtils.getOptDoubleFromString(json, "lat", null));
          item.setLng(JsonUtils.getOptDoubleFromString(json, "lng", null));
          item.setWebSite(JsonUtils.getOptString(json, "website", ""));
          item.setStartDate(JsonUtils.getOptDate(json, "startDate", null));
          item.setEndDate(JsonUtils.getOptDate(json, "endDate", null));

          item.setCommercialTitle(JsonUtils.getOptString(json, "commercialTitle", ""));
          item.setCommercialMessage(JsonUtils.getOptString(json, "commercialMessage", ""));
          item.setCommercialSwipes(JsonUtils.getOptInt(json, "commercialSwipes", 0));
          item.setCommercialImage(JsonUtils.getOptString(json, "commercialImage", ""));
          // Unlike the other strings, a missing password stays null instead of becoming an empty
          // string.
          item.setPassword(JsonUtils.getOptString(json, "password", null));

          result.add(item);
      }
        return result;
    }

}
