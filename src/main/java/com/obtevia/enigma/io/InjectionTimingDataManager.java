/*
 * Binds DataManager's file and preference storage to the injection timing type.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;

/**
 * Saved injection timing (InjectionTimingModel) data sets.
 */
public class InjectionTimingDataManager extends DataManager {
	public InjectionTimingDataManager() {
	}

	/**
	 * The context gives the files folder and the SharedPreferences that these data sets live in.
	 */
	public InjectionTimingDataManager(Context context, BaseApplication application) {
		super(context, application);
	}

	@Override
	public String getDataType() {
		return "INJECTIONTIMING";
	}
}
