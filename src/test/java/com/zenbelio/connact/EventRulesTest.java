/*
 * Robolectric unit tests for three rules: the day window in which an event counts as started, the
 * distance check against an event's position, and how ConnactionAdapterSectionBuilder groups
 * connactions into titled sections. The helpers at the bottom build dates relative to the current
 * day, events with given start and end dates, GPS locations and connactions with given accept and
 * reject dates.
 */
package com.zenbelio.connact;

import android.location.Location;

import com.zenbelio.connact.adapters.ConnectionAdapterSectionBuilder;
import com.zenbelio.connact.adapters.SectionItem;
import com.zenbelio.connact.model.Connaction;
import com.zenbelio.connact.model.Event;
import com.zenbelio.connact.model.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules entering an event and the connactions list rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class EventRulesTest {

	@Test
	public void anEventRunsFromItsStartDayThroughItsEndDay() {
		// day(0, 0, 0) is midnight today and day(-1, 23, 59) is 23:59 yesterday, both in local
		// time.
		Date startOfToday = day(0, 0, 0), endOfYesterday = day(-1, 23, 59), startOfTomorrow = day(1, 0, 0);
		// An event with neither a start date nor an end date counts as started.
		assertTrue(event(null, null).isEventStarted());
		assertTrue(event(startOfToday, startOfToday).isEventStarted());
		// A start at 23:59 today still counts as started, so the check compares calendar days
		// rather than exact times.
		assertTrue(event(day(0, 23, 59), null).isEventStarted());
		assertFalse(event(startOfTomorrow, null).isEventStarted());
		// An end at 23:59 yesterday means the event is over, even though that end falls on the
		// previous day.
		assertFalse(event(null, endOfYesterday).isEventStarted());
	}

	@Test
	public void tooFarMeansBeyondMaxDistanceMetresOrUnknownWhenThereIsAMaximum() {
		Event event = event(null, null);
		event.setLat(52.3702);
		event.setLng(4.8952);
		// Without a maximum distance, even an unknown device location is not too far.
		assertFalse(event.isToFarFromLocation(null));
		event.setMaxDistance(1000);
		// Once a maximum is set, an unknown location counts as too far.
		assertTrue(event.isToFarFromLocation(null));
		// One degree of latitude is about 111 km, so 0.008 degrees north is roughly 890 m, inside
		// 1000 m, while 0.0095 degrees is roughly 1055 m, outside it.
		assertFalse(event.isToFarFromLocation(at(52.3702 + 0.008, 4.8952)));
		assertTrue(event.isToFarFromLocation(at(52.3702 + 0.0095, 4.8952)));
		// Without a longitude the event has no position, and any location then counts as too far.
		event.setLng(null);
		assertTrue(event.isToFarFromLocation(at(52.3702, 4.8952)));
	}

	@Test
	public void connactionsAreGroupedConnactedFirstThenPendingDroppingRejectedOnes() {
		// An accept date alone makes a connaction connacted, a reject date alone makes it
		// rejected, and neither date leaves it pending.
		Connaction accepted = connaction(new Date(), null), pending = connaction(null, null), rejected = connaction(null, new Date());
		Connaction acceptedToo = connaction(new Date(), null);
		List<Model> rows = ConnectionAdapterSectionBuilder.addSections(Arrays.asList(pending, accepted, rejected, acceptedToo));
		// Five rows: two section headers, the two accepted connactions and the pending one; the
		// rejected connaction is dropped.
		assertEquals(5, rows.size());
		assertEquals("Connacted", ((SectionItem) rows.get(0)).getTitle());
		// The accepted connactions keep their input order, even though pending came first in the
		// input.
		assertEquals(Arrays.asList(accepted, acceptedToo), rows.subList(1, 3));
		assertEquals("Pending", ((SectionItem) rows.get(3)).getTitle());
		assertEquals(pending, rows.get(4));

		// With nothing accepted, no Connacted header is produced and the rows begin with the
		// Pending header.
		rows = ConnectionAdapterSectionBuilder.addSections(Arrays.asList(pending, rejected));
		assertEquals(Arrays.asList("Pending", pending), Arrays.asList(((SectionItem) rows.get(0)).getTitle(), rows.get(1)));
	}

	/**
	 * Shifts the current date by the given number of days, then sets the clock time; for example
	 * day(1, 0, 0) is midnight tomorrow.
	 */
	private static Date day(int days, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, days);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		return calendar.getTime();
	}

	private static Event event(Date start, Date end) {
		Event event = new Event();
		event.setStartDate(start);
		event.setEndDate(end);
		return event;
	}

	/**
	 * The provider name "gps" only labels the Location; latitude and longitude are all the
	 * distance check reads.
	 */
	private static Location at(double lat, double lng) {
		Location location = new Location("gps");
		location.setLatitude(lat);
		location.setLongitude(lng);
		return location;
	}

	private static Connaction connaction(Date accepted, Date rejected) {
		Connaction connaction = new Connaction();
		connaction.setAcceptDate(accepted);
		connaction.setRejectDate(rejected);
		return connaction;
	}
}
