/*
 * Stand-in for the maker's helper library com.obtevia.android (not served anywhere): only the
 * nested ValueFilter of its cell dialog is used here, written from InjectionDataModel's overrides.
 */
package com.obtevia.android.widget.table;

/**
 * Holder of ValueFilter (the dialog itself is not used by this app).
 */
public class IncOrDecCellDialog {
	/** Converts cell values for the dialog that sets, increases or decreases cells. */
	public interface ValueFilter {
		String toDisplayValue(int value);

		int fromDisplayValue(String displayValue);

		int getMaxValue();

		String getInputTitle();

		String getIncTitle();

		String getDecTitle();

		String getIncOrDecTitle();
	}
}
