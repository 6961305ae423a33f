/*
 * Shows a shared CollectionData array as a chart of spark delay by engine temperature: each
 * point's x is its param and its y its value, and an edit writes straight into the array.
 */
package com.obtevia.enigma.model;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.entity.CollectionData;

/**
 * Spark delay chart: delay in tenths of a degree (0.0 to 20.0) by engine temperature.
 */
public class EngineTempSparkDelayModel extends PointChartModel {
	private final CollectionData[] datas;

	public EngineTempSparkDelayModel(CollectionData[] datas, BaseApplication application) {
		// The bounds come from static methods because instance members cannot be used before super
		// returns; being public, they also give the range without an instance.
		super(getYMin(), getYMax());
		this.datas = datas;
	}

	public static int getYMax() {
		return 200;
	}

	public static int getYMin() {
		return 0;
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
		return datas[index].value;
	}

	@Override
	public void setYWithX(int y, int x) {
		// x is the point's index in the array, not its temperature.
		datas[x].value = y;
	}
}
