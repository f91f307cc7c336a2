/*
 * Carries a title string set at construction and read back by getTitle.
 */
package com.zenbelio.connact.events;

public class ShowActionBarTitleEvent {
	
	private String title;
	
	public ShowActionBarTitleEvent(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return title;
	}
	
}
