package com.obtevia.enigma.model;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.entity.DwellData;

/**
 * Dwell setting chart: dwell percent (0 to 100) by engine speed.
 */
public class DwellSettingModel extends DwellChartModel {
	public DwellSettingModel(DwellData[] datas, BaseApplication application) {
		super(datas, 0, 100);
	}
}
