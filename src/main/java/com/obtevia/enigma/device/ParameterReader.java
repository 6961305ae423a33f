/*
 * Sends one parameter read request and parses the single reply into the caller's DeviceParameters,
 * then reports through the callback either completion or one DeviceTransmitError. setParameters
 * must be called before start, because the expected reply length comes from that object's word
 * count.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.device.entity.DeviceParameters;

/**
 * Reads the device parameters with one "p" request. The reply is "P" followed by every parameter
 * word in four hex digits; the words fill the DeviceParameters given through setParameters.
 */
public class ParameterReader extends AbstractDeviceTransmit {

	static final String REQUEST_READ = "p";
	static final String RESULT_READ = "P";

	private DeviceParameters parameters;

	public ParameterReader(SocketStringTransmit transmit, DeviceTransmitCallback callback, String socketNo) {
		super(transmit, callback, socketNo);
	}

	public void setParameters(DeviceParameters parameters) {
		this.parameters = parameters;
	}

	public DeviceParameters getParameters() {
		return parameters;
	}

	@Override
	public boolean start() {
		// Without a target there is no word count to check the reply against, so nothing is sent.
		if (parameters == null) return false;
		setCanceled(false);
		return write(REQUEST_READ + this.connectionSocketNo);
	}

	@Override
	public void onDataArrived(String s) {
		if (callback == null || isCanceled()) return;
		if (s.startsWith("E2")) {
			callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.DEVICE_BUSY));
			return;
		}
		if (s.startsWith("E1")) {
			callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.DEVICE_REFUSED));
			return;
		}
		// Status lines may arrive before the reply; skipping them ahead of the "P" test keeps them
		// from being reported as BAD_REPLY.
		if (s.startsWith("S")) {
			// a status line - not the reply
			return;
		}
		Logger.v("ParameterReader", "onDataArrived, val = " + s);
		if (!s.startsWith(RESULT_READ)) {
			callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.BAD_REPLY));
			return;
		}
		// With the default 16 words, a reply must be exactly 1 + 64 = 65 characters long.
		if (s.length() != RESULT_READ.length() + 4 * parameters.getCount()) {
			callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.LENGTH_MISMATCH));
			return;
		}
		try {
			for (int i = 0; i < parameters.getCount(); i++) {
				// Word i starts at offset 1 + 4 * i, so word 2 is read from characters 9 to 12.
				parameters.setValueWithIndex(i, intValueFrom4HexString(s, RESULT_READ.length() + 4 * i));
			}
		} catch (NumberFormatException e) {
			// Words parsed before the bad one keep their new values in parameters.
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
