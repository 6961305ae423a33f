/*
 * Stand-in for the maker's helper library com.obtevia.android (not served anywhere): the data
 * behind a 3D surface chart, written from InjectionDataModel's overrides.
 */
package com.obtevia.android.model;

import com.obtevia.android.event.Chart3DModelListener;

/**
 * A surface y over x and z, with the axis ranges, grid steps, labels and titles.
 */
public interface Chart3DModel {
	int getAxisXMax();

	int getAxisXMin();

	int getAxisYMax();

	int getAxisYMin();

	int getAxisZMax();

	int getAxisZMin();

	int getAxisXScaleForValue();

	int getAxisZScaleForValue();

	int getY(int x, int z);

	int getAxisXScale();

	int getAxisYScale();

	int getAxisZScale();

	String getAxisXName(int value);

	String getAxisYName(int value);

	String getAxisZName(int value);

	String getAxisXTitle();

	String getAxisYTitle();

	String getAxisZTitle();

	void addChart3DModelListener(Chart3DModelListener listener);

	void removeChart3DModelListener(Chart3DModelListener listener);

	void noticeChanged();
}
