/*
 * A named group whose entry list starts empty; getItems returns that same list, so callers fill it
 * in place.
 */
package com.cyvarix.next;

import java.util.ArrayList;

public class TwitterPeopleItem {
	private String name;
	private ArrayList<TwitterPeopleItemItem> items = new ArrayList<TwitterPeopleItemItem>();

	public String get_name() {
		return name;
	}

	public void set_name(String name) {
		this.name = name;
	}

	public ArrayList<TwitterPeopleItemItem> getItems() {
		return items;
	}
}
