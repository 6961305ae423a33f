package com.obtevia.enigma.model;

import com.obtevia.enigma.entity.PumpQuantityData;

/**
 * Pump quantity chart: injection time in microseconds by throttle position. The y range reaches
 * from 0 to the highest point rounded up to 1000, at least 1000.
 */
public class PumpQuantityModel extends QuantityChartModel {
	public PumpQuantityModel(PumpQuantityData[] datas) {
		super(datas, 0, 1000);
	}

	@Override
	public int getMaxY() {
		int max = super.getMaxY();
		for (PumpQuantityData data : datas) {
			max = Math.max(max, data.quantity);
		}
		return (max + 999) / 1000 * 1000;
	}
}
