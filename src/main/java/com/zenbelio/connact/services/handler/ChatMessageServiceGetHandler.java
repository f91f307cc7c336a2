/*
 * Loads one page of chat messages involving otherUserId, pulling newer messages from the server
 * first on the network path. retrieveFromNetwork asks the server only for ids above the highest
 * one stored, inserts new rows or rewrites changed ones in the local table, and then answers by
 * running the same paged query as retrieveFromDatabase. Both paths therefore return rows read from
 * the database. The page is the count messages below startFromMessageId, newest first.
 */
package com.zenbelio.connact.services.handler;

import com.zenbelio.connact.MainApplication;
import com.zenbelio.connact.model.ChatMessage;
import com.zenbelio.connact.model.ChatMessageList;
import com.zenbelio.connact.model.factory.ChatMessageFactory;
import com.zenbelio.connact.services.ServiceCallResultListener;
import com.zenbelio.connact.services.requests.BaseSpiceRequest;
import com.zenbelio.connact.utils.Logger;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;

import java.util.List;

import nl.alradex.android.utils.ListUtils;

public class ChatMessageServiceGetHandler extends ServiceHandler<ChatMessageList> {

    public static final String URL = "/api/1/feed/connact/allMessages?userId=%s&messageId=%s";
    private static final String TAG = ChatMessageServiceGetHandler.class.getSimpleName();

    private final int connectedUserId;
    private final int otherUserId;
    private final int count;
    private final int startFromMessageId;

    public ChatMessageServiceGetHandler(Class clazz, SpiceManager spiceManager, boolean forceRefresh, int connectedUserId, int otherUserId, int startFromMessageId, int count, ServiceCallResultListener<ChatMessageList> serviceCallResultListener) {
		super(clazz, spiceManager, serviceCallResultListener, forceRefresh);
        this.connectedUserId = connectedUserId;
        this.otherUserId = otherUserId;
        this.count = count;
        this.startFromMessageId=startFromMessageId;
	}

    @Override
	public ChatMessageList retrieveFromDatabase() {
        // Selects rows with message_id below startFromMessageId where otherUserId is sender or
        // receiver, ordered by message_id descending and limited to count. With startFromMessageId
        // 100 and count 20 this yields message 99 downward, at most 20 rows. connectedUserId takes
        // no part in the filter.
        List<ChatMessage> chatMessages = ChatMessage.find(ChatMessage.class, "message_id < ? and (sender_user_id = ? or receiver_user_id = ?) ", new String[]{String.valueOf(startFromMessageId), String.valueOf(otherUserId), String.valueOf(otherUserId)}, "", "message_id DESC", String.valueOf(count));
        ChatMessageList result = new ChatMessageList();
        result.addAll(chatMessages);
        return result;
	}

    @Override
	public ChatMessageList retrieveFromNetwork(BaseSpiceRequest<ChatMessageList> spiceRequest) throws Exception {
        // only fetch messages newer than the newest one stored locally
        int minMessageId = ChatMessage.findMaxMessageId();
        // The server parameter is the first id to fetch, so one is added to the stored maximum.
        // With 41 stored, the URL carries messageId=42.
        minMessageId++;
        String url = MainApplication.getAlradexUrl()+getUrl(minMessageId);
        Logger.d(TAG, "url: " + url);

        HttpRequest request = spiceRequest.getHttpRequestFactory().buildGetRequest(new GenericUrl(url));
        spiceRequest.addDefaultHeaders(request);
        spiceRequest.addAlradexHeaders(request);
        String json = request.execute().parseAsString();
        Logger.d(TAG, "json received: " + json);
        List<ChatMessage> itemsFromNetwork = ChatMessageFactory.getItems(json);

		if(ListUtils.isNotEmpty(itemsFromNetwork)){
            for (ChatMessage chatMessageFromNetwork : itemsFromNetwork) {

                // Matches on the server's message id rather than the local row id. An unknown id
                // is inserted, and a known one is rewritten only when a field other than the id
                // differs, so unchanged messages cause no write.
                ChatMessage storedMessage = ChatMessage.findByMessageId(chatMessageFromNetwork.getMessageId());
                if(storedMessage==null){
                    chatMessageFromNetwork.save();
                }
                else {
                    if(!storedMessage.equalsWithoutId(chatMessageFromNetwork)){
                        storedMessage.copyFields(chatMessageFromNetwork);
                        storedMessage.save();
                    }
                }
            }

		}

        // Reads the page back from the database, so the result reflects the merged table, not only
        // what this response contained.
        return retrieveFromDatabase();

	}

	private String getUrl(int minMessageId) {
        // Fills userId with connectedUserId and messageId with the given minimum; user 5 and id 42
        // give allMessages?userId=5&messageId=42.
        return String.format(URL, connectedUserId, minMessageId);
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
