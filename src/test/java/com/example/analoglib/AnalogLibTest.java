/*
 * Checks the library end to end against a local ServerSocket that Linuxc reaches through the
 * linuxc.port property. connect opens the port, accepts that connection and starts a
 * ReceiveThread; each test then reads what the library wrote, or writes canned module replies and
 * waits on events that the callbacks and the listener append to one list. Teardown closes the
 * port, joins the thread and clears the static callback map so nothing carries into the next test.
 */
package com.example.analoglib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the serial server: sees the bytes that the library sends and writes module replies.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalogLibTest {

	/**
	 * Address 1, function 1, one data byte 0x05 (DI0 and DI2 set), CRC 91 8B; it reads back as
	 * value 0000101.
	 */
	static final byte[] REPLY_4150 = bytes(0x01, 0x01, 0x01, 0x05, 0x91, 0x8B);
	// IN0...IN7: 39321, 13107, 21845, 43690, 32768, 3855, 65535, 0
	static final byte[] REPLY_4017 = bytes(0x02, 0x03, 0x10, 0x99, 0x99, 0x33, 0x33, 0x55, 0x55,
			0xAA, 0xAA, 0x80, 0x00, 0x0F, 0x0F, 0xFF, 0xFF, 0x00, 0x00, 0x00, 0x00);
	/**
	 * Worked: TEMPERATURE raw 39321 gives -20 + 0.6 * 100 = 40.0, and CO2 raw 3855 gives 2000 / 17
	 * = 117.6; channel 7 has no SENSOR_TYPE.
	 */
	static final String VALUES_4017 = "40.0 4000.0 33.3 20.0 55.0 117.6 100.0";

	private ServerSocket server;
	private Socket peer;
	private ReceiveThread thread;
	/**
	 * The receive thread adds while the test thread reads, so the list is copy-on-write.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	private class Recorder implements OnFireResponse, OnSmorkResponse, OnPersonResponse {
		private final String name;

		Recorder(String name) {
			this.name = name;
		}

		@Override
		public void onValue(boolean value) {
			events.add(name + " " + value);
		}

		@Override
		public void onValue(String value) {
			events.add(name + " " + value);
		}
	}

	static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = (byte) values[i];
		}
		return result;
	}

	@Before
	public void startServer() throws IOException {
		// Port 0 takes a free port; the property must be set before openPort so that Linuxc
		// connects here.
		server = new ServerSocket(0);
		System.setProperty("linuxc.port", String.valueOf(server.getLocalPort()));
	}

	@After
	public void stop() throws Exception {
		Analog4150ServiceAPI.closeUart();
		if (thread != null) {
			thread.join(2000);
		}
		AnalogHelper.getInstance().getOnAnalogResponses().clear();
		server.close();
	}

	private void connect() throws IOException {
		assertTrue(Analog4150ServiceAPI.openPort(1, 0, 9600) > 0);
		peer = server.accept();
		// A read that gets too few bytes fails after 3 s instead of hanging.
		peer.setSoTimeout(3000);
		thread = new ReceiveThread();
		thread.setOnCompleteListener(is4017 -> events.add("complete " + is4017));
		thread.start();
	}

	private void write(byte[] data) throws IOException {
		peer.getOutputStream().write(data);
	}

	private void awaitEvent(String event, int times) throws InterruptedException {
		// Polls at most 300 × 10 ms = 3 s, then asserts the exact count, so an extra duplicate
		// event fails too.
		for (int i = 0; i < 300 && Collections.frequency(events, event) < times; i++) {
			Thread.sleep(10);
		}
		assertEquals(event + " in " + events, times, Collections.frequency(events, event));
	}

	@Test
	public void send4150PutsTheRequestOnTheWire() throws Exception {
		connect();
		Analog4150ServiceAPI.send4150();
		assertArrayEquals(bytes(0x01, 0x01, 0x00, 0x00, 0x00, 0x07, 0x7D, 0xC8),
				peer.getInputStream().readNBytes(8));
	}

	@Test
	public void reply4150ReachesTheInputCallbacks() throws Exception {
		Analog4150ServiceAPI.getFire("fire", new Recorder("fire"));
		Analog4150ServiceAPI.getSmork("smoke", new Recorder("smoke"));
		Analog4150ServiceAPI.getPerson("body", new Recorder("body"));
		Analog4150ServiceAPI.getValue("value", new Recorder("value"));
		Analog4150ServiceAPI.getDo1("do1", value -> events.add("do1 " + value));
		Analog4150ServiceAPI.getDo2("do2", value -> events.add("do2 " + value));
		Analog4150ServiceAPI.getDo3("do3", value -> events.add("do3 " + value));
		connect();
		write(REPLY_4150);
		awaitEvent("complete false", 1);
		awaitEvent("do3 1", 1);
		assertTrue(events.toString(), events.containsAll(Arrays.asList("fire true", "fire 有",
				"smoke false", "smoke 无", "body false", "body 无人", "value 0000101", "do1 1",
				"do2 0")));
	}

	@Test
	public void reply4017IsConverted() throws Exception {
		AnalogHelper.getInstance().addOnAnalogOnResponse("analog",
				entity -> events.add(String.join(" ", entity.temperatuer, entity.light,
						entity.sumidity, entity.windSpeed, entity.waterGage, entity.co2,
						entity.airQuality)));
		connect();
		write(REPLY_4017);
		awaitEvent(VALUES_4017, 1);
		assertTrue(events.contains("complete true"));
		// The same reply after one 0xFF noise byte must be found again, giving the second event.
		byte[] afterNoise = new byte[22];
		afterNoise[0] = (byte) 0xFF;
		System.arraycopy(REPLY_4017, 0, afterNoise, 1, 21);
		write(afterNoise);
		awaitEvent(VALUES_4017, 2);
	}

	@Test
	public void sendRelayControlSendsTheFrameAsItIs() throws Exception {
		connect();
		Analog4150ServiceAPI.sendRelayControl(AnalogHelper.getCRCChar(new char[] { 0x01, 0x05,
				0x00, 0x10, 0xFF, 0x00 }));
		assertArrayEquals(bytes(0x01, 0x05, 0x00, 0x10, 0xFF, 0x00, 0x8D, 0xFF),
				peer.getInputStream().readNBytes(8));
	}

	@Test
	public void closeUartEndsTheThread() throws Exception {
		connect();
		Analog4150ServiceAPI.closeUart();
		thread.join(2000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void crcAndConversionRules() {
		// Worked CRC: 01 03 00 00 00 0A gives 0xCDC5, appended as C5 CD.
		assertArrayEquals(new char[] { 0x01, 0x03, 0x00, 0x00, 0x00, 0x0A, 0xC5, 0xCD },
				AnalogHelper.getCRCChar(new char[] { 0x01, 0x03, 0x00, 0x00, 0x00, 0x0A }));
		// Each array is 21 bytes, a full 4017 reply: all-zero registers give each sensor's min,
		// and all-0xFFFF registers give its max.
		byte[] low = new byte[21];
		byte[] high = new byte[21];
		Arrays.fill(high, (byte) 0xFF);
		assertEquals("-20.0", AnalogHelper.convert(low, AnalogHelper.SENSOR_TYPE.TEMPERATURE));
		assertEquals("80.0", AnalogHelper.convert(high, AnalogHelper.SENSOR_TYPE.TEMPERATURE));
		assertEquals("20000.0", AnalogHelper.convert(high, AnalogHelper.SENSOR_TYPE.LIGHT));
	}

	@Test
	public void receptionGoesOnAfterBadOrJoinedInput() throws Exception {
		AnalogHelper.getInstance().addOnAnalogOnResponse("frame", entity -> events.add("frame"));
		connect();
		// A lone 0xFF must not block the good reply that follows.
		write(bytes(0xFF));
		Thread.sleep(300);
		write(REPLY_4150);
		awaitEvent("frame", 1);
		// A reply split 3 + 3 bytes with a pause between must be joined into one frame.
		write(Arrays.copyOf(REPLY_4150, 3));
		Thread.sleep(300);
		write(Arrays.copyOfRange(REPLY_4150, 3, 6));
		awaitEvent("frame", 2);
		// A 4150 reply whose count field says 2 gives no event; only the good reply after it
		// counts, making three.
		write(bytes(0x01, 0x01, 0x02, 0x05, 0x91, 0x7B));
		Thread.sleep(300);
		write(REPLY_4150);
		awaitEvent("frame", 3);
		// A 4150 reply and a 4017 reply in one write must give two events, four and five.
		byte[] both = Arrays.copyOf(REPLY_4150, 27);
		System.arraycopy(REPLY_4017, 0, both, 6, 21);
		write(both);
		Thread.sleep(1000);
		awaitEvent("frame", 5);
		// 01 00 looks like the 4150 address with an unknown function; the embedded reply and the
		// next one must both count, reaching seven.
		byte[] falseAddress = Arrays.copyOf(bytes(0x01, 0x00), 8);
		System.arraycopy(REPLY_4150, 0, falseAddress, 2, 6);
		write(falseAddress);
		Thread.sleep(300);
		write(REPLY_4150);
		awaitEvent("frame", 7);
		assertTrue(thread.isAlive());
	}

	@Test
	public void everyThreadSendsTheSameRequest() throws Exception {
		connect();
		// A second open and thread must send the same bytes; readAllBytes returns at close, so
		// exactly one request is seen.
		Analog4150ServiceAPI.closeUart();
		thread.join(2000);
		connect();
		Analog4150ServiceAPI.send4150();
		Analog4150ServiceAPI.closeUart();
		assertArrayEquals(bytes(0x01, 0x01, 0x00, 0x00, 0x00, 0x07, 0x7D, 0xC8),
				peer.getInputStream().readAllBytes());
	}

	@Test
	public void cancellTaskEndsTheThread() throws Exception {
		connect();
		// cancellTask alone ends the thread; closing the port is left to stop.
		thread.cancellTask();
		thread.join(2000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void reply4017FirstGivesZeroInputs() throws Exception {
		Analog4150ServiceAPI.getValue("value", new Recorder("value"));
		Analog4150ServiceAPI.getDo1("do1", value -> events.add("do1 " + value));
		connect();
		write(REPLY_4017);
		awaitEvent("value 0000000", 1);
		awaitEvent("do1 0", 1);
	}
}
