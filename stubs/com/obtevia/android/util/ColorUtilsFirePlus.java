/*
 * Stand-in for the maker's helper library com.obtevia.android (not served anywhere): colours for
 * values, written from its callers in this app.
 */
package com.obtevia.android.util;

/**
 * Maps a value between min and max onto a hue band: min gets hueForMin, max gets hueForMin -
 * hueWidth (degrees, wrapped into 0..360), at full saturation and brightness. Values outside the
 * range take the colour of the nearer end.
 */
public class ColorUtilsFirePlus {
	public static int valueToARGB(int max, int min, int value, int hueForMin, int hueWidth) {
		int[] rgb = valueToRGBArray(max, min, value, hueForMin, hueWidth);
		return 0xff000000 | rgb[0] << 16 | rgb[1] << 8 | rgb[2];
	}

	/** {red, green, blue}, each 0 to 255. */
	public static int[] valueToRGBArray(int max, int min, int value, int hueForMin, int hueWidth) {
		float ratio = max == min ? 0f : Math.max(0f, Math.min(1f, (value - min) / (float) (max - min)));
		float hue = ((hueForMin - ratio * hueWidth) % 360 + 360) % 360 / 60;
		int sector = (int) hue;
		int up = Math.round(255 * (hue - sector));
		int down = 255 - up;
		switch (sector) {
		case 0: return new int[] {255, up, 0};
		case 1: return new int[] {down, 255, 0};
		case 2: return new int[] {0, 255, up};
		case 3: return new int[] {0, down, 255};
		case 4: return new int[] {up, 0, 255};
		default: return new int[] {255, 0, down};
		}
	}
}
