/*
 * Binds DataManager's file and preference storage to the engine temperature fuel adjust type.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;

/**
 * Saved engine temperature fuel adjust (EngineTempFuelAdjustModel) data sets.
 */
public class EngineTempFuelAdjustDataManager extends DataManager {
	/**
	 * This form leaves the context unset, so setContext must come before any call that touches
	 * files or preferences.
	 */
	public EngineTempFuelAdjustDataManager() {
	}

	public EngineTempFuelAdjustDataManager(Context context, BaseApplication application) {
		super(context, application);
	}

	@Override
	public String getDataType() {
		return "ENGINETEMPFUELADJUST";
	}
}
