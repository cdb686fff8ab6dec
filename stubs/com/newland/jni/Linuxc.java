/*
 * Stand-in for the native serial-port library, written from its callers. A port is a TCP
 * connection to a serial server (as an RS-485-to-Ethernet converter gives) at the system
 * properties linuxc.host (default localhost) and linuxc.port (default 4001).
 */
package com.newland.jni;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Linuxc {

	private static final Map<Integer, Socket> ports = new ConcurrentHashMap<Integer, Socket>();
	private static final AtomicInteger nextHandle = new AtomicInteger(1);

	/** Returns a handle > 0, or -1 when nothing answers. */
	public static int openUart(int com, int mode) {
		try {
			Socket socket = new Socket(System.getProperty("linuxc.host", "localhost"),
					Integer.getInteger("linuxc.port", 4001));
			int fd = nextHandle.getAndIncrement();
			ports.put(fd, socket);
			return fd;
		} catch (IOException e) {
			return -1;
		}
	}

	/** Returns 1 for an open handle, else -1. */
	public static int setUart(int fd, int baudrate) {
		return ports.containsKey(fd) ? 1 : -1;
	}

	/** Writes the low byte of each of the first len chars. */
	public static void sendMsgUartHex(int fd, String data, int len) {
		Socket socket = ports.get(fd);
		if (socket == null) {
			return;
		}
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++) {
			bytes[i] = (byte) data.charAt(i);
		}
		try {
			socket.getOutputStream().write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Returns the bytes waiting now, at most len, and 0 when there are none; never blocks. */
	public static int receiveMsgUartHex(int fd, int len, byte[] buf) {
		Socket socket = ports.get(fd);
		try {
			InputStream in = socket == null ? null : socket.getInputStream();
			int waiting = in == null ? 0 : Math.min(len, in.available());
			return waiting > 0 ? in.read(buf, 0, waiting) : 0;
		} catch (IOException e) {
			return 0;
		}
	}

	public static void closeUart(int fd) {
		Socket socket = ports.remove(fd);
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
