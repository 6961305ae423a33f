package com.obtevia.enigma.model;

import com.obtevia.enigma.Logger;
import com.obtevia.enigma.device.entity.DeviceDataProperty;
import com.obtevia.enigma.device.entity.DeviceIOData;
import com.obtevia.enigma.io.AbstractInOutData;

import java.nio.charset.StandardCharsets;

/**
 * The device image of a data set: 16-bit words by byte address below getPropertyAddress(), the
 * header bytes kept by DeviceDataProperty from there up. Two maps live at different EEPROM
 * addresses.
 */
public abstract class WordImageData extends AbstractInOutData implements DeviceIOData {
	private static final String LOG_TAG = "WordImageData";

	private DeviceDataProperty dataProperties = new DeviceDataProperty();
	private int targetMap = 0;

	/**
	 * The word at a byte address below the header.
	 */
	protected abstract int getWordWithAddress(int address);

	protected abstract void setWordWithAddress(int value, int address);

	/**
	 * The time a write stamps into the header.
	 */
	protected abstract String nowDateString();

	@Override
	public void setTargetMap(int targetMap) {
		this.targetMap = targetMap;
	}

	@Override
	public int getTargetMap() {
		return targetMap;
	}

	@Override
	public boolean hasTwoMap() {
		return true;
	}

	/**
	 * len is in bytes: below the header each word gives 4 hex characters, above it each byte 2.
	 */
	@Override
	public String getStringWithOffset(int address, int len) {
		if (address >= getPropertyAddress()) {
			dataProperties.toBytes();
			return new String(dataProperties.getBytes(address - getPropertyAddress(), len), StandardCharsets.ISO_8859_1);
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i += 2) {
			sb.append(to4HexString(getWordWithAddress(address + i)));
		}
		return sb.toString();
	}

	/**
	 * Returns false at the first word that is not hex; the words before it are already set.
	 */
	@Override
	public boolean setStringWithOffset(String value, int address) {
		if (address >= getPropertyAddress()) {
			dataProperties.setBytes(value.getBytes(StandardCharsets.ISO_8859_1), address - getPropertyAddress(), value.length() / 2);
			return true;
		}
		try {
			for (int i = 0; i < value.length(); i += 4) {
				setWordWithAddress(intValueFrom4HexString(value, i), address + i / 2);
			}
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	/**
	 * Header bytes are compared only when isStrict.
	 */
	@Override
	public boolean compareStringWithOffset(String value, int address, boolean isStrict) {
		if (address >= getPropertyAddress()) {
			return !isStrict || value.equalsIgnoreCase(new String(dataProperties.getBytes(
					address - getPropertyAddress(), value.length() / 2), StandardCharsets.ISO_8859_1));
		}
		try {
			for (int i = 0; i < value.length(); i += 4) {
				if ((short) getWordWithAddress(address + i / 2) != intValueFrom4HexString(value, i)) {
					return false;
				}
			}
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	/**
	 * Writing stamps the current time.
	 */
	@Override
	public void prepareWritingToDevice() {
		dataProperties.fromData(this, nowDateString());
	}

	/**
	 * Verifying expects the time saved with the data.
	 */
	@Override
	public void prepareVerifyingToDevice() {
		dataProperties.fromData(this, getSavedTime());
	}

	@Override
	public void afterReadingFromDevice() {
		dataProperties.toData(this);
	}

	@Override
	public boolean afterVerifyingFromDevice() {
		boolean same = dataProperties.matches(this);
		if (!same) {
			Logger.e(LOG_TAG, "header differs: " + dataProperties.title + "/" + dataProperties.savedTime);
		}
		return same;
	}

	@Override
	public String getDeviceSavedTime() {
		return dataProperties.savedTime;
	}

	protected String to4HexString(int value) {
		// The cast to short keeps only the low 16 bits, so -1 gives "FFFF" and 300 gives "012C".
		return String.format("%1$04x", (short)value).toUpperCase();
	}

	/**
	 * Four hex characters from offset, sign-extended from 16 bits: "FFFF" gives -1.
	 */
	private static int intValueFrom4HexString(String value, int offset) throws NumberFormatException {
		return (short) Integer.parseInt(value.substring(offset, offset + 4), 16);
	}
}
