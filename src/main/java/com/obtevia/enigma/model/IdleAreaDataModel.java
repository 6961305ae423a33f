package com.obtevia.enigma.model;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;

/**
 * The idle area map, without dwell or temperature table. EEPROM map 0 at 0x1000, map 1 at 0x1800.
 */
public class IdleAreaDataModel extends InjectionDataModel {
	public IdleAreaDataModel(Context context, BaseApplication application) {
		super(context, application);
		createValue();
	}

	@Override
	public String getDataType() {
		return "IDLEAREA";
	}

	@Override
	public Integer getEEpromAddress() {
		return getTargetMap() == 0 ? 0x1000 : 0x1800;
	}
}
