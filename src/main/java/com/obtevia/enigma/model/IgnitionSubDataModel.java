package com.obtevia.enigma.model;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;

/**
 * The spark adjust map with its dwell adjust table (percent, by engine speed; 0 by default).
 * EEPROM map 0 at 0x3000, map 1 at 0x3800.
 */
public class IgnitionSubDataModel extends InjectionDataModel {
	public IgnitionSubDataModel(Context context, BaseApplication application) {
		super(context, application);
		createValue();
	}

	@Override
	public String getDataType() {
		return "IGNITIONSUB";
	}

	@Override
	public Integer getEEpromAddress() {
		return getTargetMap() == 0 ? 0x3000 : 0x3800;
	}

	@Override
	public int getDwellCount() {
		return getColumnCount();
	}

	@Override
	public boolean hasDwell() {
		return true;
	}
}
