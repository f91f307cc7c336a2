/*
 * Turns the row the cursor points at into one object; rowNum counts mapped rows from 0.
 */
package com.zenbelio.connact.repository.db;

import android.database.Cursor;

public interface RowMapper<T> {
	
	T mapRow(Cursor cursor, int rowNum);
}
