/*
 * Turns a 4150 input byte into seven digits: 0x05 gives 0000101.
 */
package com.example.analoglib;

public class Tool {

	/**
	 * 低7位转为7位二进制字符串, DI6在前, DI0在后
	 */
	public static String ToBinary7(byte value) {
		return Integer.toBinaryString(value & 0x7F | 0x80).substring(1);
	}
}
