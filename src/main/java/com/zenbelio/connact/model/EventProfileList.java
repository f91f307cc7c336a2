/*
 * A LinkedList of EventProfile given a class of its own, with no added members.
 */
package com.zenbelio.connact.model;

import java.util.LinkedList;

public class EventProfileList extends LinkedList<EventProfile> {
}
