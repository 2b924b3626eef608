/*
 * Pairs a section index with an item index, both plain ints that default to 0 and are stored
 * unchecked.
 */
package com.cyvarix.next;

public class SectionedListMapItem {
	private int section_index;
	private int item_index;
	
	public int get_section_index() {
		return section_index;
	}
	public void set_section_index(int section_index) {
		this.section_index = section_index;
	}
	public int get_item_index() {
		return item_index;
	}
	public void set_item_index(int item_index) {
		this.item_index = item_index;
	}
}
