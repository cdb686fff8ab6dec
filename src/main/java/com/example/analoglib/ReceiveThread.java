/*
 * Polls the shared serial handle and appends each read to mDataBytes, then extracts frames from
 * two modules. It scans for either module's address byte, which also sets type, and then checks
 * the function-code and length bytes. A 4017 frame of 21 bytes fills the analog fields of one
 * AnalogEntity that is reused for every frame. A 4150 frame of 6 bytes sets the bit string and the
 * fire, smoke and body flags. After each frame it notifies the listener, stamps the static flags
 * and times, passes the entity to every registered callback, and shifts the leftover bytes to the
 * front of the buffer.
 */
package com.example.analoglib;

import android.util.Log;

import com.newland.jni.Linuxc;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public class ReceiveThread extends Thread {

	/** 完成采集回调 */
	private OnReceiveCompleteListener mListener;
	/**
	 * Read once per pass, so cancelling stops the loop after the current pass finishes.
	 */
	public boolean isCancellTask = false;// 取消任务

	/**
	 * Set after a 4150 frame is decoded; nothing in this class resets it.
	 */
	public static boolean is4150Run = false; // 4150采集完成后置为true.

	public static boolean is4017Run = false; // 4017采集完成后置为true.

	/**
	 * Set from System.currentTimeMillis each time a frame of that type is decoded.
	 */
	public static long last4150RunTime;// 上一次4150线程操作时间

	public static long last4017RunTime;// 上一次4017线程操作时间

	public static long lastZiggbitRunTime; // 上次Ziggbit运行的时间.

	public void setOnCompleteListener(OnReceiveCompleteListener listener) {
		this.mListener = listener;
	}

	public void cancellTask() {
		isCancellTask = true;
	}

	char[] mData = new char[1024];
	/**
	 * Accumulation buffer whose valid bytes always start at index 0; mCurrentLoadDataLen counts
	 * them.
	 */
	byte[] mDataBytes = new byte[1024];
	private int mCurrentLoadDataLen = 0;
	private int mark_head, count = 0;
	/**
	 * True when the bytes left after a frame already fill another frame, so the next pass parses
	 * them without reading.
	 */
	private boolean islen = false;
	/**
	 * Expected frame length for the current type: 21 for a 4017 frame, 6 for a 4150 frame.
	 */
	private int lengthcount = 21;
	// 1为4017, 2为4150
	private int type = 0;
	private byte funCode = 0x03;

	@Override
	public void run() {
		byte[] temp = new byte[1024];

		int receiveTempLength = -1;

		AnalogEntity entity = new AnalogEntity();

		while (AnalogHelper.com_2 > 0 && !isCancellTask) {
			// 当满足1帧的时候,继续执行,不收数据。
			if (islen) {
				receiveTempLength = 0;
			} else {
				receiveTempLength = Linuxc.receiveMsgUartHex(AnalogHelper.com_2, temp.length, temp);
			}
			try {
				// Paces polling at one pass per 45 ms. An interrupt is only printed and does not
				// stop the loop.
				Thread.sleep(45);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Nothing was read and no complete frame is pending, so there is nothing to parse.
			if (receiveTempLength == 0 && !islen) {
				continue;
			}
			Log.d("GS", "有数据接收到");
			AnalogHelper.collectState = 2;

			System.arraycopy(temp, 0, mDataBytes, mCurrentLoadDataLen,
					receiveTempLength);
			mCurrentLoadDataLen += receiveTempLength;

			islen = false;
			// 查找4017或4150的地址字节,其余都抛掉.
			mark_head = findByteInReceiveData(0,
					AnalogHelper.address4017Byte,
					AnalogHelper.address4150Byte);

			if (mark_head < 0) {
				// 将累计组中的数据丢掉.
				mCurrentLoadDataLen = 0;
				continue;
			}

			// type was just set by findByteInReceiveData. With a 4150 address at index 2,
			// mark_head is 2 and lengthcount is 6.
			lengthcount = type == 1 ? 21: 6;

			// 4017 和 4150不同的长度。
			if (mCurrentLoadDataLen < lengthcount) {
				// 数据不足一帧.
				continue;
			}

			// 2.判断功能码是否匹配.
			funCode = type == 1 ? AnalogHelper.function4017InByte
					: AnalogHelper.function4150InByte;

			// 4017 和 4150 不同的返回长度
			int length = type == 1 ? 16 : 1;

			if (mDataBytes[mark_head + 1] != funCode) {
				// 功能码不匹配,继续寻找剩下的有几个字符.
				if (mCurrentLoadDataLen >= lengthcount) {
					// 抛掉重新计算组的长度.
					mCurrentLoadDataLen = mCurrentLoadDataLen - 1 - mark_head;
					// This drops the bytes up to and including the false address, e.g. head at 2
					// drops 3 bytes.
					if (mCurrentLoadDataLen > 0) {
						System.arraycopy(mDataBytes, mark_head + 1,
								mDataBytes, 0, mCurrentLoadDataLen);
					}
				}
				System.out.println("continue");
				continue;

			} else {
				// Counts only the bytes from the address onward. With mark_head 2 and 7 bytes
				// buffered, 5 is less than 6, so the loop waits for more data.
				if (mCurrentLoadDataLen - mark_head < lengthcount) {
					// 没有满足帧.
					continue;
				}
			}

			// 判断长度是否匹配.
			if (mDataBytes[mark_head + 2] != length) {
				// 长度有问题,直接抛弃这一帧.
				mCurrentLoadDataLen = mCurrentLoadDataLen - lengthcount
						- mark_head;
				// Drops the bad frame and everything before it. With 10 bytes and mark_head 1, the
				// 3 bytes from index 7 are kept.
				System.arraycopy(mDataBytes, mark_head + lengthcount,
						mDataBytes, 0, mCurrentLoadDataLen);
				continue;
			}

			// 长度匹配,内容正确.更新返回显示.
			System.out.println("type:" + type);
			switch (type) {
			case 1:
				// The copy starts at the address byte, so convert receives the full 21-byte frame.
				byte[] frame = Arrays.copyOfRange(mDataBytes, mark_head, mark_head + lengthcount);

				entity.temperatuer = AnalogHelper.convert(frame,
						AnalogHelper.SENSOR_TYPE.TEMPERATURE);

				entity.light = AnalogHelper.convert(frame,
						AnalogHelper.SENSOR_TYPE.LIGHT);

				entity.sumidity = AnalogHelper.convert(frame,
						AnalogHelper.SENSOR_TYPE.HUMIDITY);

				entity.windSpeed = AnalogHelper.convert(frame,
						AnalogHelper.SENSOR_TYPE.WIND);

				entity.waterGage = AnalogHelper.convert(frame,
						AnalogHelper.SENSOR_TYPE.AIRPRESSURE);

				entity.co2 = AnalogHelper.convert(frame,
						AnalogHelper.SENSOR_TYPE.CO2);

				entity.airQuality = AnalogHelper.convert(frame,
						AnalogHelper.SENSOR_TYPE.AIRQUALITY);

				Log.d("GS", "4017 完成采集");
				// 通知4017采集完成.
				if (mListener != null) {
					// The listener gets true for a 4017 frame and false for a 4150 frame.
					mListener.onComplete(true);
				}

				last4017RunTime = System.currentTimeMillis();
				is4017Run = true;
				break;
			case 2:
				// type =4150 执行.
				is4150Run = true;
				Log.d("GS", "4150 完成采集");

				// The fourth frame byte, after address, function code and length, carries the 4150
				// inputs.
				AnalogHelper.R_Initial_Data = mDataBytes[mark_head + 3];

				System.out.println("AnalogHelper.R_Initial_Data:"
						+ AnalogHelper.R_Initial_Data);

				String strValue = Tool.ToBinary7(AnalogHelper.R_Initial_Data);
				// 以二进制流形式取出数据.不需要考虑其余字节.
				System.out.println("strValue:" + strValue);
				entity.value = strValue;

				// Indices 4 to 6 give fire, smoke and body. Fire and smoke are true on any
				// character other than '0', but body is true when its character is '0'. So
				// "0000000" gives only body true.
				char charFire = strValue.charAt(4);
				char charSmoke = strValue
						.charAt(5);
				char charBody = strValue.charAt(6);

				entity.R_Fire = charFire != '0';
				System.out.println("analog R_Fire ="+entity.R_Fire);
				entity.R_Smoke = charSmoke != '0';
				entity.R_Body = charBody == '0';

				// 通知4150采集完成.
				if (mListener != null) {
					mListener.onComplete(false);
				}

				last4150RunTime = System.currentTimeMillis();
				break;
			}
			
			// Callbacks run on this thread after every decoded frame of either type, so 4150
			// callbacks also fire after a 4017 frame, with value unchanged.
			Map<String, OnAnalogRespone> responses = AnalogHelper
					.getInstance().getOnAnalogResponses();
			if (responses != null) {
				Iterator<Map.Entry<String, OnAnalogRespone>> iterator = responses
						.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, OnAnalogRespone> entry = iterator.next();
					OnAnalogRespone response = entry.getValue();
					response.getAnalogValue(entity);
				}
			}
			// 删除已经读过的组内数据, 因为有可能长度大于帧长.
			mCurrentLoadDataLen = mCurrentLoadDataLen - lengthcount - mark_head;
			System.arraycopy(mDataBytes, mark_head + lengthcount, mDataBytes, 0,
					mCurrentLoadDataLen);

			// Uses the length of the type just handled: 8 bytes left after a 4150 frame set islen,
			// so the next pass parses without reading.
			islen = mCurrentLoadDataLen >= lengthcount;
			count = 0;

			System.out.println("结束while");

		}

	}


	private final byte HEAD = (byte) 0xfe;
	private final byte CMD0 = (byte) 0x46;
	private final byte CMD1 = (byte) 0x87;
	private final byte DTYPEL = (byte) 0x02;
	private final byte DTYPEH = (byte) 0x00;

	private boolean checkData(byte[] data) {

		// 帧头+命令代码0+命令代码1+长度L+长度H+数据类型L+数据类型H
		boolean result = data[0] == HEAD && data[2] == CMD0
				&& data[3] == CMD1 && data[6] == DTYPEL && data[7] == DTYPEH;

		System.out.println("sss result = " + result);

		return result;
	}

	/**
	 * Returns the index of the first byte matching either address and sets type as a side effect.
	 * On -1, type keeps its old value.
	 */
	private int findByteInReceiveData(int currentCount, byte addressByte4017,
			byte addressByte4150) {
		// 返回第一个寻址字符所在location.
		for (int i = currentCount; i < mCurrentLoadDataLen; i++) {
			if (mDataBytes[i] == addressByte4017
					|| mDataBytes[i] == addressByte4150) {
				type = mDataBytes[i] == addressByte4017 ? 1
						: 2;
				return i;

			}
		}
		return -1;
	}

}
