/*
 * Runs SQLite reads and single-statement writes. Each read hands its cursor to a new
 * RowMapperCursorExtractor, which maps every row through the caller's RowMapper and closes the
 * cursor. The ForObject variants then keep only the first element, or null. insert and update
 * compile the SQL, let a ParamBinder fill its placeholders, and run it inside a transaction of its
 * own. They close the statement and end the transaction in finally.
 */
package com.zenbelio.connact.repository.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

public final class QueryTemplate {

	public <T> T rawQueryForObject(SQLiteDatabase db, final String sqlStatement, RowMapper<T> rowMapper) {
		List<T> holder = rawQuery(db, sqlStatement, rowMapper);
		// Every row is still mapped, but only the first is kept. A result with no rows gives null.
		return (!holder.isEmpty() ? holder.get(0) : null);
	}
	
	public <T> List<T> rawQuery(SQLiteDatabase db, final String sqlStatement, RowMapper<T> rowMapper) {
		return query(db.rawQuery(sqlStatement, new String[] {}), 
				new RowMapperCursorExtractor<T>(rowMapper));
	}
	
	private <T> List<T> query(Cursor cursor, RowMapperCursorExtractor<T> extractor) {
		// The extractor closes the cursor even when mapping throws, so callers never hold it open.
		return extractor.extractData(cursor);
    }


	public <T> T rawQueryForObject(SQLiteDatabase db, final String sqlStatement, final String[] paramValues, RowMapper<T> rowMapper) {
		List<T> holder = rawQuery(db, sqlStatement, paramValues, rowMapper);
		return (!holder.isEmpty() ? holder.get(0) : null);
	}
	
	public <T> List<T> rawQuery(SQLiteDatabase db, final String sqlStatement, final String[] paramValues, RowMapper<T> rowMapper) {
		return query(db.rawQuery(sqlStatement, paramValues), 
				new RowMapperCursorExtractor<T>(rowMapper));
	}
	
	public <T> List<T> queryWithParams(SQLiteDatabase db, String table, String[] columns, String selection, 
		       String[] selectionArgs, String groupBy, String having, String orderBy, RowMapper<T> rowMapper) {
		return query( db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy), 
				new RowMapperCursorExtractor<T>(rowMapper));
	}
	
	public <T> List<T> queryWithParams(SQLiteDatabase db, String table, String[] columns, String selection, 
		       String[] selectionArgs, String groupBy, String having, String orderBy, String limit, RowMapper<T> rowMapper) {
		// limit is the LIMIT clause text without the keyword, such as "10".
		return query( db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit), 
				new RowMapperCursorExtractor<T>(rowMapper));
	}
	
	public <T> T queryForObject(SQLiteDatabase db, String table, String[] columns, String selection, String[] selectionArgs, 
		       String groupBy, String having, String orderBy, RowMapper<T> rowMapper) {
		List<T> result = query( db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy), 
				new RowMapperCursorExtractor<T>(rowMapper));
		return (!result.isEmpty() ? result.get(0) : null);
	}
	
	public <T> Long insert(SQLiteDatabase db, final String sqlStatement, ParamBinder<T> paramBinder) {
		
		Long id = -1L;
		SQLiteStatement statement = null;
		try {
		    db.beginTransaction();
		    statement = db.compileStatement(sqlStatement);
		    paramBinder.bindParams(statement);
		    // executeInsert returns the new row id, or -1 if the insert failed.
		    id = statement.executeInsert();
		    // Without this mark, endTransaction rolls back. An exception from binding or executing
		    // skips it, so nothing is committed.
		    db.setTransactionSuccessful();
		} finally {
			if (statement != null) {
				statement.close();
			}
			// Skips ending the transaction on a database that is no longer open.
			if (db.isOpen()) {
		        db.endTransaction();
			}
		}
		return id;
	}
	
	/**
	 * Same transaction handling as insert, but paramBinder may be null. Returns the number of rows
	 * the UPDATE or DELETE changed, or -1 if it fails.
	 */
	public <T> long update(SQLiteDatabase db, final String sqlStatement, ParamBinder<T> paramBinder) {
		
		long rowsChanged = -1;
		SQLiteStatement statement = null;
		try {
		    db.beginTransaction();
		    statement = db.compileStatement(sqlStatement);
		    if (paramBinder != null) {
		    	paramBinder.bindParams(statement);
		    }
		    // Counts only the rows changed by this statement, e.g. 3 for a DELETE matching three
		    // rows.
		    rowsChanged = statement.executeUpdateDelete();
		    db.setTransactionSuccessful();
		} finally {
			if (statement != null) {
				statement.close();
			}
			if (db.isOpen()) {
		        db.endTransaction();
			}
		}
		return rowsChanged;
	}
	
}
