/*
 * A named group whose entry list starts empty; getItems returns that same list, so callers fill it
 * in place.
 */
package com.cyvarix.next;

import java.util.ArrayList;

public class TwitterListItem {
	private String name;
	private ArrayList<TwitterListItemItem> items = new ArrayList<TwitterListItemItem>();

	public String get_name() {
		return name;
	}

	public void set_name(String name) {
		this.name = name;
	}

	public ArrayList<TwitterListItemItem> getItems() {
		return items;
	}
}
