package com.obtevia.enigma.widget;

import android.content.Context;

import com.obtevia.enigma.R;
import com.obtevia.enigma.entity.DwellData;

/**
 * Dwell adjustment percent (-100 to 100) by engine speed, in R.layout.edit_dwell cells.
 */
public class DwellAdjustAdapter extends ValueRowAdapter<DwellData> {

	public DwellAdjustAdapter(Context context, int layoutId, DwellData[] datas) {
		super(context, layoutId, datas, R.id.dwellEngineSpeedTextView, R.id.dwellPercentEditText, R.id.dwellPercentUnitTextView, R.string.unit_percent, -100, 100);
	}

	@Override
	int param(DwellData data) {
		return data.engineSpeed;
	}

	@Override
	int value(DwellData data) {
		return data.percent;
	}

	public void setOnValueChanged(OnValueChanged listener) {
		setListener(listener::dwellChanged);
	}

	public interface OnValueChanged {
		void dwellChanged(Integer value, int position);
	}
}
