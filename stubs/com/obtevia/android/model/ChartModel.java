/*
 * Stand-in for the maker's helper library com.obtevia.android (not served anywhere): the data
 * behind a LineChartView, written from its callers in this app.
 */
package com.obtevia.android.model;

/**
 * Points (x, y) of a line chart over fixed axis ranges.
 */
public interface ChartModel {
	int getPointCount();

	int getX(int index);

	int getY(int index);

	int getMinX();

	int getMaxX();

	int getMinY();

	int getMaxY();

	/** Sets the y of the point at index x. */
	void setYWithX(int y, int x);
}
