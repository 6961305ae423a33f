/*
 * Stand-in for the maker's helper library com.obtevia.android (not served anywhere): the listener
 * of a Chart3DModel, written from its callers in this app.
 */
package com.obtevia.android.event;

public interface Chart3DModelListener {
	void chartModelChanged(Chart3DMOdelEvent event);
}
