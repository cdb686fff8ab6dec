/*
 * Registered by tag through Analog4150ServiceAPI.getSmork; both overloads are called.
 */
package com.example.analoglib;

/**
 * Gets the smoke alarm per frame, as a boolean and then as text.
 */
public interface OnSmorkResponse {
	public void onValue(boolean value);

	public void onValue(String value);
}
