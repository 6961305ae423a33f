/*
 * Sends one status request, turns the single reply into an int kept for getStatus, and then
 * reports completion or a DeviceTransmitError through the callback. Unlike ParameterReader, it
 * needs no setup before start.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.Logger;

/**
 * Reads the running status with one "s" request. The reply is "S" followed by the status in four
 * hex digits, e.g. "S0001".
 */
public class StatusReader extends AbstractDeviceTransmit {

	static final String REQUEST_READ = "s";
	static final String RESULT_READ = "S";
	static final int RESULT_READ_COUNT = 5; //"S" + "XXXX"

	/**
	 * Keeps its last good value when a later reply fails.
	 */
	private int status;

	public StatusReader(SocketStringTransmit transmit, DeviceTransmitCallback callback, String socketNo) {
		super(transmit, callback, socketNo);
	}

	@Override
	public boolean start() {
		// Clears an earlier cancel so a reused reader reports again.
		setCanceled(false);
		return write(REQUEST_READ + this.connectionSocketNo);
	}

	public int getStatus() {
		return status;
	}

	@Override
	public void onDataArrived(String s) {
		// After a cancel, late replies are dropped without any callback.
		if (callback == null || isCanceled()) return;
		if (s.startsWith("E2")) {
			callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.DEVICE_BUSY));
			return;
		}
		if (s.startsWith("E1")) {
			callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.DEVICE_REFUSED));
			return;
		}
		Logger.v("StatusReader", "onDataArrived, val = " + s);
		// Here a line starting with "S" is the reply itself, so status lines are not skipped as
		// they are in ParameterReader.
		if (!s.startsWith(RESULT_READ)) {
			callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.BAD_REPLY));
			return;
		}
		// Any reply other than "S" plus exactly four characters, such as "S01" or "S00010", is a
		// length error.
		if (s.length() != RESULT_READ_COUNT) {
			callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.LENGTH_MISMATCH));
			return;
		}
		try {
			status = intValueFrom4HexString(s, RESULT_READ.length());
		} catch (NumberFormatException e) {
			callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.BAD_REPLY));
			return;
		}
		callback.onCompleted(this);
	}

	@Override
	public void onErrorOccured() {
		// Errors reach the callback only while one is set and the read has not been canceled.
		if (callback != null && !isCanceled()) super.onErrorOccured();
	}
}
