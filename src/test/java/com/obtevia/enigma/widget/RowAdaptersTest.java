/*
 * Each adapter takes a plain Activity, a layout and an array of CollectionData, and binds one row
 * in getView; setOnValueChanged installs a listener that receives (value, position). Typing is
 * simulated by replacing the whole Editable text, which fires the row's text watcher at once, so
 * the reported value can be read right after the edit. The tests check each adapter's display
 * scale, its input limits, and that a recycled row reports each edit once.
 */
package com.obtevia.enigma.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obtevia.enigma.R;
import com.obtevia.enigma.entity.CollectionData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The injection delay and engine-temperature fuel adjust rows, bound to edit_dwell. */
@RunWith(RobolectricTestRunner.class)
public class RowAdaptersTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final FrameLayout parent = new FrameLayout(activity);
	private final List<Integer> values = new ArrayList<>();

	private static CollectionData data(int param, int value) {
		CollectionData d = new CollectionData(param);
		d.value = value;
		return d;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Types text into the row's field and returns the listener's last value. */
	private Integer type(View row, String text) {
		EditText edit = row.findViewById(R.id.dwellPercentEditText);
		edit.getText().replace(0, edit.length(), text);
		return values.get(values.size() - 1);
	}

	@Test
	public void rowsShowScaledValuesAndReportTypedOnes() {
		InjectionDelayAdapter delay = new InjectionDelayAdapter(activity, R.layout.edit_dwell,
				new CollectionData[] {data(125, 250), data(130, 300)});
		// Position and value are packed as position * 10000 + value, so typing 4500 in row 1 gives
		// 14500.
		delay.setOnValueChanged((value, position) -> values.add(position * 10000 + value));
		View row = delay.getView(1, null, parent);
		// Parameter 130 is shown as 13.0, a tenth with one decimal, while the value 300 is shown
		// as is.
		assertEquals("13.0", text(row, R.id.dwellEngineSpeedTextView));
		assertEquals("300", text(row, R.id.dwellPercentEditText));
		assertEquals("\u00B5s", text(row, R.id.dwellPercentUnitTextView));
		assertEquals(10000 + 4500, (int) type(row, "4500"));

		values.clear();
		EngineTempFuelAdjustAdapter adjust = new EngineTempFuelAdjustAdapter(activity, R.layout.edit_dwell,
				new CollectionData[] {data(40, 125)});
		adjust.setOnValueChanged((value, position) -> values.add(value));
		row = adjust.getView(0, null, parent);
		assertEquals("40", text(row, R.id.dwellEngineSpeedTextView));
		assertEquals("12.5", text(row, R.id.dwellPercentEditText));
		assertEquals("%", text(row, R.id.dwellPercentUnitTextView));
		// Binding alone already reported the value 125, before anything was typed.
		assertEquals(List.of(125), values);
		// Input is read in tenths, so -45.5 becomes -455.
		assertEquals(-455, (int) type(row, "-45.5"));
	}

	@Test
	public void rangeFilterAndEmptyFields() {
		InjectionDelayAdapter delay = new InjectionDelayAdapter(activity, R.layout.edit_dwell, new CollectionData[] {data(0, 0)});
		delay.setOnValueChanged((value, position) -> values.add(value));
		View row = delay.getView(0, null, parent);
		assertEquals(5000, (int) type(row, "5000"));
		// 5001 is refused: the field keeps 5000 and nothing new is reported, so the last value is
		// still 5000.
		assertEquals(5000, (int) type(row, "5001"));
		assertEquals("5000", text(row, R.id.dwellPercentEditText));
		// Decimals are cut off.
		assertEquals(250, (int) type(row, "250.9"));
		assertNull(type(row, ""));
		assertEquals("", text(row, R.id.dwellPercentEditText));
		// A negative entry is refused too, and the field stays empty.
		type(row, "-1");
		assertEquals("", text(row, R.id.dwellPercentEditText));

		EngineTempFuelAdjustAdapter adjust = new EngineTempFuelAdjustAdapter(activity, R.layout.edit_dwell, new CollectionData[] {data(0, 0)});
		adjust.setOnValueChanged((value, position) -> values.add(value));
		row = adjust.getView(0, null, parent);
		assertEquals(1000, (int) type(row, "100.0"));
		// Entries above 100.0 or below -50.0 are refused and the previous value stays; a lone
		// minus reports null.
		assertEquals(1000, (int) type(row, "100.1"));
		assertEquals(-500, (int) type(row, "-50"));
		assertEquals(-500, (int) type(row, "-50.5"));
		assertNull(type(row, "-"));
	}

	/** Binds row 0, recycles its view for rows 1 and 0, then types once: the listener hears it once. */
	private void rebindAndType(PumpAdapter<CollectionData> adapter, int editId) {
		View row = adapter.getView(0, null, parent);
		adapter.getView(0, adapter.getView(1, row, parent), parent);
		// Values are cleared after binding because binding may report by itself; a second 12 would
		// mean a watcher left over from an earlier binding.
		values.clear();
		EditText edit = row.findViewById(editId);
		edit.getText().replace(0, edit.length(), "12");
		assertEquals(List.of(12), values);
	}

	@Test
	public void recycledRowsReportEachEditOnce() {
		// The four adapters share one array of two rows, both starting at 0.
		CollectionData[] datas = {data(40, 0), data(50, 0)};
		InjectionDelayAdapter delay = new InjectionDelayAdapter(activity, R.layout.edit_dwell, datas);
		delay.setOnValueChanged((value, position) -> values.add(value));
		rebindAndType(delay, R.id.dwellPercentEditText);
		EngineTempFuelAdjustAdapter adjust = new EngineTempFuelAdjustAdapter(activity, R.layout.edit_dwell, datas);
		// This listener and the spark one divide by 10, so the check for 12 in rebindAndType holds
		// for adapters that report a typed 12 as 120.
		adjust.setOnValueChanged((value, position) -> values.add(value / 10));
		rebindAndType(adjust, R.id.dwellPercentEditText);
		EngineTempSparkDelayAdapter spark = new EngineTempSparkDelayAdapter(activity, R.layout.edit_dwell, datas);
		spark.setOnValueChanged((value, position) -> values.add(value / 10));
		rebindAndType(spark, R.id.dwellPercentEditText);
		InjectionTimingAdapter timing = new InjectionTimingAdapter(activity, R.layout.edit_injection_timing, datas);
		timing.setOnValueChanged((value, position) -> values.add(value));
		rebindAndType(timing, R.id.injectionTimingEditText);
	}
}
