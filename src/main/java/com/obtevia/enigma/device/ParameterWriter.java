/*
 * Writes DeviceParameters through the DeviceDataWriter sequence, using base address 0x2000 and
 * always requesting initialization. Its byte-data request carries a fixed payload rather than
 * parameter values.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.device.entity.DeviceParameters;

import org.apache.commons.lang3.StringUtils;

public class ParameterWriter extends DeviceDataWriter {
	
	private static final String LOG_TAG = "ParameterWriter";

	static final int LEN_PATHWORD = 16;
	
	boolean writenByteData = false;

	public ParameterWriter(SocketStringTransmit transmit, DeviceTransmitCallback callback, String socketNo) {
		super(transmit, callback, socketNo);
	}
	
	public void setParameters(DeviceParameters value) {
		setDeviceData(value);
	}
	public DeviceParameters getParameters() {
        return (DeviceParameters) getDeviceData();
	}
	
	@Override
	protected String getAddress() {
		return to4HexString(0x2000);
	}
	
	@Override
	protected boolean writeByteToBuffer(int index, int count) {
		// Records index as the current byte offset, then sends "b", the socket number, the 4-hex
		// sum of getByteDataAddress() and index, and "20" repeated to 32 characters. lastWriten
		// keeps the address, a colon and the payload, for checking the reply.
		currentByteOffset = index;
		StringBuffer builder = new StringBuffer();
		builder.append(REQUEST_WRITE_BUFFER + this.connectionSocketNo + ":" + to4HexString(getByteDataAddress() + index) + ":");
		builder.append(StringUtils.repeat("20", LEN_PATHWORD));
		lastWriten = builder.toString().substring(REQUEST_WRITE_BUFFER.length() + this.connectionSocketNo.length() + ":".length());
		writenByteData = true;
		Logger.v(LOG_TAG, "write val - " + builder.toString());
		return write(builder.toString());
	}
	
	@Override
	protected boolean mustInitialize() {
		return true;
	}
}
