package com.zenbelio.connact;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zenbelio.connact.repository.db.DbUtils;
import com.zenbelio.connact.repository.db.ParamBinder;
import com.zenbelio.connact.repository.db.QueryTemplate;
import com.zenbelio.connact.repository.db.RowMapper;
import com.zenbelio.connact.repository.db.RowMapperCursorExtractor;
import com.zenbelio.connact.repository.db.SqlRuntimeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class QueryTemplateTest {

	private static final String INSERT = "INSERT INTO person (name, active) VALUES (?, ?)";
	// "name:active" per row, with the row number the mapper was given in front.
	private static final RowMapper<String> MAPPER = new RowMapper<String>() {
		@Override
		public String mapRow(Cursor cursor, int rowNum) {
			return rowNum + " " + cursor.getString(0) + ":" + DbUtils.intToBoolean(cursor.getInt(1));
		}
	};

	private final QueryTemplate template = new QueryTemplate();

	private static ParamBinder<Void> bind(final Object... values) {
		return new ParamBinder<Void>() {
			@Override
			public void bindParams(SQLiteStatement statement) {
				for (int i = 0; i < values.length; i++) {
					if (values[i] instanceof Boolean) statement.bindLong(i + 1, DbUtils.convertToLong((Boolean) values[i]));
					else if (values[i] != null) statement.bindString(i + 1, (String) values[i]);
				}
			}
		};
	}

	@Test
	public void insertsAndUpdatesInATransactionAndMapsQueriesRowByRow() {
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("people.db", 0, null);
		db.execSQL("CREATE TABLE person (id INTEGER PRIMARY KEY, name TEXT NOT NULL, active INTEGER)");
		assertEquals(Long.valueOf(1), template.insert(db, INSERT, bind("Anna", true)));
		assertEquals(Long.valueOf(2), template.insert(db, INSERT, bind("Bram", false)));
		assertEquals(Long.valueOf(3), template.insert(db, INSERT, bind("Carla", true)));
		template.update(db, "UPDATE person SET active = ? WHERE name = ?", bind(false, "Anna"));
		template.update(db, "UPDATE person SET name = upper(name)", null);

		// A failing insert leaves no row and no open transaction.
		try {
			template.insert(db, INSERT, bind(null, true));
			fail("NOT NULL violated");
		} catch (RuntimeException expected) {
			assertFalse(db.inTransaction());
		}
		try {
			template.insert(db, INSERT, new ParamBinder<Void>() {
				@Override
				public void bindParams(SQLiteStatement statement) {
					throw new IllegalStateException("binder fails");
				}
			});
			fail("binder threw");
		} catch (IllegalStateException expected) {
			assertFalse(db.inTransaction());
		}

		assertEquals(Arrays.asList("0 ANNA:false", "1 BRAM:false", "2 CARLA:true"),
				template.rawQuery(db, "SELECT name, active FROM person ORDER BY id", MAPPER));
		assertNull(template.rawQueryForObject(db, "SELECT name, active FROM person WHERE active IS NULL", MAPPER));
		assertEquals("0 CARLA:true", template.rawQueryForObject(db, "SELECT name, active FROM person WHERE id > ? ORDER BY id DESC",
				new String[] {"1"}, MAPPER));
		assertEquals(Arrays.asList("0 BRAM:false"), template.rawQuery(db, "SELECT name, active FROM person WHERE name = ?",
				new String[] {"BRAM"}, MAPPER));
		String[] columns = {"name", "active"};
		assertEquals(2, template.queryWithParams(db, "person", columns, "id < ?", new String[] {"3"}, null, null, "id", MAPPER).size());
		assertEquals(Arrays.asList("0 CARLA:true"),
				template.queryWithParams(db, "person", columns, null, null, null, null, "id DESC", "1", MAPPER));
		assertEquals("0 ANNA:false", template.queryForObject(db, "person", columns, "id = ?", new String[] {"1"}, null, null, null, MAPPER));
		assertNull(template.queryForObject(db, "person", columns, "id = ?", new String[] {"9"}, null, null, null, MAPPER));

		// The extractor closes its cursor, also when a row can't be mapped.
		Cursor cursor = db.rawQuery("SELECT name, active FROM person", null);
		List<String> all = new RowMapperCursorExtractor<String>(MAPPER).extractData(cursor);
		assertEquals(3, all.size());
		assertTrue(cursor.isClosed());
		Cursor failing = db.rawQuery("SELECT name FROM person", null);
		try {
			new RowMapperCursorExtractor<String>(MAPPER).extractData(failing);
			fail("column 1 is missing");
		} catch (SqlRuntimeException expected) {
			assertTrue(expected.getCause() != null);
			assertTrue(failing.isClosed());
		}
		assertFalse(DbUtils.intToBoolean(2));
		db.close();
	}
}
