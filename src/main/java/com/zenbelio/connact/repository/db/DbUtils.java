/*
 * Maps booleans to the 1/0 integers kept in database columns and back; only 1 reads as true.
 */
package com.zenbelio.connact.repository.db;

public final class DbUtils {

	private DbUtils() {
	}
	
	public static long convertToLong(boolean bool) {
		return (bool == true) ? 1 : 0;
	}
	
	public static boolean intToBoolean(int value) {
		return value == 1 ? true : false;
	}
	
}
