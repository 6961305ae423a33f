package com.obtevia.enigma.model;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.entity.CollectionData;

/**
 * Injection delay (injector dead time, in microseconds) by battery voltage (tenths of a volt, 8.0
 * to 16.0 V in steps of 1.0). Device words from byte 0. EEPROM map 0 at 0x5000, map 1 at 0x5400.
 */
public class InjectionDelayModel extends CollectionDataModel {
	public InjectionDelayModel(Context context, BaseApplication application) {
		super(80, 10, 9, 0x5000, 0x5400);
		// By default the delay falls with the voltage: 1350 us at 8 V, 675 us at 16 V.
		for (CollectionData data : getCollections()) {
			data.value = 108000 / data.param;
		}
	}

	public static int getYMax() {
		return 5000;
	}

	public static int getYMin() {
		return 0;
	}

	@Override
	public String getDataType() {
		return "INJECTIONDELAY";
	}
}
