/*
 * Carries a message for the user, an optional subtitle and a confirmation flag; the four
 * constructors cover each combination of giving or leaving out the flag and the subtitle.
 */
package com.zenbelio.connact.events;

public class ShowErrorMessageToUserEvent {
	
	/**
	 * Stays false unless one of the constructors taking the flag is used.
	 */
	private boolean needsConformation = false;
	private String message;
	/**
	 * Left null by the constructors that take no subtitle.
	 */
	private String subTitle;
	
	public ShowErrorMessageToUserEvent(String message) {
		this.message = message;
	}
	
	public ShowErrorMessageToUserEvent(String message, String subTitle) {
		this.message = message;
		this.subTitle = subTitle;
	}
	
	public ShowErrorMessageToUserEvent(boolean needsConformation, String message) {
		this.message = message;
		this.needsConformation = needsConformation;
	}
	
	public ShowErrorMessageToUserEvent(boolean needsConformation, String message, String subTitle) {
		this.message = message;
		this.needsConformation = needsConformation;
		this.subTitle = subTitle;
	}
	
	public boolean isNeedsConformation() {
		return needsConformation;
	}
	
	public String getMessage() {
		return message;
	}

	public String getSubTitle() {
		return subTitle;
	}
}
