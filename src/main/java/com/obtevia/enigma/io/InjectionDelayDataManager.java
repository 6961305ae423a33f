/*
 * Binds DataManager's file and preference storage to the injection delay type.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;

/**
 * Saved injection delay (InjectionDelayModel) data sets.
 */
public class InjectionDelayDataManager extends DataManager {
	public InjectionDelayDataManager() {
	}

	public InjectionDelayDataManager(Context context, BaseApplication application) {
		super(context, application);
	}

	@Override
	public String getDataType() {
		// Files whose JSON dataType differs from this string are rejected on load and left out of
		// extract lists.
		return "INJECTIONDELAY";
	}
}
