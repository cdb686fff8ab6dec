/*
 * Wraps one serial port shared by two acquisition modules. openPort opens and configures the UART
 * and publishes the handle in AnalogHelper.com_2, which the send methods, closeUart and
 * ReceiveThread's loop all read. The get methods read nothing themselves: each registers a
 * callback under a tag with the AnalogHelper singleton. After each decoded frame, ReceiveThread
 * passes its AnalogEntity to every callback in AnalogHelper's response map, and the callback picks
 * out one field or one character. openPort must succeed before the send methods or the receive
 * loop can do any work.
 */
package com.example.analoglib;

import android.util.Log;

import com.newland.jni.Linuxc;

public class Analog4150ServiceAPI {

	/**
	 * 开启串口
	 * 
	 * @param com
	 *            端口号
	 * @param baudrate
	 *            波特率
	 * @param c_style
	 *            模式,会根据端口重新判断
	 * @return 串口句柄,失败时不大于0
	 */
	public static int openPort(int com, int c_style, int baudrate) {
		// Stays -1 when the open throws, so callers can treat any result of 0 or below as failure.
		int com_fd = -1;
		try {
			// The c_style argument is overwritten here, so the caller's value has no effect. The
			// mode comes only from the port number.
			c_style = getMode(com);// 根据端口判断模式
			com_fd = Linuxc.openUart(com, c_style);
			// Only a positive handle is stored in com_2. A failed open leaves the previous com_2
			// unchanged.
			if (com_fd > 0) {
				AnalogHelper.com_2 = com_fd;
				// The baud rate is narrowed to a 16-bit char: 9600 passes through unchanged, while
				// 70000 would arrive as 4464.
				int status = Linuxc.setUart(com_fd, (char) baudrate);
				if (c_style == 3)
					status = 1;// 不执行，c_style只会是0或1
				if (status > 0) {
				}
			}
		} catch (Exception e) {
			com_fd = -1;
		}
		return com_fd;
	}

	/**
	 * 根据端口判断模式
	 */
	private static int getMode(int com) {
		return com <= 3 ? 0 : 1;// com<=3；c_style==0;
								// com>3；c_style！=0，即==1
	}

	/**
	 * 发送4150查询请求
	 */
	public static void send4150() {
		Log.d("GS", "发送4150");
		// Writes to whatever handle com_2 holds, so openPort must have succeeded first.
		sendCMD(AnalogHelper.com_2, AnalogHelper.ADAM4150Request);
	}

	/**
	 * 继电器控制 开启关闭
	 */
	public static void sendRelayControl(char[] cmd) {
		sendCMD(AnalogHelper.com_2, cmd);
	}

	private static void sendCMD(int fd, char[] cmd) {
		// The characters are joined into a String, and the length passed is the character count.
		String strcmd = String.valueOf(cmd);
		Linuxc.sendMsgUartHex(fd, strcmd, strcmd.length());
	}

	/**
	 * 关闭串口
	 */
	public static void closeUart() {
		// The guard keeps a closed or never-opened port from being closed again.
		if (AnalogHelper.com_2 > 0) {
			Linuxc.closeUart(AnalogHelper.com_2);
			// Resetting to -1 also ends ReceiveThread's loop, which runs only while com_2 is above
			// 0.
			AnalogHelper.com_2 = -1;
		}
	}

	public static void getPerson(String tag,
			final OnPersonResponse valueResponse) {
		AnalogHelper.getInstance().addOnAnalogOnResponse(tag,
				new OnAnalogRespone() {
					@Override
					public void getAnalogValue(AnalogEntity entity) {
						// Each frame triggers two calls: the boolean overload first, then the text
						// label for someone or no one.
						valueResponse.onValue(entity.R_Body);
						valueResponse.onValue(entity.R_Body ? "有人" : "无人");
					}
				});
	}

