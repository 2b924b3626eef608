/*
 * Joins several adapters into one list in which each section is one caption row followed by its
 * adapter's rows. Each position is found by walking the sections in order and subtracting each
 * section's size until the position falls inside one. Captions and adapters sit in two parallel
 * lists that addSection keeps the same length. Row types are renumbered so headers have type 0 and
 * each section's types follow those of the sections before it.
 */
package com.cyvarix.next;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Lists each section as one header row followed by the rows of its own adapter.
 */
public abstract class SectionedAdapter extends BaseAdapter {
	private static final int TYPE_SECTION_HEADER = 0;

	private final ArrayList<String> captions = new ArrayList<String>();
	private final ArrayList<Adapter> sections = new ArrayList<Adapter>();

	protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);

	public void addSection(String caption, Adapter adapter) {
		captions.add(caption);
		sections.add(adapter);
	}

	public Object getItem(int position) {
		for (int i = 0; i < sections.size(); i++) {
			Adapter adapter = sections.get(i);
			if (position == 0) {
				return captions.get(i);
			}
			if (position <= adapter.getCount()) {
				return adapter.getItem(position - 1);
			}
			// Example: with sections of 2 and 3 rows, position 4 first skips 3 (2 rows plus the
			// header), leaving 1, which is the second section's first item.
			position -= adapter.getCount() + 1;
		}
		return null;
	}

	public int getCount() {
		int total = 0;
		for (Adapter adapter : sections) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public int getViewTypeCount() {
		int total = 1;
		for (Adapter adapter : sections) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int typeOffset = TYPE_SECTION_HEADER + 1;
		for (Adapter adapter : sections) {
			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}
			if (position <= adapter.getCount()) {
				return typeOffset + adapter.getItemViewType(position - 1);
			}
			position -= adapter.getCount() + 1;
			// Shifts the next section's types past this one's, so two sections never share a type
			// number.
			typeOffset += adapter.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		for (int i = 0; i < sections.size(); i++) {
			Adapter adapter = sections.get(i);
			if (position == 0) {
				return getHeaderView(captions.get(i), i, convertView, parent);
			}
			if (position <= adapter.getCount()) {
				return adapter.getView(position - 1, convertView, parent);
			}
			position -= adapter.getCount() + 1;
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}
}
