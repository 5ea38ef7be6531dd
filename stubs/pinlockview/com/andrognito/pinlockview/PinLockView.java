/*
 * Stand-in for the PinLockView of com.andrognito.pinlockview, which no registry serves: written from
 * the app's calls only. A keypad of the digits 0-9 and a delete key that keeps the typed PIN.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.Space;

/**
 * Keys are direct Button children of a GridLayout, unlike the library's RecyclerView-based
 * PinLockView; SyncActivityTest.pin relies on finding them by getChildAt.
 */
public class PinLockView extends GridLayout {
	private final StringBuilder pin = new StringBuilder();
	private int pinLength = 4;
	private IndicatorDots indicatorDots;
	private PinLockListener listener;

	public PinLockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setColumnCount(3);
		for(String key : new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "\u232B"}) {
			if(key.isEmpty()) {
				addView(new Space(context));
				continue;
			}
			Button button = new Button(context);
			button.setText(key);
			button.setOnClickListener(v -> press(key));
			addView(button);
		}
	}

	private void press(String key) {
		if("\u232B".equals(key)) {
			if(pin.length() == 0) return;
			pin.setLength(pin.length() - 1);
		} else if(pin.length() < pinLength) {
			pin.append(key);
		} else {
			return;
		}

		if(indicatorDots != null) indicatorDots.update(pin.length(), pinLength);
		if(listener == null) return;

		listener.onPinChange(pin.length(), pin.toString());
		if(pin.length() == 0) {
			listener.onEmpty();
		} else if(pin.length() == pinLength) {
			listener.onComplete(pin.toString());
		}
	}

	public void attachIndicatorDots(IndicatorDots indicatorDots) {
		this.indicatorDots = indicatorDots;
		indicatorDots.update(pin.length(), pinLength);
	}

	public void setPinLength(int pinLength) {
		this.pinLength = pinLength;
		if(indicatorDots != null) indicatorDots.update(pin.length(), pinLength);
	}

	public void setPinLockListener(PinLockListener listener) {
		this.listener = listener;
	}

	public void setTextColor(int color) {
		for(int i = 0; i < getChildCount(); i++) {
			if(getChildAt(i) instanceof Button) ((Button) getChildAt(i)).setTextColor(color);
		}
	}
}
