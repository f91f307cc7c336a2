/*
 * Tests two list-adapter rules. ChatMessageAdapterSectionBuilder puts a dated header before the
 * first message of each calendar day. HeaderFooterListAdapter places an optional header and footer
 * around its entries, passes getItemView the entry's index, and numbers view types per instance.
 * The last test checks that a ListView given the adapter while it was empty shows entries added
 * later.
 */
package com.zenbelio.connact;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenbelio.connact.adapters.ChatMessageAdapterSectionBuilder;
import com.zenbelio.connact.adapters.HeaderFooterListAdapter;
import com.zenbelio.connact.adapters.SectionItem;
import com.zenbelio.connact.model.ChatMessage;
import com.zenbelio.connact.model.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ListAdapterRulesTest {

	/**
	 * The text records the date unpadded, with month + 1 because Calendar months count from zero;
	 * for example "4/3/2021 23:59".
	 */
	private static ChatMessage at(int year, int month, int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day, hour, minute, 0);
		ChatMessage message = new ChatMessage();
		message.setText(day + "/" + (month + 1) + "/" + year + " " + hour + ":" + minute);
		message.setDate(calendar.getTime());
		return message;
	}

	private static String shown(List<Model> items) {
		StringBuilder b = new StringBuilder();
		for (Model item : items) {
			// Headers render as [title], and messages render as their text.
			b.append(item instanceof SectionItem ? "[" + ((SectionItem) item).getTitle() + "]" : ((ChatMessage) item).getText()).append(";");
		}
		return b.toString();
	}

	@Test
	public void chatGetsAHeaderBeforeTheFirstMessageOfEachDay() {
		assertTrue(ChatMessageAdapterSectionBuilder.addSections(Collections.<ChatMessage>emptyList()).isEmpty());
		// 00:00 and 23:59 on the same day share a header, and the same day and month in another
		// year gets a header of its own.
		List<Model> items = ChatMessageAdapterSectionBuilder.addSections(Arrays.asList(at(2021, Calendar.MARCH, 4, 0, 0),
		        at(2021, Calendar.MARCH, 4, 23, 59), at(2021, Calendar.MARCH, 5, 0, 0), at(2021, Calendar.APRIL, 5, 9, 0),
		        at(2022, Calendar.APRIL, 5, 9, 0)));
		assertEquals("[04 Mar 2021];4/3/2021 0:0;4/3/2021 23:59;[05 Mar 2021];5/3/2021 0:0;[05 Apr 2021];5/4/2021 9:0;"
		        + "[05 Apr 2022];5/4/2022 9:0;", shown(items));
	}

	@Test
	public void headerAndFooterWrapTheEntriesInPositionsAndViewTypes() {
		View header = new View(RuntimeEnvironment.getApplication());
		View footer = new View(RuntimeEnvironment.getApplication());
		HeaderFooterListAdapter<Model> adapter = adapter(header, footer, Arrays.asList(new SectionItem("Day"), new ChatMessage(), new ChatMessage()));
		// Five positions: the header, three entries and the footer.
		assertEquals(5, adapter.getCount());
		assertSame(header, adapter.getView(0, null, null));
		// getItemView receives the entry's index, so position 1 is entry 0 and position 3 is entry
		// 2.
		assertEquals("entry 0", ((TextView) adapter.getView(1, null, null)).getText());
		assertEquals("entry 2", ((TextView) adapter.getView(3, null, null)).getText());
		assertSame(footer, adapter.getView(4, null, null));
		// Four view types: header, footer, section item and chat message.
		assertEquals(4, adapter.getViewTypeCount());
		// Another adapter alive at once, with a footer alone, leaves these numbers alone.
		adapter(null, footer, Arrays.asList(new ChatMessage()));
		// Header 0, section item 2, chat message 3 and footer 1.
		assertEquals("[0, 2, 3, 3, 1]", types(adapter));

		adapter.replaceAllItems(Arrays.asList(new ChatMessage()));
		assertEquals(4, adapter.getViewTypeCount());
		// Replacing the entries keeps four view types; only the count drops, to three.
		assertEquals("[0, 2, 1]", types(adapter));
	}

	@Test
	public void aListGivenTheAdapterEmptyShowsTheEntriesThatComeLater() {
		View header = new View(RuntimeEnvironment.getApplication());
		View footer = new View(RuntimeEnvironment.getApplication());
		HeaderFooterListAdapter<Model> adapter = adapter(header, footer, new ArrayList<Model>());
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		list.setAdapter(adapter);
		layout(list);
		// The items are replaced after the list has already laid itself out once with no entries.
		adapter.replaceAllItems(Arrays.asList(new SectionItem("Day"), new ChatMessage()));
		for (int i = 0; i < 2; i++) {
			adapter.notifyDataSetChanged();
			layout(list);
		}
		// Four children: the header, the section item, the message and the footer.
		assertEquals(4, list.getChildCount());
		assertSame(header, list.getChildAt(0));
		// Child 2 is the message, whose entry index is 1.
		assertEquals("entry 1", ((TextView) list.getChildAt(2)).getText());
		assertSame(footer, list.getChildAt(3));
	}

	private static void layout(ListView list) {
		// Exact 480 by 800 specs give the ListView room to create a child for every position.
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	private static HeaderFooterListAdapter<Model> adapter(View header, View footer, List<Model> entries) {
		// The entries are copied into a new ArrayList, so the adapter gets a resizable list; the
		// anonymous subclass supplies getItemView.
		return new HeaderFooterListAdapter<Model>(RuntimeEnvironment.getApplication(), header, footer, new ArrayList<Model>(entries)) {
			public View getItemView(int position, View convertView, ViewGroup parent) {
				TextView view = new TextView(RuntimeEnvironment.getApplication());
				view.setText("entry " + position);
				return view;
			}
		};
	}

	/**
	 * Lists getItemViewType for every position, header and footer included, in the form "[0, 2,
	 * 1]".
	 */
	private static String types(HeaderFooterListAdapter<Model> adapter) {
		List<Integer> types = new ArrayList<Integer>();
		for (int i = 0; i < adapter.getCount(); i++) {
			types.add(adapter.getItemViewType(i));
		}
		return types.toString();
	}
}
