// Small working replacement for the picker-wheel library's listener: told when a wheel's current item
// changes, by a drag or by setCurrentItem.
package com.example.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
