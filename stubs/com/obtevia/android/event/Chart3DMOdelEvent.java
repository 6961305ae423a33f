/*
 * Stand-in for the maker's helper library com.obtevia.android (not served anywhere): the event a
 * Chart3DModel sends its listeners, written from its callers in this app.
 */
package com.obtevia.android.event;

import java.util.EventObject;

/**
 * A 3D chart model changed (the name's spelling is the callers').
 */
public class Chart3DMOdelEvent extends EventObject {
	public Chart3DMOdelEvent(Object source) {
		super(source);
	}
}
