/*
 * Stand-in for the maker's helper library com.obtevia.android (not served anywhere): the event a
 * TableModel sends its listeners, written from its callers in this app.
 */
package com.obtevia.android.event;

import java.util.EventObject;

/**
 * The cell at row and column of the source table changed.
 */
public class TableModelEvent extends EventObject {
	public final int row;
	public final int column;

	public TableModelEvent(Object source, int row, int column) {
		super(source);
		this.row = row;
		this.column = column;
	}
}
