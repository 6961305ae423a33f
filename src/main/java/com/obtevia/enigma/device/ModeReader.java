/*
 * Reads the device's current and stored modes with one "m" request carrying the socket number. The
 * reply is "M" plus two comma-separated hex values, split with a CSV parser into a new
 * ModeAttribute and reported through onCompleted. Device error codes and unparsable replies go to
 * onErrored.
 */
package com.obtevia.enigma.device;

import au.com.bytecode.opencsv.CSVParser;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.device.entity.ModeAttribute;

import java.io.IOException;

public class ModeReader extends AbstractDeviceTransmit {
	
	static final String REQUEST_READ = "m";
	static final String RESULT_READ = "M";
	static final int RESULT_READ_COUNT = 10; //"M" + "XXXX" + "," + "XXXX"
	
	static final int IDX_NOW_MODE = 0;
	static final int IDX_EEPROM_MODE = 1;
	
	private ModeAttribute modeAttribute;
		
	public ModeReader(SocketStringTransmit transmit,
			DeviceTransmitCallback callback, String socketNo) {
		super(transmit, callback, socketNo);
	}
	
	@Override
	public boolean start() {
		// Clears any earlier cancel so a reused reader reports again.
		setCanceled(false);
		return (write(REQUEST_READ + this.connectionSocketNo));
	}
	
	public ModeAttribute getModeAttribute() {
		return modeAttribute;
	}
	
	@Override
	public void onDataArrived(String s) {
		if (isCanceled()) return;
		
		if (s.startsWith("E2")) {
			if (callback != null && !isCanceled()) 	callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.DEVICE_BUSY));
			return;
		}
		if (s.startsWith("E1")) {
			if (callback != null && !isCanceled()) 	callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.DEVICE_REFUSED));
			return;
		}

		Logger.v("ModeReader", "onDataArrived, val = " + s);
		// A reply of another length or prefix is dropped with no callback; the prefix test ignores
		// case.
		if (s.length() != RESULT_READ_COUNT) return;

		if (! s.substring(0, RESULT_READ.length()).equalsIgnoreCase(RESULT_READ)) return;
			
		s = s.substring(RESULT_READ.length());
		CSVParser parser = new CSVParser();
		String[] values = null;

		try {
			values = parser.parseLine(s);
			// For example, "M000A,0003" gives nowMode 10 and eepromMode 3.
			modeAttribute = new ModeAttribute();
			modeAttribute.nowMode = Integer.valueOf(values[IDX_NOW_MODE], 16);
			modeAttribute.eepromMode = Integer.valueOf(values[IDX_EEPROM_MODE], 16);
			if (callback != null && !isCanceled()) 	callback.onCompleted(this);
		} catch (IOException e) {
			Logger.e("StatusReader", "error in receiving result.", e);
			if (callback != null && !isCanceled()) callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.BAD_REPLY));
		} catch (NumberFormatException e) {
			Logger.e("StatusReader", "number format error in receiving result.", e);
			if (callback != null && !isCanceled()) callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.BAD_REPLY));
		} catch (IllegalArgumentException e) {
			Logger.e("StatusReader", "unknown running status - " + values[0], e);
			if (callback != null && !isCanceled()) callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.BAD_REPLY));
		}
	}
	
	@Override
	public void onErrorOccured() {
		// Errors are forwarded only while a callback is set and the read is not canceled.
		if (callback != null && !isCanceled()) 	super.onErrorOccured();
	}
}
