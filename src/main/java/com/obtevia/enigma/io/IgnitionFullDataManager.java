/*
 * Binds DataManager's file and preference storage to the full ignition map type.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;

/**
 * Saved full ignition map (IgnitionFullDataModel) data sets.
 */
public class IgnitionFullDataManager extends DataManager {
	public IgnitionFullDataManager() {
	}

	public IgnitionFullDataManager(Context context, BaseApplication application) {
		super(context, application);
	}

	@Override
	public String getDataType() {
		// Changing this string puts saved sets out of reach, because the folder, the preferences
		// key and the dataType check all use it.
		return "IGNITIONFULL";
	}
}
