/*
 * Immutable holder for a chat alert text, the other user's id and the connaction id; all three are
 * set once in the constructor and only read back.
 */
package com.zenbelio.connact.events;

public class OnChatMessageReceived {
	
	final String alert;
	final int otherUserId;
	final int connactionId;
	
	public OnChatMessageReceived(String alert, int otherUserId, int connactionId) {
		this.alert = alert;
		this.otherUserId = otherUserId;
		this.connactionId = connactionId;
	}

	
	/**
	 * @return the alert
	 */
	public String getAlert() {
		return alert;
	}

	/**
	 * @return the otherUserId
	 */
	public int getOtherUserId() {
		return otherUserId;
	}

	/**
	 * @return the connactionId
	 */
	public int getConnactionId() {
		return connactionId;
	}

}
