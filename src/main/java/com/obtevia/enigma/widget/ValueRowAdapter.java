/*
 * Binds each array item to a recycled cell. Subclasses pick the parameter and value fields, the
 * view ids, the unit and the range. getView fills the cell and measures cell 0. The watcher on the
 * value field parses each change and passes it, with the cell's position, to the single listener.
 */
package com.obtevia.enigma.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obtevia.android.text.DecimalRangeInputFilter;

import java.math.BigDecimal;

/**
 * Cells of a parameter, an editable whole value within [min, max] and a unit. Each edit is
 * reported with the cell's position; text that is no number is reported as null.
 */
abstract class ValueRowAdapter<T> extends PumpAdapter<T> {
	private final int paramId;
	private final int valueId;
	private final int unitId;
	private final int unitRes;
	private final InputFilter[] filters;
	private Listener listener;

	interface Listener {
		void changed(Integer value, int position);
	}

	ValueRowAdapter(Context context, int layoutId, T[] datas, int paramId, int valueId, int unitId,
			int unitRes, int min, int max) {
		super(context, layoutId, datas);
		this.paramId = paramId;
		this.valueId = valueId;
		this.unitId = unitId;
		this.unitRes = unitRes;
		// DecimalRangeInputFilter takes the upper bound first and the lower second, so
		// PumpQuantityAdapter passes 32767 and then 0.
		this.filters = new InputFilter[] {new DecimalRangeInputFilter(BigDecimal.valueOf(max), BigDecimal.valueOf(min))};
	}

	abstract int param(T data);

	abstract int value(T data);

	void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a newly inflated cell gets a holder, the filter and a watcher; a recycled cell
		// takes them from its tag, so one field never has two watchers.
		if (convertView == null) {
			convertView = this.inflater.inflate(this.layoutId, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		T data = getItem(position);
		// The position is set before the text, so the watcher reports this cell.
		holder.valueEditText.setTag(position);
		holder.paramTextView.setText(String.valueOf(param(data)));
		// setText fires the watcher, so filling a cell reports its current value at this position
		// as a change.
		holder.valueEditText.setText(String.valueOf(value(data)));
		holder.unitTextView.setText(unitRes);
		// Only cell 0 is measured, since every cell comes from the same layout.
		if (position == 0) {
			setLayoutSize(convertView);
		}
		return convertView;
	}

	class ViewHolder {
		final TextView paramTextView;
		final EditText valueEditText;
		final TextView unitTextView;

		ViewHolder(View view) {
			paramTextView = (TextView) view.findViewById(paramId);
			valueEditText = (EditText) view.findViewById(valueId);
			unitTextView = (TextView) view.findViewById(unitId);
			valueEditText.setFilters(filters);
			valueEditText.addTextChangedListener(new Watcher(valueEditText));
		}
	}

	class Watcher implements TextWatcher {
		private final EditText editText;

		Watcher(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void afterTextChanged(Editable s) {
			Integer value;
			try {
				value = Integer.valueOf(s.toString());
			} catch (NumberFormatException e) {
				value = null;
			}
			// The position is read from the tag at change time, so a recycled field reports the
			// cell it now shows. Empty text, as after deleting every digit, is reported as null.
			// Without a listener the change is dropped.
			if (listener != null) listener.changed(value, (Integer) editText.getTag());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}
}
