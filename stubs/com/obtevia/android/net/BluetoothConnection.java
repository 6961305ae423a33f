/*
 * Stand-in for the maker's helper library com.obtevia.android (not served anywhere): a serial-port
 * (RFCOMM) link to a bonded Bluetooth device that carries text lines.
 */
package com.obtevia.android.net;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * open() connects and starts a reader thread. Each line the device sends ("\r\n" or "\n" ended)
 * goes, on the main thread, to the receiver set when it arrived; a failed read while open calls
 * the receiver's onErrorOccured() and closes the link.
 */
public class BluetoothConnection {
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothDevice device;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothSocket socket;
	private OutputStream out;
	private Thread reader;
	private volatile boolean opened;
	private volatile SocketStringTransmit.Receiver receiver;

	public BluetoothConnection(BluetoothDevice device) {
		this.device = device;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	/** Blocks until connected; false when the link cannot be opened. */
	public boolean open() {
		try {
			socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
			socket.connect();
			out = socket.getOutputStream();
			final InputStream in = new BufferedInputStream(socket.getInputStream());
			opened = true;
			reader = new Thread(() -> readLines(in), "BluetoothConnection");
			reader.setDaemon(true);
			reader.start();
			return true;
		} catch (IOException | SecurityException e) {
			disconnect();
			return false;
		}
	}

	public boolean isOpened() {
		return opened;
	}

	public void disconnect() {
		opened = false;
		if (reader != null) reader.interrupt();
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
		}
	}

	public void setReceiver(SocketStringTransmit.Receiver receiver) {
		this.receiver = receiver;
	}

	/** Sends line with "\r\n"; false when not open or the write fails. */
	public synchronized boolean writeLine(String line) {
		if (!opened) return false;
		try {
			out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void readLines(InputStream in) {
		StringBuilder line = new StringBuilder();
		try {
			for (int c = in.read(); c >= 0; c = in.read()) {
				if (c != '\n') {
					if (c != '\r') line.append((char) c);
					continue;
				}
				final String s = line.toString();
				line.setLength(0);
				final SocketStringTransmit.Receiver r = receiver;
				if (s.isEmpty() || r == null) continue;
				handler.post(() -> {
					if (opened) r.onDataArrived(s);
				});
			}
		} catch (IOException e) {
		}
		if (!opened) return;
		disconnect();
		final SocketStringTransmit.Receiver r = receiver;
		if (r != null) handler.post(r::onErrorOccured);
	}
}
