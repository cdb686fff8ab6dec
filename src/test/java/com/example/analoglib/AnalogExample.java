/*
 * Runs the library by hand against whatever serial server linuxc.port names: it opens the port,
 * starts a ReceiveThread, prints every input callback and the 4017 values, then sends a 4150 read,
 * a 4017 read and a coil write one second apart. Nothing is asserted; closeUart at the end lets
 * the thread finish so join returns.
 */
package com.example.analoglib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example, run under Robolectric (the library's Android host here) and kept out of
 * the test suite by its name: mvn -q test -Dtest=AnalogExample -Dlinuxc.port=PORT
 */
@RunWith(RobolectricTestRunner.class)
public class AnalogExample {

	private static class Printer implements OnFireResponse, OnSmorkResponse, OnPersonResponse {
		private final String name;

		Printer(String name) {
			this.name = name;
		}

		@Override
		public void onValue(boolean value) {
			System.out.println(name + " " + value);
		}

		@Override
		public void onValue(String value) {
			System.out.println(name + " " + value);
		}
	}

	@Test
	public void run() throws InterruptedException {
		int handle = Analog4150ServiceAPI.openPort(1, 0, 9600);
		// Linuxc.openUart gives -1 when nothing listens on the port, so the run stops here.
		if (handle <= 0) {
			System.out.println("The port did not open");
			return;
		}
		System.out.println("handle " + handle);
		ReceiveThread thread = new ReceiveThread();
		thread.setOnCompleteListener(is4017 -> System.out.println(is4017 ? "4017 done" : "4150 done"));
		thread.start();

		Analog4150ServiceAPI.getFire("fire", new Printer("fire"));
		Analog4150ServiceAPI.getSmork("smoke", new Printer("smoke"));
		Analog4150ServiceAPI.getPerson("body", new Printer("body"));
		Analog4150ServiceAPI.getValue("value", new Printer("value"));
		Analog4150ServiceAPI.getDo1("do1", value -> System.out.println("DO1 " + value));
		AnalogHelper.getInstance().addOnAnalogOnResponse("4017", entity -> System.out.println(
				"temperature " + entity.temperatuer + ", light " + entity.light + ", humidity "
						+ entity.sumidity + ", wind " + entity.windSpeed + ", air pressure "
						+ entity.waterGage + ", CO2 " + entity.co2 + ", air quality "
						+ entity.airQuality));

		Analog4150ServiceAPI.send4150();
		Thread.sleep(1000);
		// Address 2, function 3, eight registers from 0: the read that AdamBus answers with its
		// 4017 reply.
		Analog4150ServiceAPI.sendRelayControl(AnalogHelper.getCRCChar(new char[] { 0x02, 0x03,
				0x00, 0x00, 0x00, 0x08 }));
		Thread.sleep(1000);
		// Function 5 on coil 0x10 with FF 00 switches it on; AdamBus prints DO0 on.
		Analog4150ServiceAPI.sendRelayControl(AnalogHelper.getCRCChar(new char[] { 0x01, 0x05,
				0x00, 0x10, 0xFF, 0x00 }));
		Thread.sleep(1000);
		Analog4150ServiceAPI.closeUart();
		thread.join();
	}
}
