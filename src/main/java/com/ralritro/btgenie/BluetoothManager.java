package com.ralritro.btgenie;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is the interface for applications to launch the native module.
 * It does all handling of bluetooth connection and module launch operations.
 */

public class BluetoothManager extends BroadcastReceiver {
	int c=0;
	int bm_cnt=0;
	int bminfCnt=0;
	static int number=0;
	public int Repeat_Count = 1;
	public int sec= 0;
	String mvfwdmsg;
	QABTPAccessory clientObject;
	public static int BLUETOOTH_REQUEST_ACCEPTED;
	public static final int BLUETOOTH_TIME_DICOVERY_300_SEC = 300;

	private Activity mActivity;

	private BluetoothAdapter mBluetoothAdapter;
	private static BluetoothChatService mChatService = null;
	private int mTimeDiscoverable;
	/**
	 * Static, shared by every caller through isConnected().
	 */
	private static boolean isConnected;

	// Message types sent from the BluetoothChatService Handler
	/**
	 * The connection lost with client
	 */
	public static final int CONNECTION_LOST = 8;

	/**
	 * Bluetooth connection state changed;
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;

	/**
	 * Messages received from bluetooth connection
	 */
	public static final int MESSAGE_READ = 2;
	/**
	 * Bluetooth device name
	 */
	public static final int MESSAGE_DEVICE_NAME = 4;
	/**
	 * Message toast
	 */
	public static final int MESSAGE_TOAST = 5;

	/**
	 * Connection closed
	 */
	public static final int CONNECTION_CLOSED = 6;

	// Key names received from the BluetoothChatService Handler
	/**
	 * Bluetooth device name
	 */
	public static final String DEVICE_NAME = "device_name";

	// Key names received from the BluetoothChatService Handler
	/**
	 * Key for toast
	 */
	public static final String TOAST = "toast";

	// Intent request codes
	/**
	 * Request Bluetooth service
	 */
	private static final int REQUEST_ENABLE_BT = 3;

	/**
	 * Image data sending flag
	 */
	public volatile static boolean imgDataSendingFlag = true;
	private static BluetoothManager myObject;

	private final int PRINTER_UNDEFINED = 0x0000;
	public final int PRINTER_F628_103 = 0x0001;
	private final int PRINTER_F638_103 = 0x0002;
	public final int PRINTER_EPSON190G = 0x0003;
	public final int PRINTER_DEFAULT = 0x0004; // default option
	private int PRINTERTYPE = PRINTER_UNDEFINED; // printer type reported by the connected printer

	/**
	 * User defined printer type
	 */
	private int USERDEFINED_PRNT = PRINTER_EPSON190G;

	// ***********************************
	// Constructor.
	// ***********************************
	/**
	 * Constructor
	 */
	private BluetoothManager() {
	}

	/**
	 * It is to get an instance of BluetoothManager. with specified context.
	 * 
	 * @param clientActivity
	 *            - reference of BluetoothModuleLauncher activity.
	 * @return BluetoothManager - instance of class.
	 */
	public static BluetoothManager getInstance(Activity clientActivity,
			QABTPAccessory obj) {

		// No adapter means no instance: callers receive null after onBluetoothNotAvailable.
		if (!BluetoothManager.checkBluetoothAvaialability()) {

			Toast.makeText(clientActivity,
					"Bluetooth is not supported in this device !!, hence QABTP cannot be Accessed. ",
					Toast.LENGTH_LONG).show();
			obj.onBluetoothNotAvailable();
			return null;
		}
		// One shared instance. Every call rebinds the activity and listener, clears isConnected
		// and initialises the native side again.
		if (null == myObject) {
			myObject = new BluetoothManager();
		}
		myObject.initialize(clientActivity, obj);
		myObject.intializebtp2(myObject);
		return myObject;
	}

