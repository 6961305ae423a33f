/*
 * Binds an array of CollectionData rows to list rows. Each row shows its integer param as a label
 * and its value, stored in tenths, as an editable percentage with one decimal. getView either
 * inflates a new row or reuses one, connects a Watcher to the EditText through ViewHolder, applies
 * a range filter built from the EngineTempFuelAdjustModel limits and then writes the texts. Edits
 * go back from Watcher.afterTextChanged to the OnValueChanged listener as tenths, together with
 * the row position stored in the EditText tag.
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
import com.obtevia.enigma.model.EngineTempFuelAdjustModel;

import java.math.BigDecimal;
import java.util.Locale;

public class EngineTempFuelAdjustAdapter extends PumpAdapter<CollectionData> {
	private static final String LOG_TAG = "EngineTempFuelAdjustAdapter"; 
	private OnValueChanged onValueChanged;
    private OnFocusChangedListener onFocusChangedListener;


    public EngineTempFuelAdjustAdapter(Context context, int layoutId, CollectionData[] datas) {
        super(context, layoutId, datas);
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row gets a fresh ViewHolder, while a recycled row takes back the holder stored in
		// its tag at the end of its last bind. The convertView.setTag call below is therefore what
		// makes reuse work.
		if (convertView == null) {
            convertView = this.inflater.inflate(this.layoutId, parent, false);
            holder = new ViewHolder();
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		CollectionData data = getItem(position);

		// Set the values
		holder.xTextView = (TextView) convertView.findViewById(R.id.dwellEngineSpeedTextView);

		// The watcher is attached before setText below, so writing the bound value also fires
		// afterTextChanged and reports that value to the listener for this position.
		holder.setEditText((EditText) convertView.findViewById(R.id.dwellPercentEditText), position);
		InputFilter[] intFilters = getInputFilters();
		holder.yEditText.setFilters(intFilters);

		holder.unitTextView = (TextView) convertView.findViewById(R.id.dwellPercentUnitTextView);
		
		//set event listeners and watchers	
		setListeners(holder);
		
		//set values to views
		holder.xTextView.setText(String.format("%d", data.param));
		// Locale.US keeps a dot as the decimal separator, which Float.valueOf in Watcher needs to
		// parse the text back. For example, a value of 125 shows as 12.5.
		holder.yEditText.setText(String.format(Locale.US, "%.1f", data.value / 10.0f));
		holder.unitTextView.setText(R.string.unit_percent);	
		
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
		 * The EditText is tagged with the current position, and its watcher is replaced. Removing
		 * the old watcher stops a recycled EditText from firing one watcher for every past bind,
		 * and the tag lets the watcher report the row the view shows now.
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
		// The limits are divided by ten to match the displayed value, so a model maximum of 1000
		// becomes 100.0.
		float maxFloat = EngineTempFuelAdjustModel.getYMax() / 10.0f;
		float minFloat = EngineTempFuelAdjustModel.getYMin() / 10.0f;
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
				// Empty or partial input such as "" or "." throws NumberFormatException, and null
				// is reported in place of a number.
				Float floatValue = Float.valueOf(this.editText.getText().toString());
				// The value is turned back into tenths, and the cast truncates toward zero, so
				// 12.57 becomes 125.
				intValue = (int) (floatValue * 10);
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
	 * Set a value changed listener.
	 */
	public void setOnValueChanged(OnValueChanged listener) {
		this.onValueChanged = listener;
	}
	/**
	 * Receives the edited value in tenths, or null when the text is not a number, along with the
	 * row position.
	 */
	public interface OnValueChanged {
		public void valueChanged(Integer value, int position);
	}
	
	public void setOnFocusChangedListener(OnFocusChangedListener listener) {
		this.onFocusChangedListener = listener;
	}
	public interface OnFocusChangedListener {
		public void editorFucusChanged(boolean hasFocus);
	}	
}
