package com.obtevia.enigma.model;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.entity.DwellData;

/**
 * Acc-off chart: percent of fuel with the throttle closed (0 to 100) by engine speed.
 */
public class AccOffModel extends DwellChartModel {
	public AccOffModel(DwellData[] datas, BaseApplication application) {
		super(datas, 0, 100);
	}
}
