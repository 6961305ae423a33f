/*
 * Shows pump percent by engine speed in grid cells and reports each edit to one listener. It reads
 * engineSpeed and percent from each PumpPercentData, and the cell filter limits entries to 0 to
 * 100.
 */
package com.obtevia.enigma.widget;

import android.content.Context;

import com.obtevia.enigma.R;
import com.obtevia.enigma.entity.PumpPercentData;

/**
 * Pump percent (0 to 100) by engine speed, in R.layout.edit_pump_percent cells.
 */
public class PumpPercentAdapter extends ValueRowAdapter<PumpPercentData> {

	public PumpPercentAdapter(Context context, int layoutId, PumpPercentData[] datas) {
		super(context, layoutId, datas, R.id.pumpPercentParamTextView, R.id.pumpPercentEditText, R.id.pumpPercentUnitTextView, R.string.unit_percent, 0, 100);
	}

	@Override
	int param(PumpPercentData data) {
		return data.engineSpeed;
	}

	@Override
	int value(PumpPercentData data) {
		return data.percent;
	}

	public void setOnValueChanged(OnValueChanged listener) {
		// Replaces any earlier listener, because the base adapter keeps one.
		setListener(listener::pumpPercentChanged);
	}

	public interface OnValueChanged {
		void pumpPercentChanged(Integer value, int position);
	}
}
