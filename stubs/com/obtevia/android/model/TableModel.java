/*
 * Stand-in for the maker's helper library com.obtevia.android (not served anywhere): the data
 * behind an editable table, written from InjectionDataModel's overrides.
 */
package com.obtevia.android.model;

import com.obtevia.android.event.TableModelListener;

/**
 * Cells by row and column, with headers, the running cell and cell colours.
 */
public interface TableModel {
	int getColumnCount();

	int getRowCount();

	Object getValueAt(int row, int column);

	void setValueAt(Object value, int row, int column);

	/** The value to store for an input, e.g. clamped into range. */
	Object adjustValue(Object value, int row, int column);

	boolean isCellEditable(int row, int column);

	boolean hasRowHeader();

	Object getRowHeaderName();

	Object getColumnHeaderName();

	Object getColumnName(int column);

	Object getRowName(int row);

	void addTableModelListener(TableModelListener listener);

	void removeTableModelListener(TableModelListener listener);

	/** True for the cell the engine is running in now. */
	boolean isRunningAt(int row, int column);

	/** ARGB colour of a cell. */
	Integer colorFor(int row, int column);

	/** ARGB colour of the running cell. */
	Integer activeCellColor(int row, int column);
}
