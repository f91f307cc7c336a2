/*
 * Asynchronous chat between the connected user and another user. Results arrive through the
 * ServiceCallResultListener, not as return values.
 */
package com.zenbelio.connact.services;

import com.zenbelio.connact.model.ChatMessageList;
import com.octo.android.robospice.SpiceManager;

public interface ChatMessageService {

	void getMessages(SpiceManager spiceManager, boolean isFreshDataRequired,
			int connectedUserId, int otherUserId, int firstResult, int pageSize,
			ServiceCallResultListener<ChatMessageList> serviceCallResultListener);

	/**
	 * Takes the same paging values as getMessages and also reports a ChatMessageList, not a bare
	 * acknowledgement.
	 */
	void sendMessage(SpiceManager spiceManager, 
			final String otherUserFullname, final int connactionId, final int connectedUserId,
			final int otherUserId, final String text,
			final int firstResult, final int pageSize, 
			ServiceCallResultListener<ChatMessageList> serviceCallResultListener);

}
