package com.obtevia.enigma.model;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;

/**
 * The fuel map with its acc-off table (percent of fuel with the throttle closed, by engine
 * speed), kept as the dwell table. EEPROM map 0 at 0x0000, map 1 at 0x0800.
 */
public class FuelDataModel extends InjectionDataModel {
	public FuelDataModel(Context context, BaseApplication application) {
		super(context, application);
		createValue();
		// By default fuel is cut with the throttle closed from 2000 rpm: 100% below it, 0% from it.
		for (int i = 0; i < getDwellCount(); i++) {
			setDwellWithIndex(getDwellDatas()[i].engineSpeed < 2000 ? 100 : 0, i);
		}
	}

	@Override
	public String getDataType() {
		return "FUEL";
	}

	@Override
	public Integer getEEpromAddress() {
		return getTargetMap() == 0 ? 0x0000 : 0x0800;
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
