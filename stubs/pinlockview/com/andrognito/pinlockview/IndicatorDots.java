/*
 * Stand-in for the IndicatorDots of com.andrognito.pinlockview, which no registry serves: written
 * from the app's calls only. It shows one dot a PIN digit, filled for the digits typed.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class IndicatorDots extends TextView {

	public @interface IndicatorType {
		int FIXED = 0;
	}

	public IndicatorDots(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setTextSize(24);
	}

	/**
	 * Only the fixed type, one dot a digit of the PIN length, is drawn.
	 */
	public void setIndicatorType(@IndicatorType int type) {
	}

	/**
	 * Draws the dots as text characters, where the library's IndicatorDots adds a view per dot.
	 */
	void update(int typed, int pinLength) {
		StringBuilder dots = new StringBuilder();
		for(int i = 0; i < pinLength; i++) {
			dots.append(i < typed ? '\u25CF' : '\u25CB');
		}
		setText(dots);
	}
}
