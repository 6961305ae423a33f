/*
 * Binds an array of CollectionData rows to list rows. Each row shows its integer param as a label
 * and its value, stored in tenths, as an editable angle with one decimal. getView reuses or
 * inflates a row, connects a Watcher through ViewHolder, limits input with a range filter from the
 * EngineTempSparkDelayModel bounds and writes the texts. Each edit goes back to the OnValueChanged
 * listener through tempChanged, given as tenths together with the row position read from the
 * EditText tag.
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
import com.obtevia.enigma.model.EngineTempSparkDelayModel;

import java.math.BigDecimal;
import java.util.Locale;

public class EngineTempSparkDelayAdapter extends PumpAdapter<CollectionData> {
	private static final String LOG_TAG = "EngineTempSparkDelayAdapter"; 
	private OnValueChanged onValueChanged;
    private OnFocusChangedListener onFocusChangedListener;


    public EngineTempSparkDelayAdapter(Context context, int layoutId, CollectionData[] datas) {
        super(context, layoutId, datas);
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Recycled rows bring back the ViewHolder saved by convertView.setTag during their earlier
		// bind. Only a freshly inflated row gets a new holder.
		if (convertView == null) {
            convertView = this.inflater.inflate(this.layoutId, parent, false);
            holder = new ViewHolder();
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		CollectionData data = getItem(position);

		// Set the values
		holder.xTextView = (TextView) convertView.findViewById(R.id.dwellEngineSpeedTextView);

		// The watcher is wired before the text is written below, so each bind also calls
		// tempChanged with the value that was just displayed.
		holder.setEditText((EditText) convertView.findViewById(R.id.dwellPercentEditText), position);
		InputFilter[] intFilters = getInputFilters();
		holder.yEditText.setFilters(intFilters);

		holder.unitTextView = (TextView) convertView.findViewById(R.id.dwellPercentUnitTextView);
		
		//set event listeners and watchers	
		setListeners(holder);
		
		//set values to views
		holder.xTextView.setText(String.format("%d", data.param)); //temperature
		// The US locale puts a dot in the text, so Float.valueOf can read it back. A stored value
		// of -35 displays as -3.5.
		holder.yEditText.setText(String.format(Locale.US, "%.1f", data.value / 10.0f)); //degree
		holder.unitTextView.setText(R.string.unit_angle);	
		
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
		 * The EditText is retagged with the position now shown, and its old watcher is dropped
		 * before a new one is added. Without the removal, a reused EditText would notify the
		 * listener once for each earlier bind.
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
		// The bounds are scaled by ten the same way as the displayed value, so the filter works in
		// the units the user types.
		float maxFloat = EngineTempSparkDelayModel.getYMax() / 10.0f;
		float minFloat = EngineTempSparkDelayModel.getYMin() / 10.0f;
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
				// Text that is not a number, for example an empty field, throws here and ends up
				// as a null value for the listener.
				Float floatValue = Float.valueOf(this.editText.getText().toString());
				// The cast drops any fraction past tenths toward zero, so 4.25 is sent as 42 and
				// -4.25 as -42.
				intValue = (int) (floatValue * 10); // 0.1
			} catch(NumberFormatException ex) {
				intValue = null;
			}
			if (onValueChanged != null) {
				onValueChanged.tempChanged(intValue, position);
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
	 * Set a spark delay value changed listener.
	 */
	public void setOnValueChanged(OnValueChanged listener) {
		this.onValueChanged = listener;
	}
	/**
	 * Receives the delay in tenths, or null for unparseable text, and the position of the edited
	 * row.
	 */
	public interface OnValueChanged {
		public void tempChanged(Integer value, int position);
	}
	
	public void setOnFocusChangedListener(OnFocusChangedListener listener) {
		this.onFocusChangedListener = listener;
	}
	public interface OnFocusChangedListener {
                public void tempEditorFucusChanged(boolean hasFocus);
	}
}
