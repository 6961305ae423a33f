/*
 * Binds DataManager's file and preference storage to the ignition adjust map type.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;

/**
 * Saved ignition adjust map (IgnitionSubDataModel) data sets.
 */
public class IgnitionSubDataManager extends DataManager {
	/**
	 * This form leaves the context unset, so setContext must come before any load, save or
	 * listing.
	 */
	public IgnitionSubDataManager() {
	}

	public IgnitionSubDataManager(Context context, BaseApplication application) {
		super(context, application);
	}

	@Override
	public String getDataType() {
		return "IGNITIONSUB";
	}
}
