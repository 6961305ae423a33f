/*
 * Stand-in for the maker's helper library com.obtevia.android (not served anywhere): a colour for
 * OpenGL drawing, written from its callers in this app.
 */
package com.obtevia.android.opengl;

/**
 * Red, green and blue, each 0 to 1.
 */
public class DrawingColor {
	public final float r;
	public final float g;
	public final float b;

	public DrawingColor(float r, float g, float b) {
		this.r = r;
		this.g = g;
		this.b = b;
	}
}
