/*
 * Shows a shared PumpPercentData array as a chart: x is each point's engine speed, y its percent,
 * and edits write into the array.
 */
package com.obtevia.enigma.model;

import com.obtevia.enigma.entity.PumpPercentData;

/**
 * Pump percent chart: percent (0 to 100) by engine speed.
 */
public class PumpPercentModel extends PointChartModel {
	private final PumpPercentData[] datas;

	public PumpPercentModel(PumpPercentData[] datas) {
		super(0, 100);
		this.datas = datas;
	}

	@Override
	public int getPointCount() {
		return datas.length;
	}

	@Override
	public int getX(int index) {
		return datas[index].engineSpeed;
	}

	@Override
	public int getY(int index) {
		return datas[index].percent;
	}

	@Override
	public void setYWithX(int y, int x) {
		// x is the index of the point, not an engine speed.
		datas[x].percent = y;
	}
}
