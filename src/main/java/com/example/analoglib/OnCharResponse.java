/*
 * Callback that takes one character, a single bit from the 4150 status string.
 */
package com.example.analoglib;

public interface OnCharResponse {
	public void onValue(char value);
}
