package com.obtevia.enigma.device.entity;

/**
 * Data that DeviceDataWriter writes: 16-bit values from 0x0000 (continued from 0x0800 past 672
 * values), dwell words from 0x0540 and bytes from 0x0600.
 */
public interface DeviceData {
	int getCount();

	Integer getValueWithIndex(int index);

	int getDwellCount();

	Integer getDwellValueWithIndex(int index);

	/** count bytes from index, as hex text (two characters a byte). */
	byte[] getByteValueWithOffset(int index, int count);

	/** The EEPROM address, as four hex digits, of the area that starts at index. */
	String getEEpromAddress(int index);

	int getByteDataCount();
}
