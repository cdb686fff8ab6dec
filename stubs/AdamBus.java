/*
 * Device stand-in for the ADAM-4150 and ADAM-4017 on the serial line: the serial server that the
 * Linuxc stand-in connects to, answering Modbus RTU requests as the two modules do.
 *
 * java -cp target/classes AdamBus PORT DI IN
 *   DI: the 4150's inputs as 7 digits, DI6 first (0000101)
 *   IN: the 4017's eight raw register values, comma-separated, each 0...65535
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import com.example.analoglib.AnalogHelper;

public class AdamBus {

	private static final char[] READ_4150 = { 0x01, 0x01, 0x00, 0x00, 0x00, 0x07 };
	private static final char[] READ_4017 = { 0x02, 0x03, 0x00, 0x00, 0x00, 0x08 };

	private static final boolean[] relays = new boolean[8];

	public static void main(String[] args) throws IOException {
		char[] reply4150 = AnalogHelper.getCRCChar(new char[] { 0x01, 0x01, 0x01,
				(char) Integer.parseInt(args[1], 2) });
		String[] in = args[2].split(",");
		char[] reply4017 = new char[19];
		reply4017[0] = 0x02;
		reply4017[1] = 0x03;
		reply4017[2] = 16;
		for (int i = 0; i < 8; i++) {
			int value = Integer.parseInt(in[i].trim());
			reply4017[3 + 2 * i] = (char) (value >> 8);
			reply4017[4 + 2 * i] = (char) (value & 0xFF);
		}
		reply4017 = AnalogHelper.getCRCChar(reply4017);
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1,
				InetAddress.getLoopbackAddress())) {
			System.out.println("AdamBus on port " + server.getLocalPort());
			while (true) {
				try (Socket socket = server.accept()) {
					serve(socket, reply4150, reply4017);
				}
			}
		}
	}

	private static void serve(Socket socket, char[] reply4150, char[] reply4017) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] request = new byte[8];
		while (true) {
			try {
				in.readFully(request);
			} catch (EOFException e) {
				return;
			}
			char[] frame = new char[8];
			for (int i = 0; i < 8; i++) {
				frame[i] = (char) (request[i] & 0xFF);
			}
			char[] body = Arrays.copyOf(frame, 6);
			String hex = hex(frame);
			char[] reply;
			if (!Arrays.equals(AnalogHelper.getCRCChar(body), frame)) {
				System.out.println("ignored, bad CRC: " + hex);
				continue;
			} else if (Arrays.equals(body, READ_4150)) {
				reply = reply4150;
			} else if (Arrays.equals(body, READ_4017)) {
				reply = reply4017;
			} else if (body[0] == 0x01 && body[1] == 0x05 && body[2] == 0 && body[3] >= 0x10
					&& body[3] < 0x18 && (body[4] == 0xFF || body[4] == 0) && body[5] == 0) {
				relays[body[3] - 0x10] = body[4] == 0xFF;
				System.out.println("DO" + (body[3] - 0x10) + (body[4] == 0xFF ? " on" : " off"));
				// A valid coil write gets no reply here, unlike a Modbus RTU slave such as the
				// ADAM-4150, which answers function 0x05 by echoing the request.
				continue;
			} else {
				// Other reads, such as fewer 4017 channels, go unanswered here, whereas the
				// modules reply to valid reads of other ranges.
				System.out.println("ignored: " + hex);
				continue;
			}
			System.out.println(hex + " -> " + hex(reply));
			byte[] out = new byte[reply.length];
			for (int i = 0; i < reply.length; i++) {
				out[i] = (byte) reply[i];
			}
			socket.getOutputStream().write(out);
		}
	}

	private static String hex(char[] frame) {
		StringBuilder text = new StringBuilder();
		for (char c : frame) {
			text.append(String.format("%02X ", (int) c));
		}
		return text.toString().trim();
	}
}
