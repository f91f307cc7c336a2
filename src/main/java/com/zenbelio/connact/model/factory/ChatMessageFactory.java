package com.zenbelio.connact.model.factory;

import com.zenbelio.connact.model.ChatMessage;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import nl.alradex.android.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory to create <code> ChatMessage </code> instances.
 */
public class ChatMessageFactory
{
    /**
     * Creates <code> ChatMessage </code> instances from the given JSON string, if any.
     * @param json
     * @return
     * @throws org.json.JSONException
     */
    public static List<ChatMessage> getItems(String json) throws JSONException
    {
        // Malformed JSON text raises JSONException here. It does not yield an empty list.
        return ChatMessageFactory.getItems(new JSONObject(json));
    }


    /**
     * Creates <code> ChatMessage </code> instances from the given JSON object, if any.
     * @param json
     * @return
     * @throws org.json.JSONException
     */
    public static List<ChatMessage> getItems(JSONObject json) throws JSONException
    {
        List<ChatMessage> result = new LinkedList<ChatMessage>();

        // Each entry of "items" is parsed by this same method, so nested "items" arrays are
        // flattened into one list. Entries come first, then the object itself if it also has
        // "sender".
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
        if(json.has("sender"))
        {
            // "sender" is what marks an object as a message. A missing id or receiver becomes 0,
            // and a missing date becomes the current time.
            final ChatMessage item = new ChatMessage();
            item.setMessageId(JsonUtils.getOptInt(json, "id", 0));
            item.setSenderUserId(JsonUtils.getOptInt(json, "sender", 0));
            item.setReceiverUserId(JsonUtils.getOptInt(json, "receiver", 0));
            item.setText(JsonUtils.getOptString(json, "text", ""));
            item.setDate(JsonUtils.getOptDateTime(json, "date", new Date()));
            result.add(item);
        }

        return result;
    }

}
