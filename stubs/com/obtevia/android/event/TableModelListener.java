/*
 * Stand-in for the maker's helper library com.obtevia.android (not served anywhere): the listener
 * of a TableModel, written from its callers in this app.
 */
package com.obtevia.android.event;

public interface TableModelListener {
	void tableChanged(TableModelEvent event);
}
