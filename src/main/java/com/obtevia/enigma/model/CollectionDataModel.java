package com.obtevia.enigma.model;

import com.obtevia.enigma.entity.CollectionData;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A table of CollectionData (param with its value) held in one bank like AccelEnrichmentData:
 * 16-bit words below byte address 512 (by default the table's values from word 0), header bytes
 * kept by DeviceDataProperty from 512 up. Two maps live at different EEPROM addresses.
 */
public abstract class CollectionDataModel extends WordImageData {
	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
	private static final int ADDRESS_PROPERTY = 512;

	private final CollectionData[] collections;
	private final int map0Address;
	private final int map1Address;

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
	protected int getWordWithAddress(int address) {
		return getWord(address / 2);
	}

	@Override
	protected void setWordWithAddress(int value, int address) {
		setWord(value, address / 2);
	}

	@Override
	protected String nowDateString() {
		return new SimpleDateFormat(DATE_FORMAT).format(new Date());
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
		return getTargetMap() == 0 ? map0Address : map1Address;
	}
}
