package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import com.obtevia.android.model.ChartModel;
import com.obtevia.android.net.BluetoothConnection;
import com.obtevia.ecu.EcuStandIn;
import com.obtevia.enigma.device.entity.DeviceDataProperty;
import com.obtevia.enigma.device.entity.DeviceIOData;
import com.obtevia.enigma.io.AccelEnrichmentData;
import com.obtevia.enigma.io.AccelEnrichmentDataManager;
import com.obtevia.enigma.io.InjectionTimingDataManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The ECU jobs as a user runs them from the screens' menus, with the ECU stand-in on a bonded device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcuShadow.class)
public class EcuJobsTest {
	/**
	 * Cast once so tests can call setModel and build data managers with it.
	 */
	private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
	private EcuStandIn ecu;
	private ActivityController<? extends AbstractActivity> controller;
	private AbstractActivity a;

	@Before
	public void setUp() {
		ecu = EcuShadow.ecu = new EcuStandIn("Ty05", "01.01", 'E', true);
		TestSupport.bondDevice("ECU");
	}

	@After
	public void tearDown() {
		controller.pause(); // stops the status timer
		a.disconnectDevice();
	}

	private <T extends AbstractActivity> T open(Class<T> type) {
		controller = Robolectric.buildActivity(type).setup();
		a = controller.get();
		a.onWindowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle(); // lays the grids out
		return type.cast(a);
	}

	private void run(int item) {
		a.onOptionsItemSelected(StartTest.menuOf(a).findItem(item));
	}

	/** Picks the ECU from the list of bonded devices that "Connect" (or a job without a link) shows. */
	private void pickEcu() {
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// The list's first row must be the bonded "ECU" with its address on a second line;
		// clicking row 0 picks it.
		assertEquals("ECU\n" + TestSupport.ECU_ADDRESS, shadowOf(list).getItems()[0].toString());
		shadowOf(list).clickOnItem(0);
	}

