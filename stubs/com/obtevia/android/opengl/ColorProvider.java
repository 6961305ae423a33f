/*
 * Stand-in for the maker's helper library com.obtevia.android (not served anywhere): what a 3D
 * chart asks its model for colours, written from InjectionDataModel's overrides.
 */
package com.obtevia.android.opengl;

public interface ColorProvider {
	/** The colour of a point at height y. */
	DrawingColor colorForY(int y);
}
