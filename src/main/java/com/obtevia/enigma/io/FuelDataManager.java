/*
 * Binds DataManager's file and preference storage to the "FUEL" type.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;

/**
 * Saved fuel map (FuelDataModel) data sets.
 */
public class FuelDataManager extends DataManager {
	public FuelDataManager() {
	}

	public FuelDataManager(Context context, BaseApplication application) {
		super(context, application);
	}

	@Override
	public String getDataType() {
		// Also the preferences key under which the current fuel data set name is kept.
		return "FUEL";
	}
}
