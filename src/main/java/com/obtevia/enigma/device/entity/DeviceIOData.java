package com.obtevia.enigma.device.entity;

import com.obtevia.enigma.io.InOutData;

/**
 * A map as the device holds it: getBankCount() blocks of 0x400 bytes at getEEpromAddress(), words
 * below getPropertyAddress() and the header bytes above it. Offsets and lengths are in bytes; the
 * text is two hex characters a byte.
 */
public interface DeviceIOData extends InOutData {
	void setTargetMap(int map);

	int getTargetMap();

	boolean hasTwoMap();

	Integer getPropertyAddress();

	Integer getBankCount();

	Integer getEEpromAddress();

	String getStringWithOffset(int address, int len);

	boolean setStringWithOffset(String value, int address);

	boolean compareStringWithOffset(String value, int address, boolean isStrict);

	void prepareWritingToDevice();

	void prepareVerifyingToDevice();

	void afterReadingFromDevice();

	boolean afterVerifyingFromDevice();

	String getDeviceSavedTime();
}
