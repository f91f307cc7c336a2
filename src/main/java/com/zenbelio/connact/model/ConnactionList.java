/*
 * A LinkedList of Connaction given a class of its own, with no added members.
 */
package com.zenbelio.connact.model;

import java.util.LinkedList;

public class ConnactionList extends LinkedList<Connaction> {
}
