/*
 * Drives the main screen through its options menu: menuOf fills a Menu from the activity's own
 * menu code, and select fires one item and returns the Intent it started; ListSelectTest reuses
 * both to reach the model list. The test checks and prints the title and the two-level menu, then
 * draws the window into a PNG. Last, it opens each screen from the Intent its menu item produced
 * and checks that screen against a map from action id to the view ids it must contain.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.PopupMenu;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the launcher, prints its title and menus, saves its picture, and opens every screen its menus lead to. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	/**
	 * The PopupMenu only supplies an empty Menu; the activity's onCreateOptionsMenu fills it, so
	 * the items match what the screen offers.
	 */
	static Menu menuOf(Activity activity) {
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/**
	 * The item must exist in a menu built by menuOf; getNextStartedActivity returns the earliest
	 * Intent still recorded on the shadow, or null if the item started nothing.
	 */
	static Intent select(Activity activity, Menu menu, int id) {
		activity.onOptionsItemSelected(menu.findItem(id));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void launcherAndEveryScreen() throws Exception {
		MeterActivity main = Robolectric.buildActivity(MeterActivity.class).setup().get();
		System.out.println("Title: " + main.getTitle());
		assertEquals(main.getString(R.string.app_name), main.getTitle().toString());
		Menu menu = menuOf(main);
		// Every top-level item must carry a submenu; getSubMenu gives null for a plain item, and
		// the inner loop would then throw.
		for (int i = 0; i < menu.size(); i++) {
			SubMenu sub = menu.getItem(i).getSubMenu();
			System.out.println(menu.getItem(i).getTitle());
			for (int j = 0; j < sub.size(); j++) System.out.println("  " + sub.getItem(j).getTitle());
		}
		View root = main.getWindow().getDecorView();
		// Width and height come from the laid-out decor view, so setup() must have run;
		// createBitmap rejects a zero size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		Map<Integer, int[]> screens = new HashMap<>();
		screens.put(R.id.action_injection_timing_map, new int[] {R.id.injectionTimingScrollView, R.id.injectionTimingGridView,
				R.id.openCamEditText, R.id.openCamTailText, R.id.closeCamEditText, R.id.closeCamTailText});
		screens.put(R.id.action_accelenrichment_map, new int[] {R.id.pumpSettingScrollView, R.id.pumpQuantityGridView,
				R.id.pumpPercnetGridView, R.id.accelEnrichmentGridView, R.id.pumpQuantityChartView, R.id.pumpPercentChartView,
				R.id.accelEnrichmentChartView, R.id.pumpOnCheckBox, R.id.pumpOffCheckBox, R.id.enrichOnCheckBox,
				R.id.enrichOffCheckBox, R.id.pumpTimeSpinner});
		int[] dwell = {R.id.dwellScrollView, R.id.dwellChartView, R.id.dwellGridView, R.id.dwellQuantityTitle,
				R.id.editDwellNoticeView, R.id.tempChartView, R.id.tempGridView, R.id.tempTitle};
		screens.put(R.id.action_accoff_map, dwell);
		screens.put(R.id.action_dwell_setting_map, dwell);
		screens.put(R.id.action_dwell_adjust_map, dwell);
		screens.put(R.id.action_select_model, new int[] {R.id.purchaseButton, R.id.purchaseListview});
		screens.put(R.id.action_default_setting, new int[] {R.id.listview});
		for (Map.Entry<Integer, int[]> screen : screens.entrySet()) {
			Intent intent = select(main, menu, screen.getKey());
			// The Intent must name an explicit component, and asSubclass fails at once if that
			// class is not an Activity.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			activity.onWindowFocusChanged(true);
			// The failure message is the view's resource entry name, so a failed check names the
			// missing view.
			for (int id : screen.getValue()) assertNotNull(activity.getResources().getResourceEntryName(id), activity.findViewById(id));
			System.out.println("Opened " + type.getSimpleName() + ": "
					+ ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getTitle());
		}
	}
}
