/*
 * Sends a mode change and reads back the resulting modes. start sends "m", the socket number and
 * changeMode as four hex digits. The reply, "M" plus two comma-separated hex values, fills nowMode
 * and eepromMode on the same ModeAttribute that holds changeMode. A bad prefix or length resends
 * the request, at most three times per start, before onErrored. Device error codes end the call at
 * once.
 */
package com.obtevia.enigma.device;

import au.com.bytecode.opencsv.CSVParser;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.device.entity.ModeAttribute;

import java.io.IOException;

public class ModeWriter extends AbstractDeviceTransmit {

	private static final String LOG_TAG = "ModeWriter";
	
	static final String REQUEST_WRITE = "m";
	static final String RESULT_WRITE = "M";
	static final int RESULT_WRITE_COUNT = 10; //"M" + "XXXX" + "," + "XXXX"
	
	static final int IDX_NOW_MODE = 0;
	static final int IDX_EEPROM_MODE = 1;
	
	static final int MAX_RETRY = 3;
	private int retry = 0;

	private ModeAttribute modeAttribute;

	public ModeWriter(SocketStringTransmit transmit, DeviceTransmitCallback callback, String socketNo) {
		super(transmit, callback, socketNo);
		// Created here so setChangeMode can be called before start.
		modeAttribute = new ModeAttribute();
	}
	
	public void setChangeMode(int value) {
		modeAttribute.changeMode = value;
	}
	public ModeAttribute getModeAttribute() {
		return modeAttribute;
	}
	
	@Override
	public boolean start() {
		if (modeAttribute == null) return false;
		// Counted from here across both reply checks in onDataArrived.
		retry = 0;
		return writeMode();
	}
	
	private boolean writeMode() {
		// Each retry calls this again and sends the same request.
		lastWriten = to4HexString(modeAttribute.changeMode);

		return (write(REQUEST_WRITE + this.connectionSocketNo + ":" + lastWriten));		
	}
	protected String lastWriten;
	
	@Override
	public void onDataArrived(String s) {
		if (s.startsWith("E2")) {
			if (callback != null && !isCanceled()) 	callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.DEVICE_BUSY));
			return;
		}
		if (s.startsWith("E1")) {
			if (callback != null && !isCanceled()) 	callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.DEVICE_REFUSED));
			return;
		}
		if (s.startsWith("S")) {
			//progress message - do nothing
			return;
		}
		Logger.v(LOG_TAG, "onDataArrived, write command compare - " + lastWriten.toUpperCase() + "\nwith\n" + s);
		// Unlike ModeReader, this prefix test is case-sensitive, and a mismatch resends the
		// request instead of being ignored.
		if (!RESULT_WRITE.equals(s.substring(0, RESULT_WRITE.length()))) {
			Logger.e(LOG_TAG, "return command->" + s.substring(0, RESULT_WRITE.length())+",Fix command ->"+RESULT_WRITE);
			if (retry < MAX_RETRY) {
				retry++;
				writeMode();
			} else {
				if (callback != null && !isCanceled()) 	callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.BAD_REPLY));
			}
			return;
		}
		// Once retries run out, a length mismatch reports LENGTH_MISMATCH, while a bad prefix
		// reports BAD_REPLY.
		if (s.length() != RESULT_WRITE_COUNT) {
			Logger.e(LOG_TAG, "s.len->" + s.length()+",fixlen ->"+RESULT_WRITE_COUNT);
			if (retry < MAX_RETRY) {
				retry++;
				writeMode();
			} else {
				if (callback != null && !isCanceled()) 	callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.LENGTH_MISMATCH));
			}
			return;
		}
			
		s = s.substring(RESULT_WRITE.length());
		CSVParser parser = new CSVParser();
		String[] values = null;

		try {
			// For example, "M0003,0001" gives nowMode 3 and eepromMode 1. Parse failures are
			// reported without a retry.
			values = parser.parseLine(s);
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
}
