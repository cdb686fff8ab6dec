/*
 * Registered through getPerson or getValue; the value string is seven digits, DI6 first.
 */
package com.example.analoglib;

/**
 * Gets the presence per frame, as a boolean and then as text; getValue gives the 4150 value
 * string to onValue(String).
 */
public interface OnPersonResponse {
	public void onValue(boolean value);

	public void onValue(String value);
}
