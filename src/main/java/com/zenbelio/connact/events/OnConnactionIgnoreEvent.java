/*
 * Wraps one Connaction, fixed at construction and returned unchanged by its getter.
 */
package com.zenbelio.connact.events;

import com.zenbelio.connact.model.Connaction;

public class OnConnactionIgnoreEvent {
	
	private final Connaction connaction;
	
	public OnConnactionIgnoreEvent(Connaction connaction) {
		this.connaction = connaction;
	}
	
	public Connaction getConnaction() {
		return this.connaction;
	}

}
