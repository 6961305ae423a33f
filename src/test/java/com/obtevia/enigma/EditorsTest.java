/*
 * Drives the map editor activities as a user would, each opened through the launcher
 * MeterActivity's menu item: typing into grid cells and cam-angle fields, clicking on/off boxes,
 * picking spinner items, then checking derived texts and chart points. Saved values are checked by
 * loading them through the data managers after pause or destroy, and by reopening the screen.
 * Every edit is followed by idling the main looper so the screen's listeners have updated texts
 * and charts before an assertion. The static helpers are package-visible and take the activity or
 * view to act on.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtevia.android.model.ChartModel;
import com.obtevia.enigma.io.AccelEnrichmentData;
import com.obtevia.enigma.io.AccelEnrichmentDataManager;
import com.obtevia.enigma.io.InjectionTimingDataManager;
import com.obtevia.enigma.model.InjectionTimingModel;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The map editors as a user drives them: grids, cam angles, boxes, spinner, charts. */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {

	/**
	 * Runs every task queued on the main looper.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the screen behind the launcher's menu item, laid out. */
	static <T extends Activity> ActivityController<T> open(Class<T> type, int menuId) {
		// A fresh launcher each time; the intent it gives for menuId is what opens the editor, so
		// the editor gets what the menu passes.
		MeterActivity main = Robolectric.buildActivity(MeterActivity.class).setup().get();
		ActivityController<T> c = Robolectric.buildActivity(type, StartTest.select(main, StartTest.menuOf(main), menuId)).setup();
		// Focus and the idle below lay the grids out, so cell can find their children by position.
		c.get().onWindowFocusChanged(true);
		idle();
		return c;
	}

	static EditText cell(Activity a, int gridId, int position, int editId) {
		// getChildAt finds only laid-out children, so position counts from the first row shown.
		return (EditText) ((GridView) a.findViewById(gridId)).getChildAt(position).findViewById(editId);
	}

	static void type(EditText editText, String text) {
		// setText fires the field's text watchers; idling then runs anything they post.
		editText.setText(text);
		idle();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static ChartModel chart(Activity a, int id) throws Exception {
		// getDeclaredField looks only in the view's own class, not its superclasses.
		Field model = a.findViewById(id).getClass().getDeclaredField("model");
		model.setAccessible(true);
		return (ChartModel) model.get(a.findViewById(id));
	}

	private static View timingRow(Activity a, int position) {
		return ((GridView) a.findViewById(R.id.injectionTimingGridView)).getChildAt(position);
	}

	@Test
	public void injectionTimingEditsAreKept() throws Exception {
		ActivityController<InjectionTimingActivity> c = open(InjectionTimingActivity.class, R.id.action_injection_timing_map);
		InjectionTimingActivity a = c.get();
		type(cell(a, R.id.injectionTimingGridView, 10, R.id.injectionTimingEditText), "1000");
		// 5000 rpm: 24000 us a cycle; 1000 us is 30 degrees after the open cam's 20.0.
		assertEquals("50.0", text(timingRow(a, 10), R.id.injectionTimingOffAngleTextView));
		assertEquals("14666", text(timingRow(a, 10), R.id.injectionTimingMaxInjectionTextView));
		// A 10-degree later open cam moves row 10's off angle from 50.0 to 60.0.
		type((EditText) a.findViewById(R.id.openCamEditText), "30");
		assertEquals("60.0", text(timingRow(a, 10), R.id.injectionTimingOffAngleTextView));
		// Destroying the screen must leave the edits saved for the load below.
		c.pause().stop().destroy();

		InjectionTimingModel saved = new InjectionTimingModel(a, null);
		new InjectionTimingDataManager(a, (BaseApplication) a.getApplication()).load(saved);
		assertEquals(1000, saved.getValue(10));
		// 30 degrees is kept as 300, in tenths.
		assertEquals(300, saved.getOpenCam());
		a = open(InjectionTimingActivity.class, R.id.action_injection_timing_map).get();
		assertEquals("1000", cell(a, R.id.injectionTimingGridView, 10, R.id.injectionTimingEditText).getText().toString());
		assertEquals("30.0", ((EditText) a.findViewById(R.id.openCamEditText)).getText().toString());
		assertEquals("60.0", text(timingRow(a, 10), R.id.injectionTimingOffAngleTextView));
	}

	@Test
	public void camAnglesAreEditedUnderACommaLocale() throws Exception {
		Locale locale = Locale.getDefault();
		// Under a German locale decimals use a comma, yet the field must still show and read
		// "20.0".
		Locale.setDefault(Locale.GERMANY);
		try {
			ActivityController<InjectionTimingActivity> c = open(InjectionTimingActivity.class, R.id.action_injection_timing_map);
			EditText open = c.get().findViewById(R.id.openCamEditText);
			assertEquals("20.0", open.getText().toString());
			// Replacing the first character turns "20.0" into "30.0", saved as 300 on pause.
			open.getText().replace(0, 1, "3");
			c.pause();
			InjectionTimingModel saved = new InjectionTimingModel(c.get(), null);
			new InjectionTimingDataManager(c.get(), (BaseApplication) c.get().getApplication()).load(saved);
			assertEquals(300, saved.getOpenCam());
		} finally {
			// The default locale is restored even when an assertion fails, so later tests run
			// under the old one.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void camAnglesAreClampedAndEveryRowFollows() {
		InjectionTimingActivity a = open(InjectionTimingActivity.class, R.id.action_injection_timing_map).get();
		// Rows below 6 (under 3000 rpm) have no editor and no derived figures.
		for (int i = 0; i < 6; i++) {
			// Each of rows 0 to 5 hides its editor and leaves its off angle empty.
			assertEquals(View.INVISIBLE, cell(a, R.id.injectionTimingGridView, i, R.id.injectionTimingEditText).getVisibility());
			assertEquals("", text(timingRow(a, i), R.id.injectionTimingOffAngleTextView));
		}
		assertEquals(View.VISIBLE, cell(a, R.id.injectionTimingGridView, 6, R.id.injectionTimingEditText).getVisibility());
		// Defaults 500 us, cams 20.0 and 50.0: 3000 rpm gives 9.0 + 20.0 and 40000 * (720 - 259) / 720.
		assertEquals("29.0", text(timingRow(a, 6), R.id.injectionTimingOffAngleTextView));
		assertEquals("25611", text(timingRow(a, 6), R.id.injectionTimingMaxInjectionTextView));

		EditText open = a.findViewById(R.id.openCamEditText);
		EditText close = a.findViewById(R.id.closeCamEditText);
		// Both are out of range: 70 and 95 are clamped to 60.0 and 90.0.
		type(open, "70");
		type(close, "95");
		// Stored as 60.0 and 90.0, the range ends; every row uses them.
		assertEquals("69.0", text(timingRow(a, 6), R.id.injectionTimingOffAngleTextView));
		assertEquals("21166", text(timingRow(a, 6), R.id.injectionTimingMaxInjectionTextView));
		assertEquals("90.0", text(timingRow(a, 20), R.id.injectionTimingOffAngleTextView));
		// Negative entries are clamped to 0.0, so row 6's off angle is just its own 9.0.
		type(open, "-5");
		type(close, "-1");
		assertEquals("9.0", text(timingRow(a, 6), R.id.injectionTimingOffAngleTextView));
		assertEquals("29500", text(timingRow(a, 6), R.id.injectionTimingMaxInjectionTextView));
	}

	@Test
	public void accelEnrichmentEditsAreKept() throws Exception {
		ActivityController<AccelEnrichmentSettingActivity> c = open(AccelEnrichmentSettingActivity.class, R.id.action_accelenrichment_map);
		AccelEnrichmentSettingActivity a = c.get();
		// Three grids, each with its own editor id; the pump percent grid's id is spelled as it
		// stands.
		type(cell(a, R.id.pumpQuantityGridView, 3, R.id.pumpValueEditText), "700");
		type(cell(a, R.id.pumpPercnetGridView, 4, R.id.pumpPercentEditText), "40");
		type(cell(a, R.id.accelEnrichmentGridView, 5, R.id.pumpValueEditText), "60");
		assertEquals(700, chart(a, R.id.pumpQuantityChartView).getY(3));
		assertEquals(40, chart(a, R.id.pumpPercentChartView).getY(4));
		assertEquals(60, chart(a, R.id.accelEnrichmentChartView).getY(5));
		((CheckBox) a.findViewById(R.id.pumpOnCheckBox)).performClick();
		((CheckBox) a.findViewById(R.id.enrichOnCheckBox)).performClick();
		((Spinner) a.findViewById(R.id.pumpTimeSpinner)).setSelection(7);
		idle();
		c.pause();

		AccelEnrichmentData saved = new AccelEnrichmentData();
		new AccelEnrichmentDataManager(a, (BaseApplication) a.getApplication()).load(saved);
		assertEquals(700, saved.getQuantity(3));
		assertEquals(40, saved.getPercent(4));
		assertEquals(60, saved.getEnrichment(5));
		assertTrue(saved.isSwitchOn());
		assertTrue(saved.isEnrichOn());
		// Spinner position 7 is saved as 800 and shown as 0.8.
		assertEquals(800, saved.getTime());
		// Resuming reloads the screen, which is laid out again before its fields are read.
		c.resume();
		a.onWindowFocusChanged(true);
		idle();
		assertEquals("700", cell(a, R.id.pumpQuantityGridView, 3, R.id.pumpValueEditText).getText().toString());
		assertTrue(((CheckBox) a.findViewById(R.id.pumpOnCheckBox)).isChecked());
		// Clicking enrich on earlier left its off box unchecked.
		assertFalse(((CheckBox) a.findViewById(R.id.enrichOffCheckBox)).isChecked());
		assertEquals(0.8f, (Float) ((Spinner) a.findViewById(R.id.pumpTimeSpinner)).getSelectedItem(), 0f);
	}

	@Test
	public void onAndOffBoxesStayOpposite() throws Exception {
		ActivityController<AccelEnrichmentSettingActivity> c = open(AccelEnrichmentSettingActivity.class, R.id.action_accelenrichment_map);
		AccelEnrichmentSettingActivity a = c.get();
		// The screen's model is read by reflection so each box click can be checked against the
		// data.
		Field field = AccelEnrichmentSettingActivity.class.getDeclaredField("model");
		field.setAccessible(true);
		AccelEnrichmentData model = (AccelEnrichmentData) field.get(a);
		int[][] pairs = {{R.id.pumpOnCheckBox, R.id.pumpOffCheckBox}, {R.id.enrichOnCheckBox, R.id.enrichOffCheckBox}};
		for (int[] pair : pairs) {
			CheckBox on = a.findViewById(pair[0]);
			CheckBox off = a.findViewById(pair[1]);
			boolean pump = pair[0] == R.id.pumpOnCheckBox;
			// Each pair starts off. Every click, on either box, flips both boxes and the model's
			// flag, so clicking the checked off box turns the pair back on.
			assertTrue(!on.isChecked() && off.isChecked());
			on.performClick();
			assertTrue(on.isChecked() && !off.isChecked());
			assertTrue(pump ? model.isSwitchOn() : model.isEnrichOn());
			on.performClick();
			assertTrue(!on.isChecked() && off.isChecked());
			assertFalse(pump ? model.isSwitchOn() : model.isEnrichOn());
			off.performClick();
			assertTrue(on.isChecked() && !off.isChecked());
			assertTrue(pump ? model.isSwitchOn() : model.isEnrichOn());
		}
	}

	@Test
	public void dwellThreeWays() throws Exception {
		// The three menu items open the same DwellActivity in three modes; the arrays are indexed
		// together.
		int[] items = {R.id.action_accoff_map, R.id.action_dwell_setting_map, R.id.action_dwell_adjust_map};
		int[] titles = {R.string.title_accoff, R.string.title_dwellSetting, R.string.title_dwellAdjust};
		int[] notices = {R.string.message_notice_edit_accoff, R.string.message_notice_edit_setting, R.string.message_notice_edit_adjust};
		int[] names = {R.string.name_accoff, R.string.name_dwell_setting, R.string.name_dwell_adjust};
		String[] charts = {"AccOffModel", "DwellSettingModel", "DwellAdjustModel"};
		for (int i = 0; i < 3; i++) {
			ActivityController<DwellActivity> c = open(DwellActivity.class, items[i]);
			DwellActivity a = c.get();
			assertEquals(a.getString(titles[i]), a.getSupportActionBar().getTitle());
			assertEquals(a.getString(notices[i]), text(a.getWindow().getDecorView(), R.id.editDwellNoticeView));
			assertEquals(a.getString(names[i]), text(a.getWindow().getDecorView(), R.id.dwellQuantityTitle));
			assertEquals(charts[i], chart(a, R.id.dwellChartView).getClass().getSimpleName());
			// Only the dwell setting mode (i == 1) shows the temperature grid, chart and title;
			// the others hide them.
			int temp = i == 1 ? View.VISIBLE : View.GONE;
			assertEquals(temp, a.findViewById(R.id.tempGridView).getVisibility());
			assertEquals(temp, a.findViewById(R.id.tempChartView).getVisibility());
			assertEquals(temp, a.findViewById(R.id.tempTitle).getVisibility());
			type(cell(a, R.id.dwellGridView, 3, R.id.dwellPercentEditText), "42");
			assertEquals(42, chart(a, R.id.dwellChartView).getY(3));
			if (i == 1) {
				// "12.5" is kept in the chart as 125, in tenths.
				type(cell(a, R.id.tempGridView, 2, R.id.dwellPercentEditText), "12.5");
				assertEquals(125, chart(a, R.id.tempChartView).getY(2));
			}
			c.pause().stop().destroy();

			// Reopened through the menu, the screen must show what was saved before destroy.
			a = open(DwellActivity.class, items[i]).get();
			assertEquals("42", cell(a, R.id.dwellGridView, 3, R.id.dwellPercentEditText).getText().toString());
			assertEquals(42, chart(a, R.id.dwellChartView).getY(3));
			if (i == 1) assertEquals("12.5", cell(a, R.id.tempGridView, 2, R.id.dwellPercentEditText).getText().toString());
		}
	}
}
