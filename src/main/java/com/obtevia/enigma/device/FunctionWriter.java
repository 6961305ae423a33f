/*
 * Writes FunctionParameters through the DeviceDataWriter sequence, with base address 0x2000 and
 * initialization always requested. Its byte-data step sends a fixed payload instead of parameter
 * values.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.device.entity.FunctionParameters;

import org.apache.commons.lang3.StringUtils;

public class FunctionWriter extends DeviceDataWriter {
	
	private static final String LOG_TAG = "ParameterWriter";
	
	static final int LEN_PATHWORD = 16;
	
	boolean writenByteData = false;

	public FunctionWriter(SocketStringTransmit transmit, DeviceTransmitCallback callback, String socketNo) {
		super(transmit, callback, socketNo);
	}
	
	public void setParameters(FunctionParameters value) {
		setDeviceData(value);
	}
	public FunctionParameters getParameters() {
        return (FunctionParameters) getDeviceData();
	}
	
	@Override
	protected String getAddress() {
		return to4HexString(0x2000);
	}
	
	@Override
	protected boolean writeByteToBuffer(int index, int count) {
		// Sends "b", the socket number, the 4-hex sum of getByteDataAddress() and index, then "20"
		// repeated LEN_PATHWORD times, 32 characters. lastWriten keeps the address, a colon and
		// that payload, for checking the reply.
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
