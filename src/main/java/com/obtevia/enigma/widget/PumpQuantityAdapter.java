/*
 * Shows pump quantity by throttle position in grid cells and reports each edit to one listener. It
 * uses the same cell ids as AccelEnrichmentAdapter, with a microsecond unit and an upper bound of
 * 32767.
 */
package com.obtevia.enigma.widget;

import android.content.Context;

import com.obtevia.enigma.R;
import com.obtevia.enigma.entity.PumpQuantityData;

/**
 * Pump quantity (injection time, 0 to 32767 us) by throttle position, in R.layout.edit_pump cells.
 */
public class PumpQuantityAdapter extends ValueRowAdapter<PumpQuantityData> {

	public PumpQuantityAdapter(Context context, int layoutId, PumpQuantityData[] datas) {
		super(context, layoutId, datas, R.id.pumpParamTextView, R.id.pumpValueEditText, R.id.pumpUnitTextView, R.string.unit_us, 0, 32767);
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
		// The callback is wrapped as the base adapter's Listener, and a null value means the cell
		// holds no number.
		setListener(listener::pumpQuentityChanged);
	}

	public interface OnValueChanged {
		void pumpQuentityChanged(Integer value, int position);
	}
}
