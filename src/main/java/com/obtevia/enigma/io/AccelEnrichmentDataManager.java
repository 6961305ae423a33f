/*
 * Binds DataManager's file and preference storage to the "ACCELPUMP" data type.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;

/**
 * Saved accel enrichment (AccelEnrichmentData) data sets.
 */
public class AccelEnrichmentDataManager extends DataManager {
	public AccelEnrichmentDataManager() {
	}

	public AccelEnrichmentDataManager(Context context, BaseApplication application) {
		super(context, application);
	}

	@Override
	public String getDataType() {
		// Files whose JSON dataType differs from this string are rejected on load and left out of
		// extract lists.
		return "ACCELPUMP";
	}
}
