package com.obtevia.enigma.model;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.entity.CollectionData;

/**
 * Fuel adjustment (tenths of a percent) by intake air temperature (-20 to 60 degrees in steps of
 * 10). Device words from byte 0. EEPROM map 0 at 0x6000, map 1 at 0x6400.
 */
public class AirTempFuelAdjustModel extends CollectionDataModel {
	public AirTempFuelAdjustModel(Context context, BaseApplication application) {
		super(-20, 10, 9, 0x6000, 0x6400);
		// By default denser cold air gets more fuel: 8.0% at -20, none at 20, -8.0% at 60.
		for (CollectionData data : getCollections()) {
			data.value = (20 - data.param) * 2;
		}
	}

	@Override
	public String getDataType() {
		return "AIRTEMPFUELADJUST";
	}
}
