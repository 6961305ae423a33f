/*
 * Drives the injection timing and accel enrichment screens under Robolectric through their data
 * menu. Each test opens a screen, picks a menu item and answers the dialog it shows. It then
 * checks the cells, the action bar title and the sets stored by that screen's DataManager. The
 * helpers select items and press buttons, then run the shared idle helper so the screen has
 * reacted before any assertion. Stored sets are read back into fresh models through new managers.
 */
package com.obtevia.enigma;

import static com.obtevia.enigma.EditorsTest.cell;
import static com.obtevia.enigma.EditorsTest.idle;
import static com.obtevia.enigma.EditorsTest.open;
import static com.obtevia.enigma.EditorsTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.obtevia.enigma.io.AccelEnrichmentData;
import com.obtevia.enigma.io.AccelEnrichmentDataManager;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InjectionTimingDataManager;
import com.obtevia.enigma.model.InjectionTimingModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The editors' data menu: detail, save data, data list and init data (with and without templates). */
@RunWith(RobolectricTestRunner.class)
public class DataActionsTest {

	private static EditText timingCell(Activity a) {
		// Index 10 is the same index that setValue and getValue use below; with speeds from 0 in
		// steps of 500, it is the 5000 rpm point.
		return cell(a, R.id.injectionTimingGridView, 10, R.id.injectionTimingEditText);
	}

	private static EditText quantityCell(Activity a) {
		// Index 3 matches getQuantity(3): the template's quantities 10, 12, 14, 16 put 16 here.
		return cell(a, R.id.pumpQuantityGridView, 3, R.id.pumpValueEditText);
	}

	/** Selects the screen's menu item and returns the dialog it shows. */
	private static AlertDialog menu(Activity a, int id) {
		a.onOptionsItemSelected(StartTest.menuOf(a).findItem(id));
		idle();
		// The menu item's dialog is the latest one shown, so this must be called right after the
		// item is selected.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The title and comment the detail dialog shows. */
	private static String detail(Activity a) {
		AlertDialog d = menu(a, R.id.action_detail);
		String shown = ((EditText) d.findViewById(R.id.detail_title_edit)).getText() + "/"
				+ ((EditText) d.findViewById(R.id.detail_comment_edit)).getText();
		// The dialog is dismissed so that the next lookup of the latest dialog finds a new one. An
		// empty comment gives "title/".
		d.dismiss();
		return shown;
	}

	private static DataManager timingManager(Activity a) {
		// A new manager over the same application reads what the screen stored, not the screen's
		// own copy.
		return new InjectionTimingDataManager(a, (BaseApplication) a.getApplication());
	}

	@Test
	public void detailChangesTitleAndComment() throws Exception {
		ActivityController<InjectionTimingActivity> c = open(InjectionTimingActivity.class, R.id.action_injection_timing_map);
		InjectionTimingActivity a = c.get();
		AlertDialog d = menu(a, R.id.action_detail);
		((EditText) d.findViewById(R.id.detail_title_edit)).setText("Track");
		((EditText) d.findViewById(R.id.detail_comment_edit)).setText("Dry day");
		ok(d);
		assertEquals("Track/Dry day", detail(a));
		// Pausing is what stores the set; the load below depends on it.
		c.pause();
		// The constructor does not use the application, so null is enough for a model that is only
		// loaded into.
		InjectionTimingModel saved = new InjectionTimingModel(a, null);
		timingManager(a).load(saved);
		assertEquals("Track", saved.getTitle());
		assertEquals("Dry day", saved.getComment());
	}

	@Test
	public void saveDataStoresUnderName() throws Exception {
		AccelEnrichmentSettingActivity a = open(AccelEnrichmentSettingActivity.class, R.id.action_accelenrichment_map).get();
		type(quantityCell(a), "700");
		AlertDialog d = menu(a, R.id.action_save_data);
		((EditText) d.findViewById(R.id.save_data_name_edit)).setText("Mine");
		ok(d);
		assertEquals("Mine", a.getSupportActionBar().getTitle());
		DataManager manager = new AccelEnrichmentDataManager(a, (BaseApplication) a.getApplication());
		assertEquals("Mine", manager.getCurrentDataFile().getName());
		// The saved name is listed before "default", and the earlier set is kept.
		assertArrayEquals(new String[] {"Mine", "default"}, manager.dataList());
		AccelEnrichmentData saved = new AccelEnrichmentData();
		manager.load(saved);
		assertEquals(700, saved.getQuantity(3));
	}

	@Test
	public void dataListOpensSavedSet() throws Exception {
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		InjectionTimingModel other = new InjectionTimingModel(app, app);
		other.setValue(1000, 10);
		DataManager manager = new InjectionTimingDataManager(app, app);
		manager.setCurrentDataName("other");
		manager.save(other);
		// The stored set is named "other", and the current name is switched back so the screen
		// opens on "default".
		manager.setCurrentDataName("default");
		ActivityController<InjectionTimingActivity> c = open(InjectionTimingActivity.class, R.id.action_injection_timing_map);
		InjectionTimingActivity a = c.get();

		AlertDialog d = menu(a, R.id.action_datalist);
		assertEquals(2, d.getListView().getAdapter().getCount());
		// Picking the second entry opens "other".
		assertEquals("other", d.getListView().getAdapter().getItem(1));
		shadowOf(d).clickOnItem(1);
		idle();
		a = c.get();
		// The window is given focus and the helper idles before the cells are read, as the
		// assertions below need.
		a.onWindowFocusChanged(true);
		idle();
		assertEquals("other", a.getSupportActionBar().getTitle());
		// The value stored at index 10 in "other" now shows in the timing cell.
		assertEquals("1000", timingCell(a).getText().toString());
	}

	@Test
	public void initDataResetsToDefault() {
		ActivityController<InjectionTimingActivity> c = open(InjectionTimingActivity.class, R.id.action_injection_timing_map);
		InjectionTimingActivity a = c.get();
		type(timingCell(a), "1000");
		type((EditText) a.findViewById(R.id.openCamEditText), "30");
		// Leaving and coming back keeps the edits; init still goes back to the defaults.
		c.pause().resume();
		AlertDialog d = menu(a, R.id.action_init_data);
		assertEquals(a.getString(R.string.message_confirm_init_data), shadowOf(d).getMessage().toString());
		ok(d);
		assertEquals("500", timingCell(a).getText().toString());
		// The open cam default is 200 tenths of a degree, shown as "20.0", so the typed 30 is
		// gone.
		assertEquals("20.0", ((EditText) a.findViewById(R.id.openCamEditText)).getText().toString());
		// Init also resets the detail: the new map title with an empty comment.
		assertEquals(a.getString(R.string.new_map_title) + "/", detail(a));
	}

	@Test
	public void initDataOffersTemplates() {
		AccelEnrichmentSettingActivity a = open(AccelEnrichmentSettingActivity.class, R.id.action_accelenrichment_map).get();
		// Once templates are extracted, the init item is relabeled and opens a template picker
		// instead of the confirm dialog.
		ZipUtil.extract(a, "TY05");
		assertEquals(a.getString(R.string.action_template_data_accelenrichment),
				StartTest.menuOf(a).findItem(R.id.action_init_data).getTitle().toString());
		menu(a, R.id.action_init_data);
		AlertDialog d = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("templateSelect")).getDialog();
		// Only one template is offered here.
		assertEquals(1, d.getListView().getAdapter().getCount());
		shadowOf(d).clickOnItem(0);
		idle();
		// The template: quantities 10, 12, 14, 16, ..., pump on for 0.3 s, enrichment on.
		assertEquals("16", quantityCell(a).getText().toString());
		assertTrue(((CheckBox) a.findViewById(R.id.pumpOnCheckBox)).isChecked());
		assertTrue(((CheckBox) a.findViewById(R.id.enrichOnCheckBox)).isChecked());
		assertEquals(0.3f, (Float) ((Spinner) a.findViewById(R.id.pumpTimeSpinner)).getSelectedItem(), 0f);
		// The template's comment is shown in the detail, under the new pump title.
		assertEquals(a.getString(R.string.new_pump_title) + "/Original from accelenrichment01", detail(a));
	}

