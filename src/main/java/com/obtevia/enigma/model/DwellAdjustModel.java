package com.obtevia.enigma.model;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.entity.DwellData;

/**
 * Dwell adjust chart: dwell change in percent (-100 to 100) by engine speed.
 */
public class DwellAdjustModel extends DwellChartModel {
	public DwellAdjustModel(DwellData[] datas, BaseApplication application) {
		super(datas, -100, 100);
	}
}
