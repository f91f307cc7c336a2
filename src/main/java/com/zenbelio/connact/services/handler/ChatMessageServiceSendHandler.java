/*
 * Sends a chat message and then refreshes the conversation. retrieveFromNetwork first posts the
 * text as a JSON object to the Messages endpoint, and only after that runs the inherited fetch.
 * The message just sent can then be among the newer ids pulled in and returned in the page read
 * from the local table.
 */
package com.zenbelio.connact.services.handler;

import com.zenbelio.connact.MainApplication;
import com.zenbelio.connact.model.ChatMessageList;
import com.zenbelio.connact.services.ServiceCallResultListener;
import com.zenbelio.connact.services.requests.BaseSpiceRequest;
import com.zenbelio.connact.utils.Logger;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.jackson.JacksonFactory;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ChatMessageServiceSendHandler extends ChatMessageServiceGetHandler{

    private static final String TAG = ChatMessageServiceSendHandler.class.getSimpleName();

    /**
     * The parent keeps its copies of these ids private, so this class stores its own for the
     * request body.
     */
    private final int connectedUserId;
    private final int otherUserId;
    private final String text;

    public ChatMessageServiceSendHandler(Class clazz, SpiceManager spiceManager, boolean forceRefresh, int connectedUserId, int otherUserId, String text,
                                         int startFromMessageId, int count, ServiceCallResultListener<ChatMessageList> serviceCallResultListener) {
		super(clazz, spiceManager, forceRefresh, connectedUserId, otherUserId, startFromMessageId, count,serviceCallResultListener);
        this.connectedUserId = connectedUserId;
        this.otherUserId = otherUserId;
        this.text = text;
	}

    @Override
    public ChatMessageList retrieveFromNetwork(BaseSpiceRequest<ChatMessageList> spiceRequest) throws Exception {
        // If the post fails, the exception from execute propagates and the fetch below does not
        // run.
        storeMessageInAlradex(spiceRequest);
        return super.retrieveFromNetwork(spiceRequest);
    }

    private void storeMessageInAlradex(BaseSpiceRequest<ChatMessageList> spiceRequest) throws IOException {
        // The date is sent in local time with milliseconds and a general time zone name, taken at
        // the moment of sending.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz");
        String url = MainApplication.getAlradexUrl()+"/api/1/data/Messages";
        Logger.d(TAG, "url: " + url);
        Map<String, Object> json =  new HashMap<String, Object>();
        json.put("text",text);
        json.put("date",sdf.format(new Date()));
        // sender and receiver are put in as int values, so the JSON carries numbers, not strings.
        json.put("sender",connectedUserId);
        json.put("receiver",otherUserId);
        HttpContent content = new JsonHttpContent(new JacksonFactory(), json);

        HttpRequest request = spiceRequest.getHttpRequestFactory().buildPostRequest(new GenericUrl(url), content);
        spiceRequest.addDefaultHeaders(request);
        spiceRequest.addAlradexHeaders(request);
        // The response body is discarded. Only a failed status affects the flow, through the
        // exception that execute raises.
        request.execute().ignore();
    }

	@Override
	public String getSpiceCacheKey() {
		return null;
	}

	@Override
	public long getSpiceCacheDuration() {
		return DurationInMillis.ONE_HOUR*8;
	}

}
