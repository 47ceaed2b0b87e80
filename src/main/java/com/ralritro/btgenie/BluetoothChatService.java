/*
 * Keeps one Bluetooth serial (SPP) link to a device. connect_wait opens the socket and, if that
 * works, starts a reader thread that posts each chunk it receives to the handler; write sends
 * bytes only while connected; stop closes the link. mState, mSocket and mReadThread are shared
 * between the caller's thread and the reader, and are guarded by this object's monitor. The reader
 * compares its own socket with mSocket to tell a lost link, which it reports, from a stop, which
 * it leaves alone.
 */
package com.ralritro.btgenie;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * This class runs the Bluetooth serial link to the printer: it connects,
 * reads the printer's replies on a thread of its own and writes the bytes
 * the native module sends. Everything it learns goes to the
 * {@link BluetoothManager} handler.
 */
public class BluetoothChatService {
	// Serial Port Profile
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final Handler mHandler;
	private final BluetoothAdapter mAdapter;
	private int mState = STATE_NONE;
	private BluetoothSocket mSocket;
	private Thread mReadThread;

	public BluetoothChatService(Context context, Handler handler,
			BluetoothAdapter adapter) {
		mHandler = handler;
		mAdapter = adapter;
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * Every call posts a MESSAGE_STATE_CHANGE, even when the state is unchanged. Callers hold the
	 * monitor, so the messages reach the handler in the order the changes were made.
	 */
	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(BluetoothManager.MESSAGE_STATE_CHANGE, state, -1)
				.sendToTarget();
	}

	/**
	 * Connects to the device and blocks until the connection is made or has
	 * failed.
	 * 
	 * @return 1 when connected, 0 when not
	 */
	public int connect_wait(BluetoothDevice device) {
		// Ongoing discovery is cancelled first because it slows an RFCOMM connect. connect() then
		// blocks the calling thread until it succeeds or throws.
		mAdapter.cancelDiscovery();
		setState(STATE_CONNECTING);
		BluetoothSocket socket = null;
		try {
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
		} catch (IOException e) {
			// socket is still null if createRfcommSocketToServiceRecord threw; close ignores null.
			close(socket);
			setState(STATE_NONE);
			Message msg = mHandler.obtainMessage(BluetoothManager.MESSAGE_TOAST);
			Bundle bundle = new Bundle();
			bundle.putString(BluetoothManager.TOAST, "Unable to connect device");
			msg.setData(bundle);
			mHandler.sendMessage(msg);
			return 0;
		}
		// The socket and the reader thread are set in one locked step, so stop never sees mSocket
		// set while mReadThread is still unset.
		synchronized (this) {
			mSocket = socket;
			setState(STATE_CONNECTED);
			// The reader keeps this exact socket so it can later check whether it still owns the
			// link.
			final BluetoothSocket connected = socket;
			mReadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					read(connected);
				}
			});
			mReadThread.start();
		}
		return 1;
	}

	private void read(BluetoothSocket socket) {
		try {
			InputStream in = socket.getInputStream();
			while (true) {
				// Each message keeps its own buffer, the handler reads it later.
				byte[] buffer = new byte[1024];
				// One read returns up to 1024 bytes, so one reply can arrive split over several
				// messages or joined with another. -1 means the stream ended.
				int bytes = in.read(buffer);
				if (bytes == -1)
					break;
				// arg1 carries the byte count. Only the first arg1 bytes of the buffer are valid.
				mHandler.obtainMessage(BluetoothManager.MESSAGE_READ, bytes, -1,
						buffer).sendToTarget();
			}
		} catch (IOException e) {
			// the link is gone
		}
		synchronized (this) {
			// After stop() the socket is no longer ours and nothing is reported.
			if (mSocket != socket)
				return;
			// The reader reaches this only when the link ended without stop(). It posts
			// STATE_NONE, then CONNECTION_LOST.
			close(socket);
			mSocket = null;
			setState(STATE_NONE);
			mHandler.sendEmptyMessage(BluetoothManager.CONNECTION_LOST);
		}
	}

	/**
	 * Ends the connection.
	 */
	public synchronized void stop() {
		// CONNECTION_CLOSED is sent only when a connection existed. Stopping while idle or
		// connecting posts STATE_NONE alone.
		boolean wasConnected = mState == STATE_CONNECTED;
		if (mSocket != null) {
			close(mSocket);
			mSocket = null;
			// A blocked read is not always woken by closing the socket.
			mReadThread.interrupt();
		}
		setState(STATE_NONE);
		if (wasConnected)
			mHandler.sendEmptyMessage(BluetoothManager.CONNECTION_CLOSED);
	}

	/**
	 * Writes to the connected device.
	 */
	public void write(byte[] out) {
		BluetoothSocket socket;
		// The socket is taken under the lock, but the write runs outside it, so a blocking write
		// does not hold up stop or the reader.
		synchronized (this) {
			// Bytes sent while not connected are dropped without any report.
			if (mState != STATE_CONNECTED)
				return;
			socket = mSocket;
		}
		try {
			socket.getOutputStream().write(out);
		} catch (IOException e) {
			// A failed write is only printed. The handler gets no message about it.
			e.printStackTrace();
		}
	}

	private static void close(BluetoothSocket socket) {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
