/*
 * Callbacks BluetoothManager uses to report device discovery, connection changes, printer replies
 * and errors back to the application.
 */
package com.ralritro.btgenie;

import android.bluetooth.BluetoothDevice;

public interface QABTPAccessory {
	/**
	 * Bluetooth device found
	 * @param device						: {@link BluetoothDevice}
	 */
	void onBluetoothDeviceFound(BluetoothDevice device);
	void onClientConnectionSuccess();
	/**
	 * Called on a failed connect, a lost link, or an "AT" reply; the manager then resets its
	 * connection.
	 */
	void onClientConnectionFail();
	void onClientConnecting();
	void onClientDisconnectSuccess();
	void onNoClientConnected();
	void onBluetoothStartDiscovery();
	void onBluetoothNotAvailable();
	void onBatterystatuscheck(String value);
	void onresponsefrmBluetoothdevice(String value);
	void onError(String value);
}
