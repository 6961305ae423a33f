package com.obtevia.enigma.widget;

import android.content.Context;

import com.obtevia.enigma.entity.DwellData;

/**
 * Dwell adjustment percent (-100 to 100) by engine speed, in R.layout.edit_dwell cells.
 */
public class DwellAdjustAdapter extends DwellSettingAdapter {

	public DwellAdjustAdapter(Context context, int layoutId, DwellData[] datas) {
		super(context, layoutId, datas, -100);
	}

	public interface OnValueChanged extends DwellSettingAdapter.OnValueChanged {
	}
}
