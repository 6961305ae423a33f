/*
 * Stand-in for the maker's helper library com.obtevia.android (not served anywhere): random numbers
 * as text.
 */
package com.obtevia.android.util;

import java.util.Locale;
import java.util.Random;

public class RandomUtil {
	private static final Random RANDOM = new Random();

	/** A random number from 0 to max, zero-padded to digits characters, e.g. (99, 2) gives "07". */
	public static String stringValue(int max, int digits) {
		return String.format(Locale.ROOT, "%0" + digits + "d", RANDOM.nextInt(max + 1));
	}
}
