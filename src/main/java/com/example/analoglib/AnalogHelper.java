/*
 * Keeps serial state that the reading code and the public API share through static fields, plus a
 * singleton map of tagged callbacks that each get the parsed entity. getCRCChar appends the Modbus
 * CRC-16 and also builds the fixed 4150 read at class load; convert scales one big-endian 4017
 * register linearly from 0...65535 onto a sensor's min...max.
 */
package com.example.analoglib;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared state of the serial line: the port handle, the module addresses and function codes, the
 * 4150 request, and the callbacks that ReceiveThread calls after each frame.
 */
public class AnalogHelper {

	public static volatile int com_2 = -1;// 串口句柄,关闭时为-1
	public static int collectState;// 采集状态
	public static byte R_Initial_Data;// 4150返回的输入字节

	public static final byte address4150Byte = 0x01;
	public static final byte address4017Byte = 0x02;
	public static final byte function4150InByte = 0x01;// 读线圈
	public static final byte function4017InByte = 0x03;// 读保持寄存器

	/** 读地址1的4150的7个输入, 带CRC */
	public static char[] ADAM4150Request = getCRCChar(new char[] { 0x01, 0x01, 0x00, 0x00, 0x00,
			0x07 });

	/**
	 * 4017的通道和量程, 4-20mA 对应 0...65535
	 */
	public enum SENSOR_TYPE {
		/**
		 * Example: TEMPERATURE maps raw 0 to -20.0 and raw 65535 to 80.0.
		 */
		TEMPERATURE(0, -20, 80), LIGHT(1, 0, 20000), HUMIDITY(2, 0, 100), WIND(3, 0, 30),
		AIRPRESSURE(4, 0, 110), CO2(5, 0, 2000), AIRQUALITY(6, 0, 100);

		final int channel;
		final double min;
		final double max;

		SENSOR_TYPE(int channel, double min, double max) {
			this.channel = channel;
			this.min = min;
			this.max = max;
		}
	}

	private static final AnalogHelper instance = new AnalogHelper();

	private final Map<String, OnAnalogRespone> onAnalogResponses = new ConcurrentHashMap<String, OnAnalogRespone>();

	public static AnalogHelper getInstance() {
		return instance;
	}

	/**
	 * 每个tag一个回调, 同一tag替换之前的回调
	 */
	public void addOnAnalogOnResponse(String tag, OnAnalogRespone response) {
		// ConcurrentHashMap rejects a null tag or callback with a NullPointerException.
		onAnalogResponses.put(tag, response);
	}

	public Map<String, OnAnalogRespone> getOnAnalogResponses() {
		return onAnalogResponses;
	}

	/**
	 * 返回加上Modbus CRC-16(低字节在前)的新数组
	 */
	public static char[] getCRCChar(char[] data) {
		int crc = 0xFFFF;
		for (char c : data) {
			crc ^= c & 0xFF;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
			}
		}
		char[] result = Arrays.copyOf(data, data.length + 2);
		// Low byte first: the 4150 request's CRC 0xC87D is appended as 7D C8.
		result[data.length] = (char) (crc & 0xFF);
		result[data.length + 1] = (char) (crc >> 8);
		return result;
	}

	/**
	 * 4017返回帧: 地址, 0x03, 16, IN0...IN7(高字节在前), CRC; 帧从下标0开始
	 */
	public static String convert(byte[] frame, SENSOR_TYPE type) {
		// Channel n's high byte sits at 3 + 2n, so LIGHT (1) reads bytes 5 and 6; a shorter frame
		// throws ArrayIndexOutOfBoundsException.
		int index = 3 + type.channel * 2;
		int raw = (frame[index] & 0xFF) << 8 | frame[index + 1] & 0xFF;
		// Example: LIGHT raw 13107 gives 0 + 13107 * 20000 / 65535 = 4000.0; Locale.US keeps a
		// point as the decimal separator.
		return String.format(Locale.US, "%.1f", type.min + raw * (type.max - type.min) / 65535);
	}
}
