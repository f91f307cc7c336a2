package com.zenbelio.connact.adapters;

import com.zenbelio.connact.model.Model;

/**
 * A header row between the entries of a list.
 */
public class SectionItem implements Model {

	private final String title;

	public SectionItem(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
