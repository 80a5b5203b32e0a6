// Small working replacement for the picker-wheel library's adapter: the items of a WheelView, from an array.
package com.example.widget;

import android.content.Context;

public class ArrayWheelAdapter<T> {
	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items.length;
	}

	/** The text of item index, or null outside the items. */
	public CharSequence getItemText(int index) {
		if (index < 0 || index >= items.length || items[index] == null)
			return null;
		return items[index].toString();
	}
}
