package com.obtevia.enigma.widget;

import android.content.Context;

import com.obtevia.enigma.R;
import com.obtevia.enigma.entity.DwellData;

/**
 * Dwell setting percent (0 to 100) by engine speed, in R.layout.edit_dwell cells.
 */
public class DwellSettingAdapter extends ValueRowAdapter<DwellData> {

	public DwellSettingAdapter(Context context, int layoutId, DwellData[] datas) {
		this(context, layoutId, datas, 0);
	}

	/**
	 * For the other percent-by-engine-speed tables, which differ only in their lowest value.
	 */
	DwellSettingAdapter(Context context, int layoutId, DwellData[] datas, int min) {
		super(context, layoutId, datas, R.id.dwellEngineSpeedTextView, R.id.dwellPercentEditText, R.id.dwellPercentUnitTextView, R.string.unit_percent, min, 100);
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
