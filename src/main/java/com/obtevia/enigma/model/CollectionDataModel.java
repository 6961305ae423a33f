package com.obtevia.enigma.model;

import com.obtevia.enigma.Logger;
import com.obtevia.enigma.device.entity.DeviceDataProperty;
import com.obtevia.enigma.device.entity.DeviceIOData;
import com.obtevia.enigma.entity.CollectionData;
import com.obtevia.enigma.io.AbstractInOutData;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A table of CollectionData (param with its value) held in one bank like AccelEnrichmentData:
 * 16-bit words below byte address 512 (by default the table's values from word 0), header bytes
 * kept by DeviceDataProperty from 512 up. Two maps live at different EEPROM addresses.
 */
public abstract class CollectionDataModel extends AbstractInOutData implements DeviceIOData {
	private static final String LOG_TAG = "CollectionDataModel";
	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
	private static final int ADDRESS_PROPERTY = 512;

	private final CollectionData[] collections;
	private final int map0Address;
	private final int map1Address;
	private DeviceDataProperty dataProperties = new DeviceDataProperty();
	private int targetMap = 0;

	/**
	 * count rows with params firstParam, firstParam + step and so on, their values 0.
	 */
	protected CollectionDataModel(int firstParam, int step, int count, int map0Address, int map1Address) {
		collections = new CollectionData[count];
		for (int i = 0; i < count; i++) {
			collections[i] = new CollectionData(firstParam + step * i);
		}
		this.map0Address = map0Address;
		this.map1Address = map1Address;
	}

	public CollectionData[] getCollections() {
		return collections;
	}

	public int getValue(int position) {
		return collections[position].value;
	}

	public void setValue(int value, int position) {
		collections[position].value = value;
	}

	/**
	 * The word at word index (byte address / 2); words past the table read 0.
	 */
	protected int getWord(int index) {
		return index < collections.length ? collections[index].value : 0;
	}

	protected void setWord(int value, int index) {
		if (index < collections.length) {
			collections[index].value = value;
		}
	}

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

	@Override
	public Integer getPropertyAddress() {
		return ADDRESS_PROPERTY;
	}

	@Override
	public Integer getBankCount() {
		return 1;
	}

	@Override
	public Integer getEEpromAddress() {
		return targetMap == 0 ? map0Address : map1Address;
	}

	/**
	 * len is in bytes: below the header each word gives 4 hex characters, above it each byte 2.
	 */
	@Override
	public String getStringWithOffset(int address, int len) {
		if (address >= ADDRESS_PROPERTY) {
			dataProperties.toBytes();
			return new String(dataProperties.getBytes(address - ADDRESS_PROPERTY, len), StandardCharsets.ISO_8859_1);
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i += 2) {
			sb.append(String.format("%1$04x", (short) getWord((address + i) / 2)).toUpperCase());
		}
		return sb.toString();
	}

	/**
	 * Returns false at the first word that is not hex; the words before it are already set.
	 */
	@Override
	public boolean setStringWithOffset(String value, int address) {
		if (address >= ADDRESS_PROPERTY) {
			dataProperties.setBytes(value.getBytes(StandardCharsets.ISO_8859_1), address - ADDRESS_PROPERTY, value.length() / 2);
			return true;
		}
		try {
			for (int i = 0; i < value.length(); i += 4) {
				setWord(intValueFrom4HexString(value, i), (address + i / 2) / 2);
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
		if (address >= ADDRESS_PROPERTY) {
			return !isStrict || value.equalsIgnoreCase(new String(dataProperties.getBytes(
					address - ADDRESS_PROPERTY, value.length() / 2), StandardCharsets.ISO_8859_1));
		}
		try {
			for (int i = 0; i < value.length(); i += 4) {
				if ((short) getWord((address + i / 2) / 2) != intValueFrom4HexString(value, i)) {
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
		dataProperties.fromData(this, new SimpleDateFormat(DATE_FORMAT).format(new Date()));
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

	/**
	 * Four hex characters from offset, sign-extended from 16 bits: "FFFF" gives -1.
	 */
	private static int intValueFrom4HexString(String value, int offset) throws NumberFormatException {
		return (short) Integer.parseInt(value.substring(offset, offset + 4), 16);
	}
}
