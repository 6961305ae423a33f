package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.obtevia.android.util.billing.IabHelper;
import com.obtevia.ecu.EcuStandIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The setting menu's default settings: a purchased model's template set written to the ECU. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcuShadow.class)
public class DefaultSettingTest {
	private ActivityController<DefaultSettingActivity> controller;
	private DefaultSettingActivity screen;
	private EcuStandIn ecu;

	@After
	public void tearDown() {
		IabHelper.ownedForTests.clear();
		if (screen != null) {
			screen.disconnectDevice();
			controller.pause().stop().destroy(); // ends its status polling
		}
		EcuShadow.ecu = null;
	}

	private DefaultSettingActivity open() {
		MeterActivity main = Robolectric.buildActivity(MeterActivity.class).setup().get();
		Intent intent = StartTest.select(main, StartTest.menuOf(main), R.id.action_default_setting);
		controller = Robolectric.buildActivity(DefaultSettingActivity.class, intent);
		return controller.setup().get();
	}

	private static List<String> rows(DefaultSettingActivity activity) {
		ListView view = activity.findViewById(R.id.listview);
		List<String> rows = new ArrayList<>();
		for (int i = 1; i < view.getAdapter().getCount(); i++) rows.add((String) view.getAdapter().getItem(i));
		return rows;
	}

	/** Selects the bought TY05, opens the screen and connects it to an ECU reporting TY05 with map selection. */
	private void connect() {
		((BaseApplication) RuntimeEnvironment.getApplication()).setModel("TY05");
		ecu = EcuShadow.ecu = new EcuStandIn("TY05", "01.01", 'E', true);
		TestSupport.bondDevice("ECU");
		screen = open();
		StartTest.select(screen, StartTest.menuOf(screen), R.id.action_connect_device);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(TestSupport.idleUntil(() -> screen.getConnectionSocketNo() != null, 5000));
	}

	/** Clicks the first set, chooses map and confirms. */
	private void write(int map) {
		((ListView) screen.findViewById(R.id.listview)).performItemClick(null, 1, 0);
		assertTrue(TestSupport.idleUntil(() -> dialog("choiseTarget") != null, 5000));
		shadowOf(dialog("choiseTarget")).clickOnItem(map);
		TestSupport.idleUntil(() -> dialog("Confirm") != null, 1000);
		dialog("Confirm").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private AlertDialog dialog(String tag) {
		DialogFragment f = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
		return f == null ? null : (AlertDialog) f.getDialog();
	}

	private String notice() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Runs the main looper one task at a time until condition holds, so the test can act between two replies. */
	private static void step(BooleanSupplier condition) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); ) {
			assertTrue(System.currentTimeMillis() < end);
			if (looper.isIdle()) Thread.sleep(1);
			else looper.runOneTask();
		}
	}

	/** "w" + address of each ROM store and "r" + address of each verify's first read, in order. */
	private List<String> stores() {
		List<String> tokens = new ArrayList<>();
		String last = "";
		for (String r : ecu.requests.toArray(new String[0])) {
			if (r.startsWith("w") || r.startsWith("r") && !last.startsWith("r")) tokens.add(r.charAt(0) + r.substring(4));
			last = r;
		}
		return tokens;
	}

	@Test
	public void writesTemplateSet() throws Exception {
		assertEquals(0, rows(open()).size()); // no model bought, no template set
		ListSelectTest.buyTy05();
		// Two more sets ahead of the shipped one (Id 1): the list is sorted by Id as a number.
		File list = new File(RuntimeEnvironment.getApplication().getFilesDir(), "template/templateList.json");
		JSONObject json = new JSONObject(ZipUtil.readText(new FileInputStream(list)));
		JSONArray sets = new JSONArray().put(new JSONObject().put("Id", "10").put("Title", "Ten"))
				.put(new JSONObject().put("Id", "2").put("Title", "Two")).put(json.getJSONArray("EASY").get(0));
		try (FileOutputStream out = new FileOutputStream(list)) {
			out.write(json.put("EASY", sets).toString().getBytes("UTF-8"));
		}
		connect();
		assertEquals(Arrays.asList("Sport 01", "Two", "Ten"), rows(screen));
		write(1);
		String done = screen.getString(R.string.message_notice_defaultsetting_completed);
		String failed = screen.getString(R.string.message_error_verify_enigma, "FICON");
		step(() -> notice().equals(done) || notice().equals(failed));
		assertEquals(done, notice());
		// Map 1 of each map in the activity's order, each verified before the next is written.
		assertEquals(Arrays.asList("w1800", "w1C00", "r1800", "w0800", "w0C00", "r0800", "w3800", "w3C00", "r3800",
				"w5400", "r5400", "w4400", "r4400", "w5C00", "r5C00", "w6400", "r6400", "w4C00", "r4C00"), stores());
		String[] files = {"idlearea01", "fuel01", "sparkadjust01", "injectiondelay01", "accelenrichment01",
				"enginetempfueladjust01", "airtempfueladjust01", "injectiontiming01"};
		int[] addresses = {0x1800, 0x0800, 0x3800, 0x5400, 0x4400, 0x5C00, 0x6400, 0x4C00};
		for (int m = 0; m < files.length; m++) {
			JSONArray image = new JSONObject(ZipUtil.readText(new FileInputStream(
					new File(screen.getFilesDir(), "template/" + files[m] + ".dat")))).getJSONArray("image");
			StringBuilder rom = new StringBuilder(), template = new StringBuilder();
			for (int i = 0; i < image.length(); i++) template.append(image.getString(i));
			for (int i = 0; i < template.length() / 2; i++) rom.append(String.format("%02X", ecu.readByte(addresses[m] + i)));
			assertEquals(files[m], template.toString(), rom.toString());
		}
	}

	@Test
	public void verifyMismatchOrMissingTemplateStopsChain() throws Exception {
		ListSelectTest.buyTy05();
		connect();
		write(0);
		// Once the injection delay map is stored, the ECU loses a byte of it before the verify reads it.
		step(() -> stores().contains("w5000"));
		ecu.writeByte(0x5040, ~ecu.readByte(0x5040));
		step(() -> notice().equals(screen.getString(R.string.message_error_verify_enigma, "FICON")));
		TestSupport.idleUntil(() -> false, 300);
		assertEquals(Arrays.asList("w1000", "w1400", "r1000", "w0000", "w0400", "r0000", "w3000", "w3400", "r3000",
				"w5000", "r5000"), stores());

		// With the fuel template gone, the chain ends after the idle area map, with nothing else written.
		assertTrue(new File(screen.getFilesDir(), "template/fuel01.dat").delete());
		ecu.requests.clear();
		write(0);
		String unread = screen.getString(R.string.message_error_read);
		step(() -> notice().equals(unread) || notice().equals(screen.getString(R.string.message_notice_defaultsetting_completed)));
		assertEquals(unread, notice());
		TestSupport.idleUntil(() -> false, 300);
		assertEquals(Arrays.asList("w1000", "w1400", "r1000"), stores());
	}
}
