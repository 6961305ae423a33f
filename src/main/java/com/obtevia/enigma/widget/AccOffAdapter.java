package com.obtevia.enigma.widget;

import android.content.Context;

import com.obtevia.enigma.entity.DwellData;

/**
 * Acceleration-off percent (0 to 100) by engine speed, in R.layout.edit_dwell cells.
 */
public class AccOffAdapter extends DwellSettingAdapter {

	public AccOffAdapter(Context context, int layoutId, DwellData[] datas) {
		super(context, layoutId, datas, 0);
	}

	public interface OnValueChanged extends DwellSettingAdapter.OnValueChanged {
	}
}
