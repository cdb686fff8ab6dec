/*
 * Implementations are kept by tag in AnalogHelper's map, one per tag.
 */
package com.example.analoglib;

/**
 * Gets the shared entity after every parsed frame.
 */
public interface OnAnalogRespone {
	public void getAnalogValue(AnalogEntity entity);
}
