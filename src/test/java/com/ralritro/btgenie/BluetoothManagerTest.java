/*
 * Robolectric tests that drive the BluetoothManager singleton through the QABTPAccessory
 * callbacks. Each callback is recorded as a short tag in calls. A PrinterStandIn on the far end of
 * the shadow socket plays the printer. The library posts to the main looper from its own threads,
 * so waitFor and awaitReply sleep and then idle the looper on the test thread. Connection state
 * and imgDataSendingFlag are static and outlive each test, which is why tearDown resets the
 * printer filter and disconnects.
 */
package com.ralritro.btgenie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.ralritro.btgenie.stubs.PrinterStandIn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {
	private static final String MAC = "00:11:22:33:44:55";
	/**
	 * This toast is expected whenever a print or query call is made without a link, and also after
	 * a failed connect.
	 */
	private static final String NOT_CONNECTED = "You are not connected to device !!.";

	/**
	 * The test thread reads this list while the library's threads may add to it, so a thread-safe
	 * list is used.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<>();
	/**
	 * Each callback adds one tag, and a value after it where there is one (for example "battery
	 * 03700"). This lets a test check both the order and the count of callbacks with one list
	 * comparison.
	 */
	private final QABTPAccessory listener = new QABTPAccessory() {
		public void onBluetoothDeviceFound(BluetoothDevice device) { calls.add("found " + device.getName()); }
		public void onClientConnectionSuccess() { calls.add("success"); }
		public void onClientConnectionFail() { calls.add("fail"); }
		public void onClientConnecting() { calls.add("connecting"); }
		public void onClientDisconnectSuccess() { calls.add("disconnected"); }
		public void onNoClientConnected() { calls.add("not connected"); }
		public void onBluetoothStartDiscovery() { calls.add("discovery"); }
		public void onBluetoothNotAvailable() { calls.add("not available"); }
		public void onBatterystatuscheck(String value) { calls.add("battery " + value); }
		public void onresponsefrmBluetoothdevice(String value) { calls.add("response " + value); }
		public void onError(String value) { calls.add("error " + value); }
	};

	private Activity activity;
	private BluetoothManager manager;
	private BluetoothSocket socket;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		manager = BluetoothManager.getInstance(activity, listener);
	}

	@After
	public void tearDown() throws InterruptedException {
		// The filter goes back to PRINTER_EPSON190G, the filter the identify and printer-type
		// tests start from without setting one.
		manager.printerfilter(manager.PRINTER_EPSON190G);
		if (BluetoothManager.isConnected()) {
			manager.closeConnection();
			// The test waits for the disconnect callback so that it does not spill into the next
			// test's calls.
			waitFor(() -> calls.contains("disconnected"));
		}
	}

	/** Connects the manager to a printer stand-in on Robolectric's socket. */
	private PrinterStandIn connect(String model) throws Exception {
		PrinterStandIn printer = new PrinterStandIn(model, 3700);
		socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
				.createRfcommSocketToServiceRecord(UUID.randomUUID());
		printer.attach(socket);
		manager.createClient(MAC);
		waitFor(() -> calls.contains("success"));
		// A connect must give exactly these two callbacks. The list is then cleared, so each
		// test's assertions start from empty.
		assertEquals(Arrays.asList("connecting", "success"), calls);
		calls.clear();
		return printer;
	}

	/** Runs the handler's messages until done holds, giving the library's threads time to post. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The loop runs at most 500 rounds of 10 ms, about five seconds. Each round runs whatever
		// the library posted to the main looper before the condition is checked again.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Waits for the printer's next reply to reach the handler and handles it. */
	private static void awaitReply() throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The loop waits until something is queued on the main looper, at most about five seconds.
		// Unlike waitFor it has no condition and never fails: if nothing arrives, it idles an
		// empty looper.
		for (int i = 0; i < 500 && looper.isIdle(); i++) {
			Thread.sleep(10);
		}
		looper.idle();
	}

	private static void waitForPrinted(PrinterStandIn printer, byte[] expected) throws InterruptedException {
		// The test waits until at least the expected length has been printed, then compares
		// exactly. Any extra bytes already received make the comparison fail.
		waitFor(() -> printer.printed().length >= expected.length);
		assertArrayEquals(expected, printer.printed());
	}

	private void feed(String reply) throws Exception {
		shadowOf(socket).getInputStreamFeeder().write(reply.getBytes(StandardCharsets.US_ASCII));
		awaitReply();
	}

	/**
	 * These are nine calls, matching the nCopies(9) below. Each one is expected to report "not
	 * connected" once.
	 */
	private void callEveryPrintAndQuery() {
		manager.pritneridentify();
		manager.lineFeed();
		manager.varblankdotlinespace(1);
		manager.setdefaultBlankDotlinespace(1);
		manager.sendMessage("hello");
		manager.sendMessage(new byte[] { 1 });
		manager.sendMessage_HW("hello", 2);
		manager.Batterychk();
		manager.setsleeptime(1);
	}

	private void assertEveryCallNotConnected() {
		assertEquals(Collections.nCopies(9, "not connected"), calls);
		assertEquals(NOT_CONNECTED, ShadowToast.getTextOfLatestToast());
	}

	// ---- what an app does through the manager ----

	@Test
	public void openManager_withoutAdapterReportsNotAvailable() {
		assertTrue(manager != null);
		// Support is switched off only after setUp's manager was made. The next getInstance must
		// then return null and report "not available".
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);

		assertNull(BluetoothManager.getInstance(activity, listener));
		assertEquals(Arrays.asList("not available"), calls);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Bluetooth is not supported"));
	}

	@Test
	public void findPrinters_reportsOnlyQaNames() throws Exception {
		manager.startDiscovery();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		manager.scanAllBluetoothDevice();
		assertTrue(manager.isDiscovering());

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Of these names, only "QA-100" and "QuantumAeon 2" are expected to be reported. The
		// lower-case name, the headset and the device with a null name must give no callback.
		String[] names = { "QA-100", "QuantumAeon 2", "qa-lower", "Headset", null };
		for (int i = 0; i < names.length; i++) {
			// Indices 0 to 4 form the last digit, which gives five distinct addresses.
			BluetoothDevice device = adapter.getRemoteDevice("00:00:00:00:00:0" + i);
			shadowOf(device).setName(names[i]);
			activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		shadowOf(Looper.getMainLooper()).idle();
		manager.cancelDiscovery();

		assertEquals(Arrays.asList("discovery", "found QA-100", "found QuantumAeon 2"), calls);
		assertFalse(manager.isDiscovering());
	}

	@Test
	public void connect_reportsConnectingThenSuccess() throws Exception {
		connect("2iEPSON");
		assertTrue(BluetoothManager.isConnected());
	}

	@Test
	public void connect_unreachablePrinterFails() throws Exception {
		socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
				.createRfcommSocketToServiceRecord(UUID.randomUUID());
		// After this, createClient is expected to report "fail" at once. Running the looper then
		// adds "connecting" and a second "fail", which makes [fail, connecting, fail].
		shadowOf(socket).setConnectException(new IOException("unreachable"));
		socket.close();

		manager.createClient(MAC);
		assertEquals(Arrays.asList("fail"), calls);
		assertEquals(NOT_CONNECTED, ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(BluetoothManager.isConnected());
		assertEquals(Arrays.asList("fail", "connecting", "fail"), calls);
	}

	@Test
	public void identify_epsonReplyOpensTheGate() throws Exception {
		PrinterStandIn printer = connect("2iEPSON");
		manager.sendMessage("closed");
		manager.pritneridentify();
		awaitReply();
		manager.sendMessage("open");

		waitForPrinted(printer, "open".getBytes(StandardCharsets.US_ASCII));
		assertEquals(Collections.emptyList(), calls);
	}

	@Test
	public void printerType_onlyDefaultOpensTheGateAndOthersAreIgnored() throws Exception {
		PrinterStandIn printer = connect("F628");
		manager.pritneridentify();
		awaitReply();
		// With F628_103 set, none of the four calls after it may print or call back. Of the three
		// filter values set after them, PRINTER_DEFAULT is expected to open sending, and 0 and 5
		// must not change that.
		manager.printerfilter(manager.PRINTER_F628_103);
		manager.lineFeed();
		manager.varblankdotlinespace(10);
		manager.setsleeptime(7);
		manager.Batterychk();
		manager.printerfilter(manager.PRINTER_DEFAULT);
		manager.printerfilter(0);
		manager.printerfilter(5);
		manager.sendMessage("default");

		waitForPrinted(printer, "default".getBytes(StandardCharsets.US_ASCII));
		assertEquals(Collections.emptyList(), calls);
	}

	@Test
	public void print_sendsTextBytesAndRepeats() throws Exception {
		PrinterStandIn printer = connect("2iEPSON");
		manager.printerfilter(manager.PRINTER_DEFAULT);
		manager.sendMessage("H\u00e9!");
		manager.sendMessage(new byte[] { 1, 2, 3 });
		manager.sendMessage_HW("\u00e9", 3);

		byte[] e = { (byte) 0xC3, (byte) 0xA9 };
		// "é" is sent as UTF-8, C3 A9. That gives H, C3, A9, '!' (4 bytes), then 1, 2, 3, then
		// three repeats of C3 A9 from sendMessage_HW, for 13 bytes in all.
		waitForPrinted(printer, new byte[] { 'H', e[0], e[1], '!', 1, 2, 3, e[0], e[1], e[0], e[1], e[0], e[1] });
	}

	@Test
	public void paperFeed_sendsLineFeedAndLineSpacing() throws Exception {
		PrinterStandIn printer = connect("2iEPSON");
		manager.printerfilter(manager.PRINTER_DEFAULT);
		manager.lineFeed();
		manager.varblankdotlinespace(9);
		manager.setdefaultBlankDotlinespace(4);

		// lineFeed sends LF, varblankdotlinespace(n) sends ESC 'J' n, and
		// setdefaultBlankDotlinespace(n) sends ESC '3' n.
		waitForPrinted(printer, new byte[] { 0x0A, 0x1B, 'J', 9, 0x1B, '3', 4 });
	}

	@Test
	public void rangeChecks_reportErrorsAndSendNothing() throws Exception {
		PrinterStandIn printer = connect("2iEPSON");
		manager.printerfilter(manager.PRINTER_DEFAULT);
		// Together with the accepted 9, 4 and 6 in other tests, these calls bound the ranges: line
		// space -1 and 10 are rejected, default space 5 is rejected, sleep time -1 and 7 are
		// rejected. Errors arrive in call order, and only the final LF is sent.
		manager.varblankdotlinespace(-1);
		manager.varblankdotlinespace(10);
		manager.setdefaultBlankDotlinespace(5);
		manager.setsleeptime(-1);
		manager.setsleeptime(7);
		manager.lineFeed();

		waitForPrinted(printer, new byte[] { 0x0A });
		assertEquals(Arrays.asList("error Incorrect Value of blank dot line space.",
				"error Incorrect Value of blank dot line space.",
				"error Incorrect set Value of blank dot line space.",
				"error Incorrect Value of Sleep time .", "error Incorrect Value of Sleep time ."), calls);
	}

	@Test
	public void battery_replyReachesCallback() throws Exception {
		connect("2iEPSON");
		manager.printerfilter(manager.PRINTER_DEFAULT);
		manager.Batterychk();
		waitFor(() -> calls.size() == 1);
		// Batterychk and Batterystatus each trigger one battery query and get the same reply.
		manager.Batterystatus();
		waitFor(() -> calls.size() == 2);

		assertEquals(Arrays.asList("battery 03700", "battery 03700"), calls);
	}

	@Test
	public void sleepTime_acceptedReplyIsReported() throws Exception {
		connect("2iEPSON");
		manager.printerfilter(manager.PRINTER_DEFAULT);
		manager.setsleeptime(6);
		waitFor(() -> calls.size() == 1);

		assertEquals(Arrays.asList("response Sleep time set successfully"), calls);
	}

	@Test
	public void replies_xoffHoldsSendingUntilXon() throws Exception {
		PrinterStandIn printer = connect("2iEPSON");
		manager.printerfilter(manager.PRINTER_DEFAULT);
		// XOFF is expected to clear the static imgDataSendingFlag. The send on another thread must
		// then block, with nothing printed after 200 ms, until XON sets the flag again. The join
		// is capped at 5 s.
		printer.pause();
		waitFor(() -> !BluetoothManager.imgDataSendingFlag);

		Thread sender = new Thread(() -> manager.sendMessage("late"));
		sender.start();
		Thread.sleep(200);
		assertEquals(0, printer.printed().length);
		printer.resume();
		waitFor(() -> BluetoothManager.imgDataSendingFlag);
		sender.join(5000);

		waitForPrinted(printer, "late".getBytes(StandardCharsets.US_ASCII));
	}

	@Test
	public void replies_areParsedOrPassedOn() throws Exception {
		connect("2iEPSON");
		// The expected results: "QRC12" gives no callback, "QRS0" reports a failure, "HELLO" is
		// passed on as a response, and "QRC1234567" reports the first five digits, 12345.
		feed("QRC12");
		feed("QRS0");
		feed("HELLO");
		feed("QRC1234567");
		assertEquals(Arrays.asList("response Sleep time not set.Try again", "response HELLO",
				"battery 12345"), calls);

		calls.clear();
		// "OK AT" is expected to report "fail" first and to drop the link.
		feed("OK AT");
		assertEquals("fail", calls.get(0));
		assertFalse(BluetoothManager.isConnected());
	}

	@Test
	public void connectionLost_reportsFailAndResets() throws Exception {
		PrinterStandIn printer = connect("2iEPSON");
		// The pause clears the flag before the link is lost. The check after the new createClient,
		// made without running the looper, shows that connecting sets the flag again.
		printer.pause();
		waitFor(() -> !BluetoothManager.imgDataSendingFlag);
		printer.powerOff();
		waitFor(() -> calls.contains("fail"));
		assertFalse(BluetoothManager.isConnected());

		calls.clear();
		callEveryPrintAndQuery();
		assertEveryCallNotConnected();
		// the lost printer's pause does not hold the next connection's sending
		manager.createClient(MAC);
		assertTrue(BluetoothManager.imgDataSendingFlag);
	}

	@Test
	public void disconnect_closeConnectionThenNothingIsSent() throws Exception {
		connect("2iEPSON");
		manager.closeConnection();
		waitFor(() -> calls.contains("disconnected"));
		assertFalse(BluetoothManager.isConnected());

		calls.clear();
		callEveryPrintAndQuery();
		assertEveryCallNotConnected();
	}

	@Test
	public void disconnect_stopBluetoothServiceTurnsBluetoothOff() throws Exception {
		connect("2iEPSON");
		// stopBluetoothService is expected to cancel discovery, disconnect, and switch the adapter
		// off.
		manager.startDiscovery();
		manager.scanAllBluetoothDevice();
		assertTrue(manager.isDiscovering());
		manager.stopBluetoothService();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		waitFor(() -> calls.contains("disconnected") && !adapter.isEnabled());

		assertFalse(adapter.isDiscovering());
		assertFalse(BluetoothManager.isConnected());
		// the service's thread clears the manager's adapter last; the next getInstance sets it again
		Thread.sleep(100);
	}

	// ---- rules those calls rest on ----

	@Test
	public void macCheck_needsSixHexPairs() {
		// Either ':' or '-' may separate the pairs, and hex digits may be upper or lower case.
		// Exactly six pairs are required.
		assertTrue(manager.isvalidate("00:11-22:33:44:55"));
		assertTrue(manager.isvalidate("aA:bB:cC:dD:eE:fF"));
		assertFalse(manager.isvalidate("00:11:22:33:44"));
		assertFalse(manager.isvalidate("00:11:22:33:44:5G"));
		assertFalse(manager.isvalidate("00:11:22:33:44:55:66"));

		// A malformed, empty or null address gives only the toast: three toasts and no callback.
		manager.createClient("00.11.22.33.44.55");
		manager.createClient("");
		manager.createClient(null);
		assertEquals("In-Valid Device Address!.", ShadowToast.getTextOfLatestToast());
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(Collections.emptyList(), calls);
	}
}
