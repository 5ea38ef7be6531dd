/*
 * Stand-in for the PinLockListener of com.andrognito.pinlockview, which no registry serves: written
 * from the app's calls only (BaseActivity.passwordDialog).
 */
package com.andrognito.pinlockview;

public interface PinLockListener {

	void onComplete(String pin);

	void onEmpty();

	void onPinChange(int pinLength, String intermediatePin);
}
