/*
 * Charts a shared PumpQuantityData array with x from each point's param and y from its quantity,
 * and writes edits back into the array; subclasses give the y range.
 */
package com.obtevia.enigma.model;

import com.obtevia.enigma.entity.PumpQuantityData;

/**
 * A chart of quantity by param (throttle position) over pump quantity points.
 */
public abstract class QuantityChartModel extends PointChartModel {
	/**
	 * Protected so a subclass can scan the points, as PumpQuantityModel does for its upper bound.
	 */
	protected final PumpQuantityData[] datas;

	protected QuantityChartModel(PumpQuantityData[] datas, int minY, int maxY) {
		super(minY, maxY);
		this.datas = datas;
	}

	@Override
	public int getPointCount() {
		return datas.length;
	}

	@Override
	public int getX(int index) {
		return datas[index].param;
	}

	@Override
	public int getY(int index) {
		return datas[index].quantity;
	}

	@Override
	public void setYWithX(int y, int x) {
		datas[x].quantity = y;
	}
}
