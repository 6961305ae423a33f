package com.obtevia.enigma.model;

import com.obtevia.android.model.ChartModel;

/**
 * A line chart over the points of a shared array: the x range runs from the first point to the
 * last, the y range is fixed. setYWithX writes into the array, so an edit reaches the data.
 */
public abstract class PointChartModel implements ChartModel {
	private final int minY;
	private final int maxY;

	protected PointChartModel(int minY, int maxY) {
		this.minY = minY;
		this.maxY = maxY;
	}

	@Override
	public int getMinX() {
		return getX(0);
	}

	@Override
	public int getMaxX() {
		return getX(getPointCount() - 1);
	}

	@Override
	public int getMinY() {
		return minY;
	}

	@Override
	public int getMaxY() {
		return maxY;
	}
}
