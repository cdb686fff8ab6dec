/*
 * Set with ReceiveThread.setOnCompleteListener; having one method, a lambda fits.
 */
package com.example.analoglib;

/**
 * Called after each parsed frame: true for a 4017 frame, false for a 4150 frame.
 */
public interface OnReceiveCompleteListener {
	public void onComplete(boolean is4017);
}
