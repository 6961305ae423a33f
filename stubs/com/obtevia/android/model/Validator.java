/*
 * Stand-in for the maker's helper library com.obtevia.android (not served anywhere): input
 * checking, written from InjectionDataModel's override.
 */
package com.obtevia.android.model;

public interface Validator {
	/** null when value is acceptable, else the message to show. */
	String validate(Object value);
}
