/*
 * Empty event class with no data; its type is the only content.
 */
package com.zenbelio.connact.activities;

public class HideProgressIndicatorEvent {

	public HideProgressIndicatorEvent() {
	}
}
