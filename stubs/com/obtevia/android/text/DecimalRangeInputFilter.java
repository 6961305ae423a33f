/*
 * Stand-in for the maker's helper library com.obtevia.android (not served anywhere): keeps a
 * decimal text field within a range, written from its callers in this app.
 */
package com.obtevia.android.text;

import android.text.InputFilter;
import android.text.Spanned;

import java.math.BigDecimal;

/**
 * Refuses an edit whose resulting text is a complete number outside [min, max], or no number at
 * all; "", "-" and "." pass while typing.
 */
public class DecimalRangeInputFilter implements InputFilter {
	private final BigDecimal max;
	private final BigDecimal min;

	public DecimalRangeInputFilter(BigDecimal max, BigDecimal min) {
		this.max = max;
		this.min = min;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		if (result.isEmpty() || result.equals("-") || result.equals(".")) return null;
		try {
			BigDecimal value = new BigDecimal(result);
			if (value.compareTo(min) >= 0 && value.compareTo(max) <= 0) return null;
		} catch (NumberFormatException e) {
			// not a number: refused below
		}
		// Keeps the replaced part of dest, so the text stays as it was.
		return dest.subSequence(dstart, dend);
	}
}