	/**
	 * 开关7
	 */
	public static void getDo7(String tag, final OnCharResponse valueResponse) {
		AnalogHelper.getInstance().addOnAnalogOnResponse(tag,
				new OnAnalogRespone() {
					@Override
					public void getAnalogValue(AnalogEntity entity) {
						// entity.value holds seven characters, and index 0 maps to switch 7.
						// getDo6 to getDo1 use indices 1 to 6, so switch n always reads index 7
						// minus n.
						valueResponse.onValue(entity.value.charAt(0));
					}
				});
	}

	/**
	 * 开关6
	 */
	public static void getDo6(String tag, final OnCharResponse valueResponse) {
		AnalogHelper.getInstance().addOnAnalogOnResponse(tag,
				new OnAnalogRespone() {
					@Override
					public void getAnalogValue(AnalogEntity entity) {
						valueResponse.onValue(entity.value.charAt(1));
					}
				});
	}

	/**
	 * 开关5
	 */
	public static void getDo5(String tag, final OnCharResponse valueResponse) {
		AnalogHelper.getInstance().addOnAnalogOnResponse(tag,
				new OnAnalogRespone() {
					@Override
					public void getAnalogValue(AnalogEntity entity) {
						valueResponse.onValue(entity.value.charAt(2));
					}
				});
	}

	/**
	 * 开关4
	 */
	public static void getDo4(String tag, final OnCharResponse valueResponse) {
		AnalogHelper.getInstance().addOnAnalogOnResponse(tag,
				new OnAnalogRespone() {
					@Override
					public void getAnalogValue(AnalogEntity entity) {
						valueResponse.onValue(entity.value.charAt(3));
					}
				});
	}

	/**
	 * 开关3
	 */
	public static void getDo3(String tag, final OnCharResponse valueResponse) {
		AnalogHelper.getInstance().addOnAnalogOnResponse(tag,
				new OnAnalogRespone() {
					@Override
					public void getAnalogValue(AnalogEntity entity) {
						valueResponse.onValue(entity.value.charAt(4));
					}
				});
	}

	/**
	 * 开关2
	 */
	public static void getDo2(String tag, final OnCharResponse valueResponse) {
		AnalogHelper.getInstance().addOnAnalogOnResponse(tag,
				new OnAnalogRespone() {
					@Override
					public void getAnalogValue(AnalogEntity entity) {
						valueResponse.onValue(entity.value.charAt(5));
					}
				});
	}

	/**
	 * 开关1
	 */
	public static void getDo1(String tag, final OnCharResponse valueResponse) {
		AnalogHelper.getInstance().addOnAnalogOnResponse(tag,
				new OnAnalogRespone() {
					@Override
					public void getAnalogValue(AnalogEntity entity) {
						valueResponse.onValue(entity.value.charAt(6));
					}
				});
	}

	public static void getValue(String tag,
			final OnPersonResponse valueResponse) {
		AnalogHelper.getInstance().addOnAnalogOnResponse(tag,
				new OnAnalogRespone() {
					@Override
					public void getAnalogValue(AnalogEntity entity) {
						// Passes the whole seven-character bit string through the String overload.
						valueResponse.onValue(entity.value);
					}
				});
	}

	public static void getSmork(String tag,
			final OnSmorkResponse valueResponse) {
		AnalogHelper.getInstance().addOnAnalogOnResponse(tag,
				new OnAnalogRespone() {
					@Override
					public void getAnalogValue(AnalogEntity entity) {
						// As in getPerson, the boolean is delivered first and then the present or
						// absent text.
						valueResponse.onValue(entity.R_Smoke);
						valueResponse.onValue(entity.R_Smoke ? "有" : "无");
					}
				});
	}

	public static void getFire(String tag, final OnFireResponse valueResponse) {
		AnalogHelper.getInstance().addOnAnalogOnResponse(tag,
				new OnAnalogRespone() {
					@Override
					public void getAnalogValue(AnalogEntity entity) {
						// Fire follows the same pattern: the boolean first, then the text.
						valueResponse.onValue(entity.R_Fire);
						valueResponse.onValue(entity.R_Fire ? "有" : "无");
					}
				});
	}

}