	/**
	 * It is to set printer type to get Printer filter according to
	 * configuration and performance
	 */
	public void printerfilter(int printertype) {
		// Only values 1 to 4 are accepted; anything else is ignored and the previous choice is
		// kept.
		if (printertype >= PRINTER_F628_103 && printertype <= PRINTER_DEFAULT) {
			USERDEFINED_PRNT = printertype;
		}
	}

	/**
	 * This is to initialize BluetoothManager contents.
	 * 
	 * @param clientActivity
	 *            - reference of BluetoothModuleLauncher
	 */
	private void initialize(Activity clientActivity, QABTPAccessory obj) {
		myObject.mActivity = clientActivity;
		myObject.clientObject = obj;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		isConnected = false;

		// This also copies 300 into the static BLUETOOTH_REQUEST_ACCEPTED.
		setTimeDiscoverable(BLUETOOTH_TIME_DICOVERY_300_SEC);

	}

	/**
	 * Getter method to find whether the bluetooth connection is successful
	 * 
	 * @return boolean - true if connected, false if not
	 */
	public static boolean isConnected() {
		return isConnected;
	}

	// *****************************************************
	// Check the Device connection Status
	// *****************************************************
	/**
	 * To Identify the Printer; the printer answers with a "QRD" response
	 * carrying its type.
	 */
	public void pritneridentify() {
		if (null != mChatService
				&& mChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
			Prnteridentify();
		} else {
			clientObject.onNoClientConnected();
			Toast.makeText(mActivity, "You are not connected to device !!.",
					Toast.LENGTH_SHORT).show();

		}
	}

	private native void Prnteridentify();

