/*
 * A stand-in for the QA Bluetooth printer, which can't be had here. It sits on the far end of
 * Robolectric's Bluetooth socket and answers as the printer's protocol says: ESC 'Q' 'D' with
 * "QRD" + model, ESC 'Q' 'C' with "QRC" + battery, ESC 'Q' 'S' n with "QRS1" or "QRS0". Every other
 * byte is kept as printed. It is not the printer's firmware.
 */
package com.ralritro.btgenie.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PrinterStandIn {
	private static final int ESC = 0x1B;

	private final String model;
	private final int batteryMillivolts;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private final ByteArrayOutputStream command = new ByteArrayOutputStream();
	private final Queue<byte[]> replies = new ConcurrentLinkedQueue<>();
	private volatile PipedOutputStream toLibrary;
	private volatile boolean poweredOff;

	public PrinterStandIn(String model, int batteryMillivolts) {
		this.model = model;
		this.batteryMillivolts = batteryMillivolts;
	}

	/** Answers on the other end of the socket, on a thread of its own. */
	public void attach(BluetoothSocket socket) {
		final PipedInputStream fromLibrary = shadowOf(socket).getOutputStreamSink();
		toLibrary = shadowOf(socket).getInputStreamFeeder();
		Thread thread = new Thread(() -> run(fromLibrary), "printer stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	// The pipes fail a read once their writer's thread has ended, so they are read only when
	// bytes wait, and only this thread writes the replies.
	private void run(PipedInputStream fromLibrary) {
		try {
			while (!poweredOff) {
				byte[] reply = replies.poll();
				if (reply != null) {
					toLibrary.write(reply);
					toLibrary.flush();
				} else if (fromLibrary.available() > 0) {
					take(fromLibrary.read());
				} else {
					Thread.sleep(2);
				}
			}
		} catch (IOException | InterruptedException e) {
			// the link is gone
		}
	}

	private void take(int b) {
		if (command.size() == 0 && b != ESC) {
			printed.write(b);
			return;
		}
		command.write(b);
		byte[] c = command.toByteArray();
		if (c.length < 2 || (c[1] == 'Q' && (c.length < 3 || (c[2] == 'S' && c.length < 4)))) {
			return; // more bytes to come
		}
		command.reset();
		if (c[1] != 'Q') {
			printed.write(c, 0, c.length);
		} else if (c[2] == 'D') {
			reply("QRD" + model);
		} else if (c[2] == 'C') {
			reply(String.format("QRC%05d", batteryMillivolts));
		} else if (c[2] == 'S') {
			reply(c[3] >= 0 && c[3] <= 6 ? "QRS1" : "QRS0");
		} else {
			printed.write(c, 0, c.length);
		}
	}

	private void reply(String text) {
		replies.add(text.getBytes(StandardCharsets.US_ASCII));
	}

	/** The print data and paper commands received so far. */
	public byte[] printed() {
		return printed.toByteArray();
	}

	/** XOFF: the printer's buffer is full. */
	public void pause() {
		replies.add(new byte[] { 0x13 });
	}

	/** XON: the printer takes data again. */
	public void resume() {
		replies.add(new byte[] { 0x11 });
	}

	/** The printer goes away: the library's read ends. */
	public void powerOff() throws IOException {
		poweredOff = true;
		toLibrary.close();
	}
}
