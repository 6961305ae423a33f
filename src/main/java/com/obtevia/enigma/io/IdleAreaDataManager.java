/*
 * Binds DataManager's file and preference storage to the idle area type.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;

/**
 * Saved idle area map (IdleAreaDataModel) data sets.
 */
public class IdleAreaDataManager extends DataManager {
	public IdleAreaDataManager() {
	}

	public IdleAreaDataManager(Context context, BaseApplication application) {
		super(context, application);
	}

	@Override
	public String getDataType() {
		// Names the folder data/IDLEAREA, which holds these data sets and their default.init.
		return "IDLEAREA";
	}
}
