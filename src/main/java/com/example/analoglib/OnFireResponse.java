/*
 * Registered by tag through Analog4150ServiceAPI.getFire; both overloads are called.
 */
package com.example.analoglib;

/**
 * Gets the fire alarm per frame, as a boolean and then as text.
 */
public interface OnFireResponse {
	public void onValue(boolean value);

	public void onValue(String value);
}
