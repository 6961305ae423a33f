/*
 * Exposes a DwellData array as chart points, with engine speed on x and percent on y, inside the y
 * range that subclasses pass to PointChartModel.
 */
package com.obtevia.enigma.model;

import com.obtevia.enigma.entity.DwellData;

/**
 * A chart of percent by engine speed over a dwell table.
 */
public abstract class DwellChartModel extends PointChartModel {
	private final DwellData[] datas;

	protected DwellChartModel(DwellData[] datas, int minY, int maxY) {
		super(minY, maxY);
		// The array is kept by reference, so chart edits change the caller's DwellData objects.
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
		// Here x is a point index, not an engine speed.
		datas[x].percent = y;
	}
}
