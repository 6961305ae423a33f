/*
 * Binds DataManager's file and preference storage to the air temperature fuel adjust type.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;

/**
 * Saved air temperature fuel adjust (AirTempFuelAdjustModel) data sets.
 */
public class AirTempFuelAdjustDataManager extends DataManager {
	public AirTempFuelAdjustDataManager() {
	}

	public AirTempFuelAdjustDataManager(Context context, BaseApplication application) {
		super(context, application);
	}

	@Override
	public String getDataType() {
		// Must equal AirTempFuelAdjustModel.getDataType(), because saved files carry the model's
		// dataType and read() compares it with this string.
		return "AIRTEMPFUELADJUST";
	}
}
