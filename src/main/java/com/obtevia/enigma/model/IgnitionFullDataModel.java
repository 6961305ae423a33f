package com.obtevia.enigma.model;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;

/**
 * The spark timing map with its dwell setting table (percent, by engine speed) and its spark delay
 * table (tenths of a degree, by engine temperature from -10 in steps of 5). EEPROM map 0 at
 * 0x6800, map 1 at 0x7000.
 */
public class IgnitionFullDataModel extends InjectionDataModel {
	private static final int TEMP_COUNT = 23;

	public IgnitionFullDataModel(Context context, BaseApplication application) {
		super(context, application);
		createValue();
		// By default the dwell is 50% and a cold engine gets 5.0 degrees of delay at -10, 0.5 less
		// each 5 degrees warmer, none from 40.
		for (int i = 0; i < getDwellCount(); i++) {
			setDwellWithIndex(50, i);
		}
		for (int i = 0; i < getTempCount(); i++) {
			setTempWithIndex(Math.max(0, 50 - 5 * i), i);
		}
	}

	@Override
	public String getDataType() {
		return "IGNITIONFULL";
	}

	@Override
	public Integer getEEpromAddress() {
		return getTargetMap() == 0 ? 0x6800 : 0x7000;
	}

	@Override
	public int getDwellCount() {
		return getColumnCount();
	}

	@Override
	public boolean hasDwell() {
		return true;
	}

	@Override
	public int getTempCount() {
		return TEMP_COUNT;
	}

	@Override
	public boolean hasTemp() {
		return true;
	}
}
