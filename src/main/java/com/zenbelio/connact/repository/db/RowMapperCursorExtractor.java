/*
 * Walks a cursor from its first row to its last, collecting one mapped object per row. It closes
 * the cursor whether or not mapping succeeds.
 */
package com.zenbelio.connact.repository.db;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class RowMapperCursorExtractor<T> {

	private final RowMapper<T> rowMapper;
	
	public RowMapperCursorExtractor(RowMapper<T> rowMapper) {
		this.rowMapper = rowMapper;
	}

	
	public List<T> extractData(Cursor cursor) {
		
		List<T> results = new ArrayList<T>();
		
		try {
			try {
				int rowNum = 0;
				
				if (cursor.getCount() > 0) {
					// The cursor starts before the first row and each pass moves, then maps. With
					// 3 rows, rowNum goes 0, 1, 2, and the loop stops once the third row is last.
					while (!cursor.isLast()) {
						cursor.moveToNext();
						results.add(this.rowMapper.mapRow(cursor, rowNum++));
					}
				}
			} catch(Exception e) {
				Log.e("RowMapper", "could not map rows", e);
				// Any mapping error is logged and rethrown unchecked.
				throw new SqlRuntimeException(e);
			}
		} finally {
			if(cursor != null && ! cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return results;
	}
}
