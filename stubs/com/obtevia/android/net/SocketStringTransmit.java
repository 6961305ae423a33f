/*
 * Stand-in for the maker's helper library com.obtevia.android (not served anywhere): sends one
 * request line over a BluetoothConnection and hands the replies to the sender.
 */
package com.obtevia.android.net;

/**
 * Sends request lines over a connection. Each reply line goes, on the main thread, to the receiver
 * of the last request; a broken link calls its onErrorOccured().
 */
public class SocketStringTransmit {

	public interface Receiver {
		void onDataArrived(String line);

		void onErrorOccured();
	}

	private final BluetoothConnection connection;

	public SocketStringTransmit(BluetoothConnection connection) {
		this.connection = connection;
	}

	public boolean write(String line, Receiver receiver) {
		if (connection == null) return false;
		connection.setReceiver(receiver);
		return connection.writeLine(line);
	}
}
