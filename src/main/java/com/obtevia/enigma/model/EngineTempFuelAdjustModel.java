package com.obtevia.enigma.model;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.entity.CollectionData;

/**
 * Fuel adjustment (tenths of a percent) by engine temperature (-20 to 100 degrees in steps of 10).
 * Device words from byte 0. EEPROM map 0 at 0x5800, map 1 at 0x5C00.
 */
public class EngineTempFuelAdjustModel extends CollectionDataModel {
	public EngineTempFuelAdjustModel(Context context, BaseApplication application) {
		super(-20, 10, 13, 0x5800, 0x5C00);
		// By default a cold engine gets more fuel: 40.0% at -20, 10.0% less each 20 degrees, none
		// from 60.
		for (CollectionData data : getCollections()) {
			data.value = Math.max(0, (60 - data.param) * 5);
		}
	}

	public static int getYMax() {
		return 1000;
	}

	public static int getYMin() {
		return -500;
	}

	@Override
	public String getDataType() {
		return "ENGINETEMPFUELADJUST";
	}
}