	@Test
	public void initRules() throws Exception {
		ActivityController<InjectionTimingActivity> c = open(InjectionTimingActivity.class, R.id.action_injection_timing_map);
		InjectionTimingActivity a = c.get();
		// Cancel keeps the edits.
		type(timingCell(a), "1000");
		AlertDialog d = menu(a, R.id.action_init_data);
		// Cancel is the negative button.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("1000", timingCell(a).getText().toString());
		// Init leaves a saved set as it is and goes back to the unnamed default data.
		d = menu(a, R.id.action_save_data);
		((EditText) d.findViewById(R.id.save_data_name_edit)).setText("mine");
		ok(d);
		ok(menu(a, R.id.action_init_data));
		// Init drops the saved name, so the action bar shows the plain screen title again.
		assertEquals(a.getString(R.string.title_injection_timing), a.getSupportActionBar().getTitle());
		assertEquals("500", timingCell(a).getText().toString());
		DataManager manager = timingManager(a);
		assertEquals("default", manager.getCurrentDataFile().getName());
		manager.setCurrentDataName("mine");
		InjectionTimingModel mine = new InjectionTimingModel(a, null);
		manager.load(mine);
		// The "mine" set still holds the typed 1000 after init.
		assertEquals(1000, mine.getValue(10));
		// The current name goes back to "default" so the next screen opens on it.
		manager.setCurrentDataName("default");

		// The accel enrichment screen resets in the same way, with its own message and title.
		ActivityController<AccelEnrichmentSettingActivity> ac = open(AccelEnrichmentSettingActivity.class, R.id.action_accelenrichment_map);
		AccelEnrichmentSettingActivity accel = ac.get();
		type(quantityCell(accel), "700");
		((CheckBox) accel.findViewById(R.id.pumpOnCheckBox)).performClick();
		// A pause and resume lets the edits and the pump-on click survive before init is tried.
		ac.pause().resume();
		d = menu(accel, R.id.action_init_data);
		assertEquals(accel.getString(R.string.message_confirm_init_pump_data), shadowOf(d).getMessage().toString());
		ok(d);
		accel.onWindowFocusChanged(true);
		idle();
		assertEquals("0", quantityCell(accel).getText().toString());
		// After init, pump off is checked again even though pump on had been clicked.
		assertTrue(((CheckBox) accel.findViewById(R.id.pumpOffCheckBox)).isChecked());
		assertEquals(accel.getString(R.string.new_pump_title) + "/", detail(accel));
	}
}
