/*
 * Keeps at most one printer link: connect starts a ConnectThread, which on success passes its
 * socket to connected, which starts a ConnectedThread that reads until the link drops. Shared
 * fields are guarded by the service's monitor, and every state change or event is posted to the
 * handler. Threads report only while they are still the current one, so a cancelled thread cannot
 * overwrite its replacement's state.
 */
package com.belrolix.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belrolix.logdis_easycar.ImprimirActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth link to the printer over RFCOMM (serial port profile). States: 0 none, 1 listen,
 * 2 connecting, 3 connected. Every change and event is reported to the handler with the message
 * codes and keys of ImprimirActivity.
 */
public class BluetoothService {

	private static final String TAG = "BLUETOOTH_SERVICE";
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final Handler handler;
	private int state = STATE_NONE;
	private ConnectThread connectThread;
	private ConnectedThread connectedThread;

	public BluetoothService(Context context, Handler handler) {
		this.handler = handler;
	}

	public synchronized int getState() {
		return state;
	}

	private synchronized void setState(int newState) {
		state = newState;
		// arg1 carries the new state; arg2 is unused.
		handler.obtainMessage(ImprimirActivity.MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
	}

	/** Drops any link and waits for the next connection. */
	public synchronized void start() {
		// Closing the sockets makes a blocked connect or read throw, which ends those threads.
		cancelThreads();
		setState(STATE_LISTEN);
	}

	public synchronized void stop() {
		cancelThreads();
		setState(STATE_NONE);
	}

	public synchronized void connect(BluetoothDevice device) {
		cancelThreads();
		connectThread = new ConnectThread(device);
		connectThread.start();
		// The new thread cannot report before this line, since reporting needs the monitor this
		// method still holds.
		setState(STATE_CONNECTING);
	}

	public void write(byte[] out) {
		ConnectedThread link;
		// The link is taken under the lock but written outside it, so a slow write does not block
		// state changes; when not connected the bytes are dropped.
		synchronized (this) {
			if (state != STATE_CONNECTED) return;
			link = connectedThread;
		}
		link.write(out);
	}

	private void cancelThreads() {
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		// The finished connect thread is forgotten, not cancelled, since its socket now belongs to
		// the connected thread.
		connectThread = null;
		connectedThread = new ConnectedThread(socket);
		connectedThread.start();

		Message msg = handler.obtainMessage(ImprimirActivity.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(ImprimirActivity.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		handler.sendMessage(msg);
		// The device name is posted before STATE_CONNECTED, so it arrives first.
		setState(STATE_CONNECTED);
	}

	private synchronized void linkEnded(String text) {
		Message msg = handler.obtainMessage(ImprimirActivity.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(ImprimirActivity.TOAST, text);
		msg.setData(bundle);
		handler.sendMessage(msg);
		setState(STATE_NONE);
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice device;
		private BluetoothSocket socket;

		ConnectThread(BluetoothDevice device) {
			this.device = device;
		}

		public void run() {
			try {
				socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
				socket.connect();
			} catch (IOException e) {
				Log.e(TAG, "Conexion fallida: " + e);
				cancel();
				synchronized (BluetoothService.this) {
					// Skipped when this attempt was cancelled or replaced, so a stale failure
					// cannot reset a newer state.
					if (connectThread == this) linkEnded("No fue posible conectar con la impresora");
				}
				return;
			}
			synchronized (BluetoothService.this) {
				if (connectThread == this) connected(socket, device);
			}
		}

		void cancel() {
			try {
				if (socket != null) socket.close();
			} catch (IOException e) {
				Log.e(TAG, "Cierre fallido: " + e);
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket socket;
		private InputStream input;
		private OutputStream output;

		ConnectedThread(BluetoothSocket socket) {
			this.socket = socket;
		}

		public void run() {
			byte[] buffer = new byte[1024];
			try {
				input = socket.getInputStream();
				int bytes;
				// read returns -1 at end of stream; a closed or broken socket throws instead, and
				// both end the loop.
				while ((bytes = input.read(buffer)) >= 0) {
					// Only the bytes read this time are decoded, with the platform default
					// charset; arg1 is their count.
					handler.obtainMessage(ImprimirActivity.MESSAGE_READ, bytes, -1, new String(buffer, 0, bytes)).sendToTarget();
				}
			} catch (IOException e) {
				Log.i(TAG, "Conexion terminada: " + e);
			}
			synchronized (BluetoothService.this) {
				// After a cancel, connectedThread no longer points here, so only a lost link shows
				// the toast.
				if (connectedThread == this) linkEnded("Se perdi\u00f3 la conexi\u00f3n con la impresora");
			}
		}

		void write(byte[] bytes) {
			try {
				if (output == null) output = socket.getOutputStream();
				output.write(bytes);
				output.flush();
				// Posted only after the write and flush succeed.
				handler.obtainMessage(ImprimirActivity.MESSAGE_WRITE, bytes.length, -1, bytes).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "Envio fallido: " + e);
			}
		}

		void cancel() {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, "Cierre fallido: " + e);
			}
		}
	}
}
