/*
 * Callback that fills a compiled statement's placeholders before QueryTemplate executes it.
 */
package com.zenbelio.connact.repository.db;

import android.database.sqlite.SQLiteStatement;

public interface ParamBinder<T> {
	
	public void bindParams(SQLiteStatement statement);

}