	private void chooseMap(int map) {
		// Waits up to 3 s for the fragment tagged choiseTarget, as it appears only once the job
		// has a link.
		assertTrue(TestSupport.idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("choiseTarget") != null, 3000));
		Dialog choice = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("choiseTarget")).getDialog();
		shadowOf((AlertDialog) choice).clickOnItem(map);
	}

	private String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Waits for the notice or error text id and returns the message then shown. */
	private String await(int id) {
		// "FICON" fills messages that take one argument, such as the verify ones; String.format
		// ignores the extra argument for the others.
		String text = a.getString(id, "FICON");
		TestSupport.idleUntil(() -> text.equals(message()), 5000);
		// On timeout the message actually shown is returned, so the caller's assertEquals reports
		// it.
		if (!text.equals(message())) return message();
		// Once the expected message is up, no progress dialog may still be showing.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		return text;
	}

	private List<String> requests() {
		return new ArrayList<>(ecu.requests);
	}

	/** Stores data's image (header stamped now) at its EEPROM address in the stand-in. */
	static void put(EcuStandIn ecu, DeviceIOData data) {
		// Called before the hex is taken below, so the image stored includes what it prepares.
		data.prepareWritingToDevice();
		// Each bank is 0x400 bytes, copied 32 at a time: each chunk is 64 hex characters, two per
		// byte, parsed base 16 and written at the EEPROM address plus offset. Two banks, for
		// example, make 64 chunks.
		for (int i = 0; i < data.getBankCount() * 0x400; i += 32) {
			String hex = data.getStringWithOffset(i, 32);
			for (int j = 0; j < 32; j++) ecu.writeByte(data.getEEpromAddress() + i + j, Integer.parseInt(hex.substring(2 * j, 2 * j + 2), 16));
		}
	}

	private int word(int address) {
		// Big-endian: the byte at address is the high one.
		return ecu.readByte(address) << 8 | ecu.readByte(address + 1);
	}

	@Test
	public void connectPollAndDisconnect() {
		InjectionTimingActivity screen = open(InjectionTimingActivity.class);
		run(R.id.action_connect_device);
		pickEcu();
		// A timer appears once the connection is made and status polling is scheduled.
		assertTrue(TestSupport.idleUntil(() -> screen.timer != null, 3000));
		String no = screen.getConnectionSocketNo();
		assertEquals("v" + no, requests().get(0).substring(0, 3));
		assertEquals(a.getString(R.string.status_reading, "ECU"), a.getSupportActionBar().getSubtitle());
		// The 5 s timer's read, run now: the ECU is asked and the next read is scheduled.
		Timer first = screen.timer;
		// The first timer is cancelled so only the direct call below reads; that call must then
		// schedule a new timer.
		first.cancel();
		screen.readStatusFromDevice();
		assertTrue(TestSupport.idleUntil(() -> screen.timer != first, 3000));
		// The status read sends "s" with the socket number.
		assertEquals("s" + no, requests().get(requests().size() - 1));

		BluetoothConnection link = a.getBluetoothConnection();
		run(R.id.action_disconnect_device);
		// Disconnecting sends "q" with the socket number, then the link must be closed and the
		// subtitle reset.
		assertTrue(TestSupport.idleUntil(() -> requests().contains("q" + no), 2000));
		assertFalse(link.isOpened());
		assertEquals(a.getString(R.string.status_not_connected), a.getSupportActionBar().getSubtitle());
	}

	@Test
	public void handshakeRefusalsShowTheirMessagesAndDropTheLink() {
		open(InjectionTimingActivity.class);
		Object[][] cases = {
				{new EcuStandIn("TL05", "01.01", 'E', false), null, R.string.message_error_model_not_available},
				{new EcuStandIn("Ty05", "02.00", 'E', false), null, R.string.message_error_version_too_new},
				{new EcuStandIn("TL05", "01.01", 'P', false), "TL05", R.string.message_ignore_mode}};
		for (Object[] c : cases) {
			EcuShadow.ecu = (EcuStandIn) c[0];
			app.setModel((String) c[1]);
			run(R.id.action_connect_device);
			pickEcu();
			assertEquals(a.getString((Integer) c[2]), await((Integer) c[2]));
			// Each refusal leaves the activity without a connection, so the next row connects
			// afresh.
			assertNull(a.getBluetoothConnection());
		}
	}

	@Test
	public void writeChoosesTheMapThenVerifies() throws Exception {
		// The current data name is set before the screen opens, so the header written to the ECU
		// carries "Mine" as its title.
		new InjectionTimingDataManager(app, app).setCurrentDataName("Mine");
		InjectionTimingActivity screen = open(InjectionTimingActivity.class);
		GridView grid = screen.findViewById(R.id.injectionTimingGridView);
		((EditText) grid.getChildAt(10).findViewById(R.id.injectionTimingEditText)).setText("1234");
		((EditText) screen.findViewById(R.id.openCamEditText)).setText("12.3");
		run(R.id.action_write);
		pickEcu();
		// Map 1 of the injection timing map is at 0x4C00; map 0, read elsewhere in this class, is
		// at 0x4800.
		chooseMap(1);
		assertEquals(a.getString(R.string.message_notice_write_completed), await(R.string.message_notice_write_completed));
		String no = a.getConnectionSocketNo();
		List<String> requests = requests();
		// The request right after the store of 0x4C00 must be the read of 0x4C00, the verify of
		// what was written.
		assertEquals("r" + no + ":4C00", requests.get(requests.indexOf("w" + no + ":4C00") + 1));
		assertEquals(123, word(0x4C00)); // open cam, tenths
		// Cell values start 32 bytes in, two bytes each, so cell 10 is at 0x4C00 + 32 + 20.
		assertEquals(1234, word(0x4C00 + 32 + 2 * 10));
		StringBuilder hex = new StringBuilder();
		// The 512-byte header after the 512 data bytes is read back as hex text and parsed by
		// DeviceDataProperty from its ISO-8859-1 bytes.
		for (int i = 0; i < 512; i++) hex.append(String.format("%02X", ecu.readByte(0x4C00 + 512 + i)));
		DeviceDataProperty header = new DeviceDataProperty();
		header.setBytes(hex.toString().getBytes(StandardCharsets.ISO_8859_1), 0, 512);
		header.fromBytes();
		assertEquals("Mine", header.title);
		assertFalse(header.savedTime.isEmpty());
		assertEquals(a.getInOutData().getSavedTime(), header.savedTime);
	}

	@Test
	public void readBringsTheEcuMapIntoTheScreen() throws Exception {
		// Map selection off: the read goes to map 0 with no choice dialog.
		ecu = EcuShadow.ecu = new EcuStandIn("Ty05", "01.01", 'E', false); // no map choice: map 0
		AccelEnrichmentData map = new AccelEnrichmentData();
		map.setTitle("FromEcu");
		map.setQuantity(3, 77);
		map.setPercent(2, 9);
		map.setEnrichment(4, 33);
		map.setSwitchOn(true);
		map.setEnrichOn(true);
		map.setTime(300);
		put(ecu, map);
		AccelEnrichmentSettingActivity screen = open(AccelEnrichmentSettingActivity.class);
		run(R.id.action_read);
		pickEcu();
		assertEquals(a.getString(R.string.message_notice_read_completed), await(R.string.message_notice_read_completed));
		shadowOf(Looper.getMainLooper()).idle();
		// Each row is grid, cell position, editor id, expected value and chart view.
		int[][] cells = {{R.id.pumpQuantityGridView, 3, R.id.pumpValueEditText, 77, R.id.pumpQuantityChartView},
				{R.id.pumpPercnetGridView, 2, R.id.pumpPercentEditText, 9, R.id.pumpPercentChartView},
				{R.id.accelEnrichmentGridView, 4, R.id.pumpValueEditText, 33, R.id.accelEnrichmentChartView}};
		for (int[] c : cells) {
			GridView grid = screen.findViewById(c[0]);
			assertEquals(String.valueOf(c[3]), ((EditText) grid.getChildAt(c[1]).findViewById(c[2])).getText().toString());
			// The chart view keeps its data in a private field named "model".
			ChartModel chart = ReflectionHelpers.getField(screen.findViewById(c[4]), "model");
			assertEquals(c[3], chart.getY(c[1]));
		}
		assertTrue(((CheckBox) screen.findViewById(R.id.pumpOnCheckBox)).isChecked());
		assertTrue(((CheckBox) screen.findViewById(R.id.enrichOnCheckBox)).isChecked());
		// The stored time of 300 appears in the spinner as 0.3.
		assertEquals(0.3f, ((Spinner) screen.findViewById(R.id.pumpTimeSpinner)).getSelectedItem());
		AccelEnrichmentDataManager manager = new AccelEnrichmentDataManager(app, app);
		// A titled map read from the ECU becomes a data file of that name and the current one.
		assertEquals("FromEcu", manager.getCurrentDataFile().getName());
		assertTrue(Arrays.asList(manager.dataList()).contains("FromEcu"));
		assertTrue(a.getSupportActionBar().getTitle().toString().startsWith("FromEcu"));

		// An untitled map is read into the current data set.
		map.setTitle("");
		map.setQuantity(3, 55);
		put(ecu, map);
		run(R.id.action_read);
		assertEquals(a.getString(R.string.message_notice_read_completed), await(R.string.message_notice_read_completed));
		shadowOf(Looper.getMainLooper()).idle();
		GridView quantities = screen.findViewById(R.id.pumpQuantityGridView);
		assertEquals("55", ((EditText) quantities.getChildAt(3).findViewById(R.id.pumpValueEditText)).getText().toString());
		AccelEnrichmentData kept = new AccelEnrichmentData();
		manager.load(kept);
		// The untitled read kept the current name and saved the new quantity into it.
		assertEquals("FromEcu", manager.getCurrentDataFile().getName());
		assertEquals(55, kept.getQuantity(3));

		// A title that cannot be a data name is not read over the current data, now or at pause.
		map.setTitle("a/b");
		map.setQuantity(3, 44);
		put(ecu, map);
		run(R.id.action_read);
		// The title "a/b" ends the read with the save error.
		assertEquals(a.getString(R.string.message_error_save), await(R.string.message_error_save));
		// Pausing and resuming must not store the rejected 44 over the kept 55.
		controller.pause().resume();
		manager.load(kept);
		assertEquals(55, kept.getQuantity(3));
	}

	@Test
	public void verifyMatchesThenFindsAChangedValue() {
		ecu = EcuShadow.ecu = new EcuStandIn("Ty05", "01.01", 'E', false);
		open(AccelEnrichmentSettingActivity.class);
		put(ecu, (DeviceIOData) a.getInOutData());
		run(R.id.action_verify);
		pickEcu();
		String matches = a.getString(R.string.message_notice_verify_completed_enigma, "FICON");
		assertEquals(matches, await(R.string.message_notice_verify_completed_enigma));
		ecu.writeByte(0x4000 + 33, ecu.readByte(0x4000 + 33) + 1); // one pump quantity
		run(R.id.action_verify);
		assertEquals(a.getString(R.string.message_error_verify_enigma, "FICON"), await(R.string.message_error_verify_enigma));
	}

	@Test
	public void transferErrorsAreReportedAndReleaseTheScreen() {
		InjectionTimingActivity screen = open(InjectionTimingActivity.class);
		// A refused parameter read ends the job while the orientation is still held.
		ecu.injectFault('p', EcuStandIn.Fault.E1, 1);
		run(R.id.action_read);
		pickEcu();
		assertEquals(a.getString(R.string.message_error_device_refused), await(R.string.message_error_device_refused));
		// The held orientation is released once the error is reported.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.getRequestedOrientation());
		// A reply with a bad checksum is asked for three times more, then reported.
		ecu.injectFault('r', EcuStandIn.Fault.CHECKSUM, 4);
		run(R.id.action_read);
		// The link from the first read is still open, so the job goes straight to the map choice
		// with no device list.
		chooseMap(0);
		assertEquals(a.getString(R.string.message_error_checksum_mismatch), await(R.string.message_error_checksum_mismatch));
		// Four reads of the first block of map 0 at 0x4800: the first try and three repeats.
		assertEquals(4, Collections.frequency(requests(), "r" + a.getConnectionSocketNo() + ":4800"));
	}}
