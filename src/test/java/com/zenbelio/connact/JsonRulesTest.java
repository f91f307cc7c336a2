/*
 * Tests the JSON reading rules and the models built from them. JsonUtils' optional readers are
 * checked for trimming, defaults, date formats under a Dutch default locale, boolean spellings and
 * numbers stored as strings. The factories are checked for how they flatten nested lists, fill
 * missing fields and reject incomplete profiles, and Connaction's state rules for its dates.
 * Finally the three lists are put through the SpiceManager file cache. The test asserts on the
 * files that cache writes.
 */
package com.zenbelio.connact;

import com.zenbelio.connact.model.Connaction;
import com.zenbelio.connact.model.ConnactionList;
import com.zenbelio.connact.model.Event;
import com.zenbelio.connact.model.EventList;
import com.zenbelio.connact.model.EventProfile;
import com.zenbelio.connact.model.EventProfileList;
import com.zenbelio.connact.model.factory.ConnactionFactory;
import com.zenbelio.connact.model.factory.EventFactory;
import com.zenbelio.connact.model.factory.EventProfileFactory;
import com.zenbelio.connact.model.factory.ProfileFactory;
import com.octo.android.robospice.SpiceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static nl.alradex.android.utils.JsonUtils.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JsonRulesTest {

	/**
	 * Calendar months count from zero, so 2 is March; the time is local midnight.
	 */
	private static final Date MARCH_5 = new GregorianCalendar(2021, 2, 5).getTime();

	private final AppHost host = new AppHost();
	private final SpiceManager spiceManager = new SpiceManager(ConnactSpiceService.class);
	/**
	 * Captured at construction so tearDown can restore the default locale the test changes.
	 */
	private final Locale deviceLocale = Locale.getDefault();

	@After
	public void tearDown() {
		Locale.setDefault(deviceLocale);
		// Only the second test starts the manager, so it is stopped only when it was started.
		if (spiceManager.isStarted()) spiceManager.shouldStop();
		host.close();
	}

	@Test
	public void jsonUtilsReadOptionalValues() throws Exception {
		// A device set to Dutch still reads the backend's English month names and AM/PM.
		Locale.setDefault(new Locale("nl", "NL"));
		// org.json accepts single-quoted strings, which keeps the fixture readable.
		JSONObject json = new JSONObject("{'s':' text ','n':null,'d1':'05-03-2021','d2':'Mar 5, 2021 1:30:00 PM','bad':'x',"
				+ "'dt1':'Mar 05, 2021 01:30:00 PM','dt2':'2021-03-05T13:30:00.000GMT','b':true,'t':'t','y':'Y','one':'1','lat':'52.09'}");
		assertEquals("text", getOptString(json, "s", "d"));
		// A JSON null gives an empty string, not the default.
		assertEquals("", getOptString(json, "n", "d"));
		assertEquals("d", getOptString(json, "absent", "d"));
		assertEquals(MARCH_5, getOptDate(json, "d1", null));
		// The full date-time form is also accepted, and its time of day is dropped, so 1:30 PM
		// still equals midnight.
		assertEquals(MARCH_5, getOptDate(json, "d2", null));
		assertEquals(MARCH_5, getOptDate(json, "absent", MARCH_5));
		// A value that is present but does not parse gives null, not the default.
		assertNull(getOptDate(json, "bad", MARCH_5));
		assertEquals(new GregorianCalendar(2021, 2, 5, 13, 30).getTime(), getOptDateTime(json, "dt1", null));
		GregorianCalendar gmt = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		gmt.clear();
		gmt.set(2021, 2, 5, 13, 30);
		// The ISO form with a GMT suffix is read as that GMT instant, not as local time.
		assertEquals(gmt.getTime(), getOptDateTime(json, "dt2", null));
		assertNull(getOptDateTime(json, "bad", MARCH_5));
		// true, "t" and "Y" all count as true.
		assertTrue(getOptBoolean(json, "b", false) && getOptBoolean(json, "t", false) && getOptBoolean(json, "y", false));
		// The string "1" counts as false.
		assertFalse(getOptBoolean(json, "one", true));
		assertTrue(getOptBoolean(json, "absent", true));
		assertEquals(52.09, getOptDoubleFromString(json, "lat", null), 0);
		// Unlike the date readers, an unparseable number falls back to the default.
		assertEquals(1.5, getOptDoubleFromString(json, "bad", 1.5), 0);
		assertNull(getOptDoubleFromString(json, "absent", null));
	}

	@Test
	public void factoriesNestAndDefaultAndTheModelsSurviveTheSpiceCache() throws Exception {
		EventList events = new EventList();
		// The second entry carries its own items list, which is flattened in, so two events
		// result.
		events.addAll(EventFactory.getItems("{'items':[{'name':'A','lat':'52.1','startDate':'Mar 5, 2021 9:00:00 AM'},"
				+ "{'items':[{'id':2,'name':'B','password':'secret'}]}]}"));
		Event a = events.get(0);
		assertEquals(2, events.size());
		// A missing description becomes an empty string, while a missing lng stays null.
		assertEquals("", a.getDescription());
		assertNull(a.getLng());
		assertNull(a.getPassword());
		assertEquals("secret", events.get(1).getPassword());
		EventProfileList profiles = new EventProfileList();
		// Entries of the profiles array come before those of items, so get(0) is user 2 and get(1)
		// is user 3.
		profiles.addAll(EventProfileFactory.getItems("{'items':[{'user':3}],'profiles':[{'id':7,'user':2,'event':1,'isPresent':1}]}"));
		assertEquals(2, profiles.get(0).getUserId());
		// A missing event id reads as 0.
		assertEquals(0, profiles.get(1).getEventId());
		ConnactionList connactions = new ConnactionList();
		// Here the items entry comes first and the connactions entry second.
		connactions.addAll(ConnactionFactory.getItems("{'items':[{'id':1,'requestUser':2,'acceptUser':1,'event':1,"
				+ "'requestDate':'Mar 5, 2021 1:30:00 PM'}],'connactions':[{'requestUser':1,'rejectDate':'05-03-2021'}]}"));
		Connaction pending = connactions.get(0), rejected = connactions.get(1);
		// A missing acceptUser reads as -1 and a missing requestDate as null.
		assertEquals(-1, rejected.getAcceptUserId());
		assertNull(rejected.getRequestDate());
		// A profile without a lastName key gives null; an empty lastName is accepted, and the full
		// name then has no trailing space.
		assertNull(ProfileFactory.getItem("{'id':1,'firstName':'Anna'}"));
		assertEquals("Ann", ProfileFactory.getItem("{'firstName':'Ann','lastName':''}").getFullName());

		// Connaction's states and its date pairs, also as read back from the database.
		assertTrue(pending.isPendingRequest() && !pending.isConnacted());
		assertFalse(rejected.isPendingRequest() || rejected.isConnacted());
		// getOtherId returns the party other than the one passed: request user 2 and accept user
		// 1.
		assertEquals(2, pending.getOtherId(1));
		assertEquals(1, pending.getOtherId(2));
		pending.save();
		Connaction stored = Connaction.findByConnactionId(1);
		// The request date reads back from the database as midnight, since its time was dropped
		// when it was parsed.
		assertEquals(MARCH_5, stored.getRequestDate());
		stored.setAcceptDate(MARCH_5);
		assertTrue(stored.isConnacted() && !stored.isPendingRequest());
		stored.setAcceptDate(null);
		assertTrue(stored.isPendingRequest() && stored.getAcceptDate() == null);
		// The stored copy replaces the parsed one, so the cached list carries the database id.
		connactions.set(0, stored);

		// The manager must be started before it can use the cache.
		spiceManager.start(RuntimeEnvironment.getApplication());
		EventList cachedEvents = roundTrip(EventList.class, events);
		assertEquals(MARCH_5, cachedEvents.get(0).getStartDate());
		assertEquals(52.1, cachedEvents.get(0).getLat(), 0);
		assertEquals("secret", cachedEvents.get(1).getPassword());
		EventProfile cachedProfile = roundTrip(EventProfileList.class, profiles).get(0);
		assertEquals(2, cachedProfile.getUserId());
		assertEquals(1, cachedProfile.getPresent());
		ConnactionList cachedConnactions = roundTrip(ConnactionList.class, connactions);
		assertEquals(stored.getId(), cachedConnactions.get(0).getId());
		assertEquals(MARCH_5, cachedConnactions.get(0).getRequestDate());
		assertEquals(MARCH_5, cachedConnactions.get(1).getRejectDate());
		assertTrue(cachedConnactions.get(0).isPendingRequest() && !cachedConnactions.get(1).isPendingRequest());
		List<Path> files;
		try (Stream<Path> walk = Files.walk(RuntimeEnvironment.getApplication().getCacheDir().toPath())) {
			files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		// Three files, one for each list, because each list type is cached under its own key.
		assertEquals(3, files.size());
		for (Path file : files) {
			String text = new String(Files.readAllBytes(file), "UTF-8");
			// The serialized models leave out the persistence fields sqlName and tableFields.
			assertFalse(text, text.contains("sqlName") || text.contains("tableFields"));
		}
	}

	/** Puts the list in the SpiceManager's cache and reads it back from there. */
	private <T extends List<?>> T roundTrip(Class<T> type, T data) throws Exception {
		// The simple class name is the cache key, so each list type has one entry that later puts
		// overwrite.
		final Future<T> put = spiceManager.putDataInCache(type.getSimpleName(), data);
		host.idleUntil(put::isDone);
		// get() rethrows any failure from the put before the read is attempted.
		put.get();
		final Future<T> get = spiceManager.getDataFromCache(type, type.getSimpleName());
		host.idleUntil(get::isDone);
		return get.get();
	}
}
