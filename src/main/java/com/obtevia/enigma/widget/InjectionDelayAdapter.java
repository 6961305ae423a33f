/*
 * Binds an array of CollectionData rows to list rows. Each row shows its param, stored in tenths,
 * as a one-decimal label and its value as an editable whole number of microseconds. getView reuses
 * or inflates a row, sets up a Watcher through ViewHolder, filters input against the
 * InjectionDelayModel limits and writes the texts. Edits reach the OnValueChanged listener as
 * whole numbers, together with the row position kept in the EditText tag.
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
import com.obtevia.enigma.R;
import com.obtevia.enigma.entity.CollectionData;
import com.obtevia.enigma.model.InjectionDelayModel;

import java.math.BigDecimal;

public class InjectionDelayAdapter extends PumpAdapter<CollectionData> {
	private static final String LOG_TAG = "InjectonDelayAdapter"; 
	private OnValueChanged onValueChanged;
    private OnFocusChangedListener onFocusChangedListener;

    public InjectionDelayAdapter(Context context, int layoutId, CollectionData[] datas) {
        super(context, layoutId, datas);
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A reused row gets back its ViewHolder from the tag set at the end of its previous bind.
		// Only an inflated row starts with an empty holder.
		if (convertView == null) {
            convertView = this.inflater.inflate(this.layoutId, parent, false);
            holder = new ViewHolder();
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		CollectionData data = getItem(position);

		// Set the values
		holder.xTextView = (TextView) convertView.findViewById(R.id.dwellEngineSpeedTextView);

		// Because the watcher is attached before setText below, every bind reports the displayed
		// value to the listener for this position.
		holder.setEditText((EditText) convertView.findViewById(R.id.dwellPercentEditText), position);
		InputFilter[] intFilters = getInputFilters();
		holder.yEditText.setFilters(intFilters);

		holder.unitTextView = (TextView) convertView.findViewById(R.id.dwellPercentUnitTextView);
		
		//set event listeners and watchers	
		setListeners(holder);
		
		//set values to views
		holder.xTextView.setText(String.format("%.1f", data.param / 10.0f)); //voltage
		// The value is not scaled, so the edited text and the stored number share the same units.
		holder.yEditText.setText(String.format("%d", data.value)); //time
		holder.unitTextView.setText(R.string.unit_us);
		
		//set to holder
		convertView.setTag(holder);
		
		//Use first view to calculate
		if (position == 0) {
			setLayoutSize(convertView);
		}        
		return convertView;		
	}
	
	class ViewHolder {
		TextView xTextView;
		EditText yEditText;
		TextView unitTextView;
		Watcher watcher;

		/**
		 * Stores the position as the EditText tag and replaces its watcher. The previous watcher
		 * is removed first, so a recycled EditText reports each change only once, under its
		 * current position.
		 */
		public void setEditText(EditText editText, int position) {
			yEditText = editText;
			yEditText.setTag(position);
			if (watcher != null) yEditText.removeTextChangedListener(watcher);
			watcher = new Watcher(editText);
			yEditText.addTextChangedListener(watcher);
		}
	}
	
	private InputFilter[] getInputFilters()
	{	
		InputFilter[] filters = new InputFilter[1];
		// Unlike the one-decimal tables, the limits are passed through unscaled because the value
		// is edited as a whole number.
		float maxFloat = InjectionDelayModel.getYMax();
		float minFloat = InjectionDelayModel.getYMin();
		filters[0] = new DecimalRangeInputFilter(BigDecimal.valueOf(maxFloat), BigDecimal.valueOf(minFloat));
		return filters;
	}
	
	private void setListeners(ViewHolder holder) {

	}

	class Watcher implements TextWatcher {
		public EditText editText;
		
		public Watcher(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void afterTextChanged(Editable s) {
			Integer position = (Integer)this.editText.getTag();
			Integer intValue = null;
			try {
				// An empty field or text like "-" throws NumberFormatException, which sends null
				// to the listener.
				Float floatValue = Float.valueOf(this.editText.getText().toString());
				// Multiplying by one keeps the units, and the cast truncates toward zero, so
				// typing 250.9 reports 250.
				intValue = (int) (floatValue * 1.0f); 
			} catch(NumberFormatException ex) {
				intValue = null;
			}
			if (onValueChanged != null) {
				onValueChanged.valueChanged(intValue, position);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}
	
	/**
	 * Set an injection delay value changed listener.
	 */
	public void setOnValueChanged(OnValueChanged listener) {
		this.onValueChanged = listener;
	}
	/**
	 * Receives the delay in microseconds, or null when the text does not parse, and the row
	 * position.
	 */
	public interface OnValueChanged {
		public void valueChanged(Integer value, int position);
	}
	
	public void setOnFocusChangedListener(OnFocusChangedListener listener) {
		this.onFocusChangedListener = listener;
	}
	public interface OnFocusChangedListener {
                public void editorFocusChanged(boolean hasFocus);
	}
}
