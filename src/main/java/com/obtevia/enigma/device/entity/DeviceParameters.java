package com.obtevia.enigma.device.entity;

/**
 * The device's parameter block: COUNT 16-bit words from EEPROM 0x2000, read by ParameterReader and
 * written by ParameterWriter. Word 0 is the map selection: 1 when the device holds two maps to
 * choose from.
 */
public class DeviceParameters implements DeviceData {
	static final int COUNT = 16;
	static final int IDX_MAP_SELECT = 0;
	static final int EEPROM_ADDRESS = 0x2000;

	private final Integer[] values;

	public DeviceParameters() {
		this(COUNT);
	}

	/** A block of count words; more than 672 continue from 0x0800 (EEPROM 0x2800). */
	protected DeviceParameters(int count) {
		values = new Integer[count];
	}

	public boolean isMapSelect() {
		return values[IDX_MAP_SELECT] != null && values[IDX_MAP_SELECT] == 1;
	}

	public void setValueWithIndex(int index, int value) {
		values[index] = value;
	}

	@Override
	public int getCount() {
		return values.length;
	}

	@Override
	public Integer getValueWithIndex(int index) {
		return values[index];
	}

	@Override
	public int getDwellCount() {
		return 0;
	}

	@Override
	public Integer getDwellValueWithIndex(int index) {
		return null;
	}

	@Override
	public byte[] getByteValueWithOffset(int index, int count) {
		return new byte[0];
	}

	@Override
	public String getEEpromAddress(int index) {
		return String.format("%04X", EEPROM_ADDRESS + index);
	}

	@Override
	public int getByteDataCount() {
		return 0;
	}
}
