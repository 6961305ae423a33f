/*
 * Shows accel enrichment by throttle position in grid cells and reports each edit to one listener.
 * It reads param and quantity from the shared PumpQuantityData points, and the cell filter limits
 * entries to 0 to 100.
 */
package com.obtevia.enigma.widget;

import android.content.Context;

import com.obtevia.enigma.R;
import com.obtevia.enigma.entity.PumpQuantityData;

/**
 * Accel enrichment (0 to 100; the device holds twice it) by throttle position, in R.layout.edit_pump cells.
 */
public class AccelEnrichmentAdapter extends ValueRowAdapter<PumpQuantityData> {

	public AccelEnrichmentAdapter(Context context, int layoutId, PumpQuantityData[] datas) {
		super(context, layoutId, datas, R.id.pumpParamTextView, R.id.pumpValueEditText, R.id.pumpUnitTextView, R.string.unit_percent, 0, 100);
	}

	@Override
	int param(PumpQuantityData data) {
		return data.param;
	}

	@Override
	int value(PumpQuantityData data) {
		return data.quantity;
	}

	public void setOnValueChanged(OnValueChanged listener) {
		// The method reference turns the public callback into the base adapter's Listener, so it
		// gets every value and position that a cell reports.
		setListener(listener::accelEnrichmentChanged);
	}

	public interface OnValueChanged {
		void accelEnrichmentChanged(Integer value, int position);
	}
}
