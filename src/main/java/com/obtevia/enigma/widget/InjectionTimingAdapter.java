/*
 * Binds an array of CollectionData rows to list rows. Each row pairs an engine speed in param with
 * an editable injection time in microseconds in value. For each row, getView also derives an
 * injection angle and a maximum injection duration from the speed, the time and the open and close
 * cam angles set through setCamAngle. The first six positions hide the editor and show only
 * dashes. Edits go through Watcher to the OnValueChanged listener as whole numbers with the row
 * position taken from the EditText tag. The cam angles are read only during getView, so rows bound
 * before setCamAngle keep the values they were given.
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
import com.obtevia.enigma.model.InjectionTimingModel;

import java.math.BigDecimal;

public class InjectionTimingAdapter extends PumpAdapter<CollectionData> {
	private static final String LOG_TAG = "InjectionTimingAdapter"; 
	private OnValueChanged onValueChanged;
        private OnFocusChangedListener onFocusChangedListener;
        /**
         * The cam angles are in tenths of a degree, as they are divided by ten in getView. Both
         * stay 0 until setCamAngle is called.
         */
        private int openCamAngle;
        private int closeCamAngle;

        public InjectionTimingAdapter(Context context, int layoutId, CollectionData[] datas) {
            super(context, layoutId, datas);
        }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Recycled rows return the ViewHolder saved by convertView.setTag on their last bind, so
		// that call must stay below.
		if (convertView == null) {
            convertView = this.inflater.inflate(this.layoutId, parent, false);
            holder = new ViewHolder();
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		CollectionData data = getItem(position);

		// Set the values
                holder.xTextView = (TextView) convertView.findViewById(R.id.injectionTimingEngineSpeedTextView);

                // The watcher is attached before setText below, so binding a row also reports its
                // displayed value to the listener.
                holder.setEditText((EditText) convertView.findViewById(R.id.injectionTimingEditText), position);
		InputFilter[] intFilters = getInputFilters();
		holder.yEditText.setFilters(intFilters);

                holder.unitTextView = (TextView) convertView.findViewById(R.id.injectionTimingUnitTextView);
                holder.angleTextView = (TextView) convertView.findViewById(R.id.injectionTimingOffAngleTextView);
                holder.angleUnitTextView = (TextView) convertView.findViewById(R.id.injectionTimingOffUnitTextView);
                holder.maxInjectionTextView = (TextView) convertView.findViewById(R.id.injectionTimingMaxInjectionTextView);
                holder.maxUnitTextView = (TextView) convertView.findViewById(R.id.injectionTimingMaxUnitTextView);

		//set event listeners and watchers	
		setListeners(holder);

                //calculate angle from injection time (us) and engine speed (rpm), per 720 degree cycle
                float rotationTime = 1000000.0f / ((float)data.param / 120.0f);
                // rotationTime is the length in microseconds of one 720-degree cycle, which takes
                // two revolutions. At 6000 rpm it is 1000000 / 50 = 20000. A time of 1000 us then
                // covers 1000 / 20000 × 720 = 36 degrees, and an open angle of 150 adds 15.0, for
                // 51.0. A zero rpm makes rotationTime infinite rather than throwing, because the
                // division is done in float.
                float angle = ((float) data.value / rotationTime) * 720.0f  + ((float) openCamAngle / 10.0f);
                // This scales the degrees left in the cycle, after the close angle, the injection
                // angle and 180 degrees, back to microseconds. Continuing the example with a close
                // angle of 200: 720 − (20 + 51 + 180) = 469, so 20000 × 469 / 720 is about
                // 13027.8, shown below as 13027 after truncation.
                float maxInjection = (rotationTime * (720 - (((float) closeCamAngle / 10.0f) + angle + 180.0f)) / 720.0f);
		
		//set values to views
                holder.xTextView.setText(String.format("%d", data.param)); //rpm
                holder.yEditText.setText(String.format("%d", data.value));
		holder.unitTextView.setText(R.string.unit_us);

                // For rows before position 6 the editor is hidden but keeps its space, and the
                // derived columns are blanked. The else branch must reset visibility and text,
                // because a recycled view may come from one of these rows.
                if (position < 6)
                {
                    holder.yEditText.setVisibility(View.INVISIBLE);
                    holder.angleTextView.setText("");
                    holder.angleUnitTextView.setText("-");
                    holder.maxInjectionTextView.setText("");
                    holder.maxUnitTextView.setText("-");
                }
                else
                {
                    holder.yEditText.setVisibility(View.VISIBLE);
                    holder.angleTextView.setText(String.format("%.1f", angle)); //injection timing angle
                    holder.angleUnitTextView.setText(R.string.unit_angle);
                    holder.maxInjectionTextView.setText(String.format("%d", (int)maxInjection)); //Max injection duration
                    holder.maxUnitTextView.setText(R.string.unit_us);
                }
		
		//set to holder
		convertView.setTag(holder);
		
		//Use first view to calculate
		if (position == 0) {
			setLayoutSize(convertView);
		}        
		return convertView;		
	}

        public class ViewHolder {
            TextView xTextView;
            EditText yEditText;
            TextView unitTextView;
            TextView angleTextView;
            TextView angleUnitTextView;
            TextView maxInjectionTextView;
            TextView maxUnitTextView;

            Watcher watcher;

            /**
             * Retags the EditText with the current position and exchanges its watcher. Removing
             * the earlier watcher stops a reused EditText from calling the listener once for every
             * past bind.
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
		// The limits are passed through without scaling, because the time is edited as a whole
		// number of microseconds.
		float maxFloat = InjectionTimingModel.getYMax();
		float minFloat = InjectionTimingModel.getYMin();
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
			// The tag is set in setEditText before the watcher is added, so it holds the current
			// row's position when this runs.
			int position = (Integer)this.editText.getTag();
			Integer intValue = null;
			try {
                                // Integer.valueOf rejects decimals as well as empty text, so an
                                // entry such as 12.5 sends null rather than a rounded value.
                                intValue = Integer.valueOf(this.editText.getText().toString());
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
	 * Set an injection timing value changed listener.
	 */
	public void setOnValueChanged(OnValueChanged listener) {
		this.onValueChanged = listener;
	}
	/**
	 * Receives the time in microseconds, or null when the text is not a whole number, and the row
	 * position.
	 */
	public interface OnValueChanged {
		public void valueChanged(Integer value, int position);
	}
	
	public void setOnFocusChangedListener(OnFocusChangedListener listener) {
		this.onFocusChangedListener = listener;
	}
	public interface OnFocusChangedListener {
                public void valueFocusChanged(boolean hasFocus);
	}
        /**
         * Both angles are in tenths of a degree. They apply only to rows bound after this call,
         * because getView reads them during each bind.
         */
        public void setCamAngle(int open, int close)
        {
            this.openCamAngle = open;
            this.closeCamAngle = close;
        }
}