	// *****************************************************
	// To move the printer head into the forward direction
	// *****************************************************
	/**
	 * This LINE FEED command forces to print and slides the printer head in
	 * forward direction
	 */
	public void lineFeed() {

		if (null == mChatService || mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
			clientObject.onNoClientConnected();
			Toast.makeText(mActivity, "You are not connected to device !!.",
					Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			// When the printer gate is closed the call does nothing and reports nothing.
			if ((USERDEFINED_PRNT == PRINTER_DEFAULT || PRINTERTYPE == PRINTER_EPSON190G)) {
				nativeLF(1);
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	private native int nativeLF(int lineFeedCount);

	// ***********************************
	// To Set the Blank Dot Line Space .
	// ***********************************
	/**
	 * To Set the Blank Dot Line Space.
	 * Acceptable Range of Values for setting the Dot Line Space are from 0
	 * to 9 .
	 * 
	 * @param value
	 *            Dot Line Space
	 */
	public void varblankdotlinespace(final int value) {

		try {

			if (null == mChatService || mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
				clientObject.onNoClientConnected();
				Toast.makeText(mActivity,
						"You are not connected to device !!.",
						Toast.LENGTH_SHORT).show();
				return;
			}

			if ((USERDEFINED_PRNT == PRINTER_DEFAULT || PRINTERTYPE == PRINTER_EPSON190G)) {

				// Out-of-range values go to onError; no exception reaches the caller.
				if (value < 0 || value > 9)
					clientObject.onError("Incorrect Value of blank dot line space.");
				else
					vardotlinespace(value);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	private native int vardotlinespace(int value);

	// set the blank dot line space and sets it as default for further
	// operations.
	/**
	 * To Set the default Blank Dot Line Space, accepted values are 0 to 4.
	 */
	public void setdefaultBlankDotlinespace(final int value) {
		try {

			if (null == mChatService || mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
				clientObject.onNoClientConnected();
				Toast.makeText(mActivity,
						"You are not connected to device !!.",
						Toast.LENGTH_SHORT).show();
				return;
			}

			if ((USERDEFINED_PRNT == PRINTER_DEFAULT || PRINTERTYPE == PRINTER_EPSON190G)) {

				// The default line space accepts a narrower range, 0 to 4, than the one-off
				// setting.
				if (value < 0 || value > 4)
					clientObject.onError("Incorrect set Value of blank dot line space.");
				else
					setdefault_dotlinespace(value);
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	private native int setdefault_dotlinespace(int value);

	private void setupChat() {
		mChatService = new BluetoothChatService(mActivity, mHandler,
				mBluetoothAdapter);
		// The native side is given the chat service before any native send can use it.
		intializebtpchatsetup(mChatService);

	}

	// The Handler that gets information back from the BluetoothChatService
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				// Only connected and connecting are handled; other states are ignored.
				switch (msg.arg1) {
				case BluetoothChatService.STATE_CONNECTED:

					isConnected = true;

					clientObject.onClientConnectionSuccess();

					break;
				case BluetoothChatService.STATE_CONNECTING:
					isConnected = false;
					clientObject.onClientConnecting();
					break;
				}
				break;
			case MESSAGE_READ:
				try {

					byte[] readBuf = (byte[]) msg.obj;
					if ((null != readBuf) && (msg.arg1 > 0)) {
						if (readBuf.length > 0) {
							// Only the first byte is checked for flow control: 0x13 pauses and
							// 0x11 resumes image sending. Any bytes after it in the same chunk are
							// dropped, because break leaves the switch.
							if (readBuf[0] == 0x13) {
								onXOFFReceived();
								break;

							} else if (readBuf[0] == 0x11) {
								onXONReceived();
								break;
							}
							// arg1 is the number of valid bytes; the buffer can be longer than the
							// data read.
							String readMessage = new String(readBuf, 0, msg.arg1);
							// Any chunk containing "AT" anywhere, which also covers "ATZ", is
							// taken as a failed connection and resets the client instead of being
							// parsed.
							if(!readMessage.contains("ATZ") && !readMessage.contains("AT")){
							// All other data are sent here.
							response_chk(readMessage);
							}else {
								isConnected = false;
								clientObject.onClientConnectionFail();
								resetClient();
								break;
							}
						}

					}
				} catch (Exception ex) {
					clientObject.onError("Error at recevied string reading.please check the jar file.");
					ex.printStackTrace();
				}
				break;
			case MESSAGE_DEVICE_NAME:
				break;
			// A toast message is treated as a failed connection, and the reported printer type is
			// cleared as well.
			case MESSAGE_TOAST:
				isConnected = false;
				PRINTERTYPE = PRINTER_UNDEFINED;
				clientObject.onClientConnectionFail();
				resetClient();
				break;
			case CONNECTION_LOST:
				isConnected = false;
				clientObject.onClientConnectionFail();
				resetClient();
				break;
			case CONNECTION_CLOSED:
				clientObject.onClientDisconnectSuccess();
				break;

			}

		}
	};

	private void onXOFFReceived() {
		// The flag is volatile so other threads see a pause at once.
		imgDataSendingFlag = false;
	}

	private void onXONReceived() {
		imgDataSendingFlag = true;
	}

	/**
	 * set the time to be kept discoverable in bluetooth options.
	 * 
	 * @param timeInSec
	 *            - the time to be kept discoverable.
	 */
	public void setTimeDiscoverable(int timeInSec) {
		mTimeDiscoverable = timeInSec;
		BLUETOOTH_REQUEST_ACCEPTED = mTimeDiscoverable;
	}

	/**
	 * This is to check whether Bluetooth is available or not
	 * 
	 * @return boolean true if the device has a Bluetooth adapter, false if not.
	 */
	public static boolean checkBluetoothAvaialability() {
		BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

		return !(null == mAdapter);

	}

	/**
	 * To cancel the bluetooth device discovering produce, if it is running.
	 */
	public void cancelDiscovery() {
		if (mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}
	}

	/**
	 * To check the bluetooth device discovering produce.
	 * 
	 * @return boolean <BR>
	 *         <UL>
	 *         <LI>true stands for Discovering<BR>
	 *         <LI>false stands for Idle<BR>
	 *         </UL>
	 */
	public boolean isDiscovering() {

		return mBluetoothAdapter.isDiscovering();

	}

	/**
	 * Enables Bluetooth if needed, waits until it is on and then notifies
	 * {@link QABTPAccessory#onBluetoothStartDiscovery()}; if it does not come on
	 * within ten seconds, {@link QABTPAccessory#onError(String)} is called instead.
	 */
	public void startDiscovery() {
		if (!mBluetoothAdapter.isEnabled() || !mBluetoothAdapter.isDiscovering()) {
			long deadline = SystemClock.uptimeMillis() + 10000;
			// enable() is false when Bluetooth can't be turned on; then nothing is waited for.
			if (mBluetoothAdapter.enable())
				while (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON
						&& SystemClock.uptimeMillis() < deadline)
					SystemClock.sleep(10);
			if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
				clientObject.onError("Bluetooth could not be turned on.");
				return;
			}
			// Bluetooth is now started, Bluetooth device not discovered
			clientObject.onBluetoothStartDiscovery();

			return;
		}

		clientObject.onBluetoothStartDiscovery();
		return;

	}

	/**
	 * To Initiate search for all available bluetooth devices.
	 * Found devices whose name contains "QA" or "QuantumAeon" are reported
	 * through {@link QABTPAccessory#onBluetoothDeviceFound(BluetoothDevice)}.
	 */
	public void scanAllBluetoothDevice() {
		IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The receiver stays registered until resetClient, closeConnection or stopBluetoothService
		// removes it.
		mActivity.registerReceiver(this, intentFilter);
		mBluetoothAdapter.startDiscovery();
	}


	/**
	 * This is to create connection to given device address. You can get available
	 * device by using {@link #scanAllBluetoothDevice()}
	 * 
	 * @param address
	 *            - Bluetooth address of needed device
	 */
	public void createClient(String address) {
		// Null and empty addresses are rejected before the regex runs.
		if (null != address && address.length() > 0 && isvalidate(address)) {

			IntentFilter bondStateIntent = new IntentFilter(
					BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			mActivity.registerReceiver(this, bondStateIntent);
			BluetoothDevice mdevice = mBluetoothAdapter.getRemoteDevice(address);
			// The chat service is created once and reused until resetClient clears it.
			if(mChatService ==null){setupChat();} 
			// The reported type is cleared for each new connection, so only USERDEFINED_PRNT opens
			// the gate until the printer identifies itself; a pause (XOFF) from the last one ends.
			PRINTERTYPE = PRINTER_UNDEFINED;
			imgDataSendingFlag = true;

			// A return of 1 is the only result treated as connected.
			if (mChatService.connect_wait(mdevice) == 1) {
				isConnected = true;

			} else {
				Toast.makeText(mActivity, "You are not connected to device !!.",
						Toast.LENGTH_SHORT).show();
				clientObject.onClientConnectionFail();

			}
		} else {
			Toast.makeText(mActivity, "In-Valid Device Address!.",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Form validater method to check the format of MAC address
	 * 
	 * @param MAC
	 *            - A string containing bluetooth MAC address
	 * 
	 * @return boolean - true if mathches format, false if not.
	 */

	public boolean isvalidate(String MAC) {

		// Six hex pairs separated by ':' or '-', and the separators may be mixed, so
		// "00:11-22:33:44:55" passes. With both anchors, find() acts as a full match.
		String regex = "^([a-fA-F0-9]{2}[:-]){5}[a-fA-F0-9]{2}$";

		Pattern P = Pattern.compile(regex);
		Matcher m = P.matcher(MAC);
		return m.find();

	}

	/**
	 * Send bytes array to connected client(Printer).
	 * 
	 * @param message
	 *            - A byte array to be sent.
	 */
	public void sendMessage(byte[] message) {

		if (null == mChatService || mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
			clientObject.onNoClientConnected();
			Toast.makeText(mActivity, "You are not connected to device !!.",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (USERDEFINED_PRNT == PRINTER_DEFAULT || PRINTERTYPE == PRINTER_EPSON190G) {

			btpnativesendbytemsg(message);

		}

	}

	public void sendMessage(String message) {

		if (null == mChatService || mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
			clientObject.onNoClientConnected();
			Toast.makeText(mActivity, "You are not connected to device !!.",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (USERDEFINED_PRNT == PRINTER_DEFAULT || PRINTERTYPE == PRINTER_EPSON190G) {

			// The repeat count is 1, and the length is in bytes, as the native call sends bytes.
			btpnativesenddata(message, 1, message.getBytes(StandardCharsets.UTF_8).length);

		}

	}

	/**
	 * To Send the Hardware Data to the Printer.
	 */
	public void sendMessage_HW(String message, int Rept_time) {
		if (null == mChatService || mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
			clientObject.onNoClientConnected();
			Toast.makeText(mActivity, "You are not connected to device !!.",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (USERDEFINED_PRNT == PRINTER_DEFAULT || PRINTERTYPE == PRINTER_EPSON190G) {

			// Rept_time is passed to the native call in place of the fixed 1 used by
			// sendMessage(String).
			btpnativesenddata(message, Rept_time, message.getBytes(StandardCharsets.UTF_8).length);

		}

	}

	// ****************************************************
	// Battery status check
	// *****************************************************
	/**
	 * Method helps you to find the battery status of Printer; the result is
	 * reported through {@link QABTPAccessory#onBatterystatuscheck(String)}.
	 */
	public void Batterychk() {

		if (null == mChatService || mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
			clientObject.onNoClientConnected();
			Toast.makeText(mActivity, "You are not connected to device !!.",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (USERDEFINED_PRNT == PRINTER_DEFAULT || PRINTERTYPE == PRINTER_EPSON190G) {

			Batterystatus();

		}

	}

	public void Batterystatus() {

		// With no chat service this does nothing, not even a callback.
		if (mChatService != null)
			if (mChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
				if (USERDEFINED_PRNT == PRINTER_DEFAULT || PRINTERTYPE == PRINTER_EPSON190G) {
					batterystatus();
				}

			} else {
				clientObject.onNoClientConnected();
				Toast.makeText(mActivity, "You are not connected to device !!.",
						Toast.LENGTH_SHORT).show();
			}

	}

	private native void batterystatus();

	// *****************************************************
	// To set the inactive time of the Printer
	// *****************************************************
	/**
	 * To set the inactive time of the Printer. Accepted values are 0 to 6;
	 * the printer's answer is reported through
	 * {@link QABTPAccessory#onresponsefrmBluetoothdevice(String)}.
	 */
	public void setsleeptime(int value) {

		try {
			if (null == mChatService || mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
				clientObject.onNoClientConnected();
				Toast.makeText(mActivity, "You are not connected to device !!.",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if ((USERDEFINED_PRNT == PRINTER_DEFAULT || PRINTERTYPE == PRINTER_EPSON190G)) {

				// The thrown exception is caught below and only printed, so the caller sees just
				// onError.
				if (value < 0 || value > 6) {
					clientObject.onError("Incorrect Value of Sleep time .");
					throw (new Exception("Invalid Data Passed"));
				}

				setnativesleeptime(value);
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	private native int setnativesleeptime(int sleepTime);

	/*
	 * Native Methods
	 */
	// ******************************************
	// To Initialise the setup
	// ******************************************
	/**
	 * Initialises the native library with this manager.
	 * 
	 * @param ref
	 *            {@link BluetoothManager}
	 */
	private native void intializebtp2(BluetoothManager ref);

	/**
	 * Sends string data to the printer through the native library.
	 * 
	 * @param string
	 * @param hw
	 * @param length_param
	 */
	private native void btpnativesenddata(String string, int hw,
			int length_param);

	/**
	 * Sends a byte array to the printer through the native library.
	 * 
	 * @param senddata
	 */

	private native void btpnativesendbytemsg(byte[] senddata);

	static {
		// This is for link the NDK file
		System.loadLibrary("nativelib");
	}

	@SuppressWarnings("unused")
	private native void receivedata(byte[] data, int size);

	/**
	 * Hands the chat service to the native library.
	 * 
	 * @param mChatService
	 */

	private native void intializebtpchatsetup(BluetoothChatService mChatService);

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		// Bond state broadcasts registered in createClient also arrive here but are ignored.
		if (action.equals(BluetoothDevice.ACTION_FOUND)) {
			// Get the BluetoothDevice object from the Intent
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			// Names are compared case-sensitively. "QuantumAeon" does not contain "QA", so both
			// checks are needed. Devices whose name is still null are skipped.
			if (null != device && null != device.getName()
					&& (device.getName().contains("QA") || device.getName()
							.contains("QuantumAeon"))) {
				clientObject.onBluetoothDeviceFound(device);
			}

		}

	}

	// ************************************************************
	// This void handle the all responses from the accessory device
	// ************************************************************
	/**
	 * Handles responses from the printer: "QRD" identifies the printer type,
	 * "QRC" carries the battery status, "QRS" the sleep time result; anything
	 * else is passed on unchanged.
	 * 
	 * @param msg
	 */
	private void response_chk(String msg) {

		String Value = "";

		try {
		// Device found info
		if (msg.contains("QRD")) {
			msg = msg.replace("QRD", "");
			// Only "2iEPSON" changes the type. Other QRD replies leave PRINTERTYPE as it was and
			// forward nothing.
			if(msg.contains("2iEPSON"))
			{
				PRINTERTYPE = PRINTER_EPSON190G;

			}

			msg = null;

		}
		// Battery status
		else if (msg.contains("QRC")) {
			// The five characters after the first three are taken, so "QRC12345" gives "12345". A
			// shorter message throws, the exception is caught below and no callback is made.
			Value = msg.substring(3, 8);
			if (!Value.isEmpty()) {

				clientObject.onBatterystatuscheck(Value);
			} else {
				clientObject.onresponsefrmBluetoothdevice(Value);
			}
			msg = null;

		}

		else if (msg.contains("QRS")) {

			// One character follows the tag, and "1" means the printer accepted the sleep time.
			Value = msg.substring(3, 4);

			if (!Value.isEmpty()) {

				if (Value.equals("1"))
					clientObject.onresponsefrmBluetoothdevice("Sleep time set successfully");
				else
					clientObject.onresponsefrmBluetoothdevice("Sleep time not set.Try again");

			}
			msg = null;
		}

		else {
			Value = msg;

			clientObject.onresponsefrmBluetoothdevice(Value);

		}
		}
		catch (Exception E) {
			System.out.println("Error at recevie :" + E.toString());
			msg = null;

		}
		msg = null;
	}

	/**
	 * Reset all pairing and connectivity.
	 */
	private void resetClient() {
		try {
			// Unregistering a receiver that is not registered throws; that case is ignored here.
			PRINTERTYPE = PRINTER_UNDEFINED;

			if (null != mActivity)
				mActivity.unregisterReceiver(this);
		} catch (Exception ex) {
			// ignore
		}
		if (mChatService != null) {
			// The service is cleared so the next createClient builds a fresh one.
			mChatService.stop();
			mChatService = null;
		}

		// make sure no discovery keeps running
		cancelDiscovery();

	}

	public void closeConnection() {

		// The service is stopped on a worker thread but stays set, unlike in resetClient.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (mChatService != null) {
					mChatService.stop();
				}
			}

		}).start();

		try {
			isConnected = false;
			if (null != mActivity)
				mActivity.unregisterReceiver(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stop all Bluetooth related service
	 */
	public void stopBluetoothService() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				if (mChatService != null) {
					mChatService.stop();
				}
				
				if(mBluetoothAdapter.isDiscovering())
					mBluetoothAdapter.cancelDiscovery();
				
				
				if(mBluetoothAdapter.isEnabled())
	            	mBluetoothAdapter.disable(); 
	        	
				// After this the adapter is gone until getInstance runs initialize again.
				mBluetoothAdapter = null;
				
			}

		}).start();

		try {
			isConnected = false;
			if (null != mActivity)
				mActivity.unregisterReceiver(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
