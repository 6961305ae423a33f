/*
 * Lets the user pick a template set from a JSON list and writes its maps to a connected device one
 * after another, verifying each map before moving on. onResume loads and sorts the list. A row tap
 * fills templateName with one file name per map kind, copies the first map's template into the
 * current data and hands over to the base class to begin writing. The base class reports back
 * through DeviceTransmitCallback: a completed connection with command code 2 leads to a parameter
 * read, an optional MAP0/MAP1 choice, a confirm dialog, and then a DeviceWriter and a
 * DeviceVerifyer for each map. currentMap is the shared cursor that selects which data manager,
 * model and title every helper returns. A one-shot Timer polls device status between runs and is
 * cancelled before each read, write or verify.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.util.billing.Purchase;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitCallback;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.DeviceVerifyer;
import com.obtevia.enigma.device.DeviceWriter;
import com.obtevia.enigma.device.ParameterReader;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.DeviceIOData;
import com.obtevia.enigma.device.entity.DeviceParameters;
import com.obtevia.enigma.entity.modelList;
import com.obtevia.enigma.io.AccelEnrichmentData;
import com.obtevia.enigma.io.AccelEnrichmentDataManager;
import com.obtevia.enigma.io.AirTempFuelAdjustDataManager;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.EngineTempFuelAdjustDataManager;
import com.obtevia.enigma.io.FuelDataManager;
import com.obtevia.enigma.io.IdleAreaDataManager;
import com.obtevia.enigma.io.IgnitionFullDataManager;
import com.obtevia.enigma.io.IgnitionSubDataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.io.InjectionDelayDataManager;
import com.obtevia.enigma.io.InjectionTimingDataManager;
import com.obtevia.enigma.model.AirTempFuelAdjustModel;
import com.obtevia.enigma.model.EngineTempFuelAdjustModel;
import com.obtevia.enigma.model.FuelDataModel;
import com.obtevia.enigma.model.IdleAreaDataModel;
import com.obtevia.enigma.model.IgnitionFullDataModel;
import com.obtevia.enigma.model.IgnitionSubDataModel;
import com.obtevia.enigma.model.InjectionDelayModel;
import com.obtevia.enigma.model.InjectionTimingModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * オリジナルマップ一覧
 */
public class DefaultSettingActivity extends AbstractActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DeviceTransmitCallback {
	private static final String LOG_TAG = "DefaultSettingActivity";

	/** キャッチして起動するインテント識別用のリクエストコード. */
	public static int RESULT_SELECT_MODEL = 1; // Model選択識別用


	/**
	 * One-shot delay before the next status poll. scheduleToReadDeviceStatus uses it unless asked
	 * to run at once, and onStatusRead re-arms with it after each status reply, so polls come
	 * about every 5 s while idle.
	 */
	private static final int TIMER_PERIOD = 5000;		// タイマー間隔[ms]
	/** 最初 */
	private int selectedIndex = 0;

	private ListView listView;
	/**
	 * Backed by settingNames, so changes to that list show only after notifyDataSetChanged, as
	 * onResume does.
	 */
	ArrayAdapter<String> adapter;

	/**
	 * Template entries read from the JSON list and sorted by numeric Id. Each map holds a Title
	 * and one file name per map kind, under the keys onItemClick reads. This can be null when the
	 * list could not be read; templateList and fileNameList check for that.
	 */
	private ArrayList<Map<String, String>> templateLists;
	/**
	 * File names of the chosen template, indexed by the map constants below. It is filled on each
	 * row tap and read again by onVerify to load each next map.
	 */
	private String[] templateName;
	/**
	 * Titles in the same order as templateLists, so a row's position minus the header is its
	 * template index.
	 */
	private ArrayList<String> settingNames;

	/**
	 * One model per map kind, created once in onCreate and reused across runs. getInOutData and
	 * getDeviceIOData choose among them by currentMap.
	 */
	private IdleAreaDataModel idleAreaDataModel;
	private FuelDataModel fuelDataModel;
	private IgnitionSubDataModel ignitionSubDataModel;
	private IgnitionFullDataModel ignitionFullDataModel;
	private InjectionTimingModel injectionTimingModel;
	private InjectionDelayModel injectionDelayModel;
	private AccelEnrichmentData accelEnrichmentModel;
	private EngineTempFuelAdjustModel engineTempFuelAdjustModel;
	private AirTempFuelAdjustModel airTempFuelAdjustModel;
	private modelList[] models;

	/** 書き込み後の再読み込み用タイマー */
	Timer timer;
	/**
	 * Device map slot to write to. It stays 0 unless the device reports map selection and the user
	 * picks the second slot, and it is reset to 0 on every parameter read.
	 */
	private int targetMap = 0;
	/**
	 * Cursor over the map constants. A row tap sets it to IDLEAREA and onVerify advances it. It
	 * decides what getDataManager, getInOutData, getDeviceIOData and getMapTitle return.
	 */
	private int currentMap = 0;

	/**
	 * Indices into templateName and the values currentMap takes. The write order comes from
	 * onVerify, not from these numbers.
	 */
	private static final int IDLEAREA = 0;
	private static final int FUEL = 1;
	private static final int SPARKADJUST = 2;
	private static final int SPARKTIMING = 3;
	private static final int INJECTIONTIMING = 4;
	private static final int INJECTIONDELAY = 5;
	private static final int ACCELENRICHMENT = 6;
	private static final int ENGINETEMPFUELADJUST = 7;
	private static final int AIRTEMPFUELADJUST = 8;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_list);

		listView = (ListView) findViewById(R.id.listview);
		settingNames = new ArrayList<String>();
		adapter = new ArrayAdapter<String>(this, R.layout.row_checked, R.id.row_textview1, settingNames);
		listView.addHeaderView(makeHeaderView());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setItemChecked(selectedIndex + 1, true);

		registerForContextMenu(listView);

		idleAreaDataModel = new IdleAreaDataModel(getApplicationContext(), (BaseApplication) getApplication());
		fuelDataModel = new FuelDataModel(getApplicationContext(), (BaseApplication) getApplication());
		ignitionSubDataModel = new IgnitionSubDataModel(getApplicationContext(), (BaseApplication) getApplication());
		ignitionFullDataModel = new IgnitionFullDataModel(getApplicationContext(), (BaseApplication) getApplication());
		injectionDelayModel = new InjectionDelayModel(getApplicationContext(), (BaseApplication) getApplication());
		accelEnrichmentModel = new AccelEnrichmentData();
		engineTempFuelAdjustModel = new EngineTempFuelAdjustModel(getApplicationContext(), (BaseApplication) getApplication());
		airTempFuelAdjustModel = new AirTempFuelAdjustModel(getApplicationContext(), (BaseApplication) getApplication());
		injectionTimingModel = new InjectionTimingModel(getApplicationContext(), (BaseApplication) getApplication());

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		BaseApplication app = (BaseApplication) getApplication();
		getSupportActionBar().setTitle(getString(R.string.title_defaultsetting));
		templateList();
		fileNameList();
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onPause() {
		saveData();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		cmdTargetBlutooth = 0;
		hideProgress();
		super.onPause();
	}

	/**
	 * Disables this screen's own entry in the settings submenu, so it cannot be opened again from
	 * itself.
	 */
	@Override protected void addSettingMenuItem(SubMenu menu) {
		super.addSettingMenuItem(menu);

		// Sub Menuを操作
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			int id = item.getItemId();

			switch (id) {
			case R.id.action_default_setting:
				item.setEnabled(false);
				break;
			}
		}
	}


	/**
	 * Icon Menuの追加
	 */
	@Override
	protected void addOptionMenuItem(final SubMenu menu) {
		// Adds the connect and disconnect items, then makes every item in the submenu show as an
		// action, including items the base class added.
		super.addOptionMenuItem(menu);
		menu.add(Menu.FIRST, R.id.action_connect_device, 13, "device_list");
		menu.add(Menu.FIRST, R.id.action_disconnect_device, 14, "disconnect_device");

		// Sub Menuを操作
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			int id = item.getItemId();

			switch (id) {
			case R.id.action_connect_device:
				item.setTitle(getString(R.string.action_connect_enigma, "FICON"));
				item.setEnabled(true);
				break;
			case R.id.action_disconnect_device:
				item.setTitle(getString(R.string.action_disconnect_enigma, "FICON"));
				item.setEnabled(true);
				break;
			}
		}
	}

	/**
	 * リストボタンが選択された（短押し）時のイベント
	 *
	 * @param parent       ListViewオブジェクト
	 * @param clickedView  クリックされたView
	 * @param position     データの位置
	 * @param id           クリックされた行のID
	 */
	public void onItemClick(final AdapterView<?> parent, final View clickedView

			, final int position, final long id) {
		// Position 0 is the header row and data rows start at 1. For example, a tap on list
		// position 3 selects templateLists entry 2.
		if (position <= 0) return;
		int pos = position - 1;
		Logger.d("onItemClick", "position: " + String.valueOf(pos));

		if (pos <= 0) {
			pos = 0;
		}

		BaseApplication app = (BaseApplication) getApplication();
		ListView listview = (ListView) parent;
		if (pos + 1 > listview.getCount()) {
			pos = listview.getCount() - 1;
		}
		listview.setItemChecked(pos + 1, true);
		// Collects one template file name per map kind from the chosen entry. A key missing from
		// the entry leaves null in that slot.
		templateName = new String[9];
		templateName[IDLEAREA] = templateLists.get(pos).get("IdleArea");
		templateName[FUEL] = templateLists.get(pos).get("Fuel");
		templateName[SPARKADJUST] = templateLists.get(pos).get("SparkAdjust");
		templateName[SPARKTIMING] = templateLists.get(pos).get("SparkSetting");
		templateName[INJECTIONTIMING] = templateLists.get(pos).get("InjectionTiming");
		templateName[INJECTIONDELAY] = templateLists.get(pos).get("InjectionDelay");
		templateName[ACCELENRICHMENT] = templateLists.get(pos).get("AccelEnrichment");
		templateName[ENGINETEMPFUELADJUST] = templateLists.get(pos).get("EngineTempFuelAdjust");
		templateName[AIRTEMPFUELADJUST] = templateLists.get(pos).get("AirTempFuelAdjust");
		// Each run starts from the idle area map. The text after the last dot is stripped, so a
		// name such as a.b.map is passed as a.b.
		currentMap = IDLEAREA;
		if (!doInitTemplateData(templateName[currentMap].substring(0, templateName[currentMap].lastIndexOf('.')))) return;

		// Stops any pending status poll before handing over to the base class to begin the device
		// write sequence.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.startToWriteDataToDevice();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View clickedView

			, final int position, final long id) {

		// Long presses are never consumed; both branches return false.
		if (position == 0) return false;
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Home finishes the activity. Every item, home included, still goes on to the base class.
		final int itemId = item.getItemId();
		switch (itemId) {

		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * リストのヘッダービューを作成
	 */
	private View makeHeaderView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View header = inflater.inflate(R.layout.list_header, null);
		TextView headerText1 = (TextView) header.findViewById(R.id.listview_header_text);
		headerText1.setText(getString(R.string.title_select_model));
		return header;
	}

	boolean verifyDeveloperPayload(final Purchase p) {
		String payload = p.getDeveloperPayload();
		return true;
	}

	private void templateList() {
		// Reads the template list for the EASY kind from the app's files directory and sorts it by
		// the numeric Id field. An Id that is missing or not a number counts as 0, so Ids "3", "1"
		// and "x" sort as x, 1, 3. Collections.sort is stable, so equal Ids keep their file order.
		templateLists = ZipUtil.getTemplateData(getFilesDir() + "/template/templateList.json", "EASY");
		if (templateLists != null) {
			Collections.sort(templateLists, new Comparator<Map>() {
				@Override
				public int compare(final Map o1, final Map o2) {
					int idx1 = 0;
					try {
						idx1 = Integer.parseInt((String) o1.get("Id"));
					} catch (NumberFormatException e) {
					}

					int idx2 = 0;
					try {
						idx2 = Integer.parseInt((String) o2.get("Id"));
					} catch (NumberFormatException e) {
					}

					return idx1 - idx2;
				}
			});
		}

	}

	private void fileNameList() {
		// Rebuilds settingNames in the sorted order so that list rows line up with templateLists
		// indices. The list is left empty when no template list could be read.
		settingNames.clear();
		if (templateLists == null) return;
		for (int i = 0; i < templateLists.size(); i++) {
			settingNames.add(templateLists.get(i).get("Title"));
		}

	}

	protected void doInitData() {
		// Points the current map's data manager at the data named default and loads it. It then
		// stamps fresh metadata: an empty saved time and comment, and the new-map title. On a read
		// failure it reports an error and returns before loadData.
		BaseApplication app = (BaseApplication) getApplication();
		DataManager mgr = getDataManager();
		try {
			mgr.setCurrentDataName("default");
		} catch (IOException e) {
			error(getString(R.string.message_error_read));
			return;
		}
		loadData();
		getInOutData().setApplicationName(getApplicationName());
		getInOutData().setVersion(getDataVersion());
		getInOutData().setSavedTime("");
		getInOutData().setModelName(getDataModelName());
		getInOutData().setTitle(getString(R.string.new_map_title));
		getInOutData().setComment("");
	}

	/**
	 * A failed copy is shown, status polling resumes and false is returned, so that nothing is
	 * loaded or written for this map.
	 */
	protected boolean doInitTemplateData(final String templateName) {
		DataManager mgr = getDataManager();
		try {
			// Copies the named template into the current map's data. The manager is chosen by
			// currentMap, so currentMap must be set before this call.
			mgr.copyDataFromExtract("template", templateName);
		} catch (Exception e) {
			Logger.e("Activity", "failed in reading current data", e);
			notice(getString(R.string.message_error_read), dialog -> unfixScreenOrientation());
			scheduleToReadDeviceStatus(false);
			return false;
		}
		doInitData();
		// Set after doInitData, which clears the comment, so that the template name is kept.
		getInOutData().setComment("Original from " + templateName);
		return true;
	}

	@Override
	protected DataManager getDataManager() {
		// Builds a new manager for the map kind in currentMap on every call. Any other value falls
		// back to injection timing, the same as getInOutData.
		switch (currentMap) {
		case IDLEAREA:
			return new IdleAreaDataManager(this, (BaseApplication) getApplication());
		case FUEL:
			return new FuelDataManager(this, (BaseApplication) getApplication());
		case SPARKADJUST:
			return new IgnitionSubDataManager(this, (BaseApplication) getApplication());
		case SPARKTIMING:
			return new IgnitionFullDataManager(this, (BaseApplication) getApplication());
		case INJECTIONTIMING:
			return new InjectionTimingDataManager(this, (BaseApplication) getApplication());
		case INJECTIONDELAY:
			return new InjectionDelayDataManager(this, (BaseApplication) getApplication());
		case ACCELENRICHMENT:
			return new AccelEnrichmentDataManager(this, (BaseApplication) getApplication());
		case ENGINETEMPFUELADJUST:
			return new EngineTempFuelAdjustDataManager(this, (BaseApplication) getApplication());
		case AIRTEMPFUELADJUST:
			return new AirTempFuelAdjustDataManager(this, (BaseApplication) getApplication());
		default:
			return new InjectionTimingDataManager(this, (BaseApplication) getApplication());
		}
	}

	@Override
	protected InOutData getInOutData() {
		// INJECTIONTIMING has no case of its own; it is served by the default, as are any other
		// values.
		switch (currentMap) {
		case IDLEAREA:
			return idleAreaDataModel;
		case FUEL:
			return fuelDataModel;
		case SPARKADJUST:
			return ignitionSubDataModel;
		case SPARKTIMING:
			return ignitionFullDataModel;
		case INJECTIONDELAY:
			return injectionDelayModel;
		case ACCELENRICHMENT:
			return accelEnrichmentModel;
		case ENGINETEMPFUELADJUST:
			return engineTempFuelAdjustModel;
		case AIRTEMPFUELADJUST:
			return airTempFuelAdjustModel;
		default:
			return injectionTimingModel;
		}
	}

	@Override
	public void onCompleted(final AbstractDeviceTransmit source) {
		Logger.v(LOG_TAG, "onComplete!!");
		super.onCompleted(source);
		if(source instanceof RequestConnection) {
			executeDeviceCmd();
		} else if(source instanceof StatusReader) {
			Logger.v(LOG_TAG, "onComplete StatusReader !!");
			if (getDeviceParameters() == null) return;
			onStatusRead((StatusReader)source);
		} else if(source instanceof ParameterReader) {
			Logger.v(LOG_TAG, "onComplete 2 !!");
			unfixScreenOrientation();
			onParametersRead((ParameterReader)source);
			if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
				isPaused();
			}
		} else if(source instanceof DeviceWriter) {
			onWrite((DeviceWriter)source);
		} else if(source instanceof DeviceVerifyer) {
			onVerify((DeviceVerifyer)source, true);
		} else {
			super.onCompleted(source);
		}
		showConnectionStatus();
	}

	@Override
	public void onInCompleted(final AbstractDeviceTransmit source) {
		Logger.v(LOG_TAG, "onComplete!!");
		super.onCompleted(source);
		if(source instanceof RequestConnection) {
			executeDeviceCmd();
		} else if(source instanceof StatusReader) {
			Logger.v(LOG_TAG, "onComplete StatusReader !!");
			if (getDeviceParameters() == null) return;
			onStatusRead((StatusReader)source);
		} else if(source instanceof ParameterReader) {
			Logger.v(LOG_TAG, "onComplete 2 !!");
			unfixScreenOrientation();
			onParametersRead((ParameterReader)source);
			if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
				isPaused();
			}
		} else if(source instanceof DeviceWriter) {
			onWrite((DeviceWriter)source);
		} else if(source instanceof DeviceVerifyer) {
			onVerify((DeviceVerifyer)source, false);
		} else {
			super.onCompleted(source);
		}
		showConnectionStatus();
	}

	@Override
	public void onErrored(final AbstractDeviceTransmit source, final DeviceTransmitError error) {
		super.onErrored(source, error);
		if(source instanceof StatusReader) {
			StatusReader reader = (StatusReader)source;
			if (getBluetoothConnection() != null) {
				getBluetoothConnection().disconnect();
				setBluetoothConneciton(null);
			}
			if (timer != null) timer.cancel();
			timer = null;
			setCurrentDevice(null);
		}
	}

	@Override
	public void onStatus(final AbstractDeviceTransmit source, final int status) {
		valueProgress(status);
	}

	@Override
	protected void executeDeviceCmd() {
		if (getBluetoothConnection() == null || getBluetoothConnection().isOpened() == false) return;
		if (cmdTargetBlutooth == 2) {
			onRequestConnectionRecieved();
		}
		cmdTargetBlutooth = 0;
	}

	private void onRequestConnectionRecieved() {
		readParameters();
	}

	/**
	 * Keeps polling only while a timer exists and the activity is not paused. A null timer means a
	 * read, write or verify has taken over, so the reply does not re-arm the poll.
	 */
	private void onStatusRead(final StatusReader source) {
		Logger.v(LOG_TAG, "onStatusRead");
		showConnectionStatus();
		if (isPaused()) return;
		if (timer == null) return;
		scheduleToReadDeviceStatus(false);
	}

	private void onParametersRead(final ParameterReader source) {
		// Resets targetMap to 0. It asks for MAP0 or MAP1 only when the device reports map
		// selection; otherwise it goes straight to the confirm dialog for slot 0.
		hideProgress();
		Logger.v(LOG_TAG, "onComplete - onCompleted reading to device.");
		Boolean isTwoMap = source.getParameters().isMapSelect();
		showConnectionStatus();
		unfixScreenOrientation();
		targetMap = 0;
		if (isTwoMap) {
			DialogFragment choiseTargetDialog = new choiseTargetDialogFragment();
			choiseTargetDialog.show(getSupportFragmentManager(), "choiseTarget");
		} else {
			onPrepared(targetMap);
		}
	}

	private void readParameters() {
		// Stops polling, shows progress and starts a ParameterReader on the current connection
		// with an empty DeviceParameters for it to fill. The result comes back through
		// onCompleted.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		showHorizontalProgress(getString(R.string.message_progress_confirm_enigma, "FICON"));
		SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
		ParameterReader reader = new ParameterReader(transmit, this, getConnectionSocketNo());
		reader.setParameters(new DeviceParameters());
		Logger.v(LOG_TAG, "onComplete - ParameterReader start");
		reader.start();
	}

	private void onPrepared(final int targetMap) {
		// Stores the chosen slot and passes it to the confirm dialog through its arguments, which
		// the dialog reads for its title.
		this.targetMap = targetMap;
		DialogFragment confirmDialog = new confirmDialogFragment();

		Bundle bundle = new Bundle();
		bundle.putInt("targetMap", this.targetMap);
		confirmDialog.setArguments(bundle);

		confirmDialog.show(getSupportFragmentManager(), "Confirm");
	}

	/**
	 * データ書き込み確定ダイアログ
	 */
	public static class confirmDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			// Any non-zero slot gets the MAP1 title. OK starts writing the current map. The
			// negative button only closes the dialog, while back or an outside tap goes through
			// onCancel and resumes polling.
			Bundle args = this.getArguments();
			int targetId = R.string.action_write_template_map0;
			if (args.getInt("targetMap") != 0) {
				targetId = R.string.action_write_template_map1;
			}

			return new AlertDialog.Builder(getActivity())
			.setTitle(targetId)
			.setMessage(getString(R.string.message_confirm_template, "FICON"))
			.setPositiveButton(R.string.action_ok,
					new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
					((DefaultSettingActivity) getActivity()).onPreparedWriting();
					dismiss();
				}
			}
					)
					.setNegativeButton(R.string.action_cancel,
							new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int whichButton) {

						}
					}
							)
							.create();
		}

		@Override
		public void onCancel(final DialogInterface dialog) {
			((DefaultSettingActivity) getActivity()).scheduleToReadDeviceStatus(false);
		}
	}

	/**
	 * MAP0,MAP1の選択ダイアログ
	 */
	public static class choiseTargetDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final String[] items = {
					getString(R.string.action_map0),
					getString(R.string.action_map1)
			};
			return new AlertDialog.Builder(getActivity()).setTitle(R.string.action_choice).setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					((DefaultSettingActivity) getActivity()).onPrepared(which);
					dismiss();
				}
			}).create();
		}

		@Override
		public void onCancel(final DialogInterface dialog) {
			((DefaultSettingActivity) getActivity()).scheduleToReadDeviceStatus(false);
		}
	}

	/**
	 * Writes the model for currentMap to the chosen slot. The title comes from the current data
	 * file's display name, and the progress text names the slot only when the data reports two
	 * maps. Completion arrives in onCompleted, which leads to onWrite.
	 */
	private void onPreparedWriting() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		final DataFile currentFile = getDataManager().getCurrentDataFile();
		getInOutData().setTitle(currentFile.getDisplayName());
		DeviceIOData deviceData = getDeviceIOData();
		deviceData.setTargetMap(targetMap);
		showHorizontalProgress(getString(deviceData.hasTwoMap()
				?  deviceData.getTargetMap() == 0 ? R.string.message_progress_writeTemplate_to_map0
						: R.string.message_progress_writeTemplate_to_map1
				: R.string.message_progress_writeTemplate, "FICON", getMapTitle()));
		final SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
		final DeviceWriter writer = new DeviceWriter(transmit, this, getConnectionSocketNo());
		writer.setDeviceData(getDeviceIOData());
		writer.start();
	}

	/**
	 * Starts a DeviceVerifyer on the same connection for the model of currentMap and the same
	 * slot. Its result reaches onVerify through onCompleted or onInCompleted.
	 */
	private void onPreparedVerifying() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
		DeviceIOData deviceData = getDeviceIOData();
		deviceData.setTargetMap(targetMap);
		showHorizontalProgress(getString(deviceData.hasTwoMap()
				? targetMap == 0 ? R.string.message_progress_verifyTemplate_with_map0
						: R.string.message_progress_verifyTemplate_with_map1
				: R.string.message_progress_verifyTemplate, "FICON", getMapTitle()));
		DeviceVerifyer verifyer = new DeviceVerifyer(transmit, this, getConnectionSocketNo());
		verifyer.setDeviceData(deviceData, true);
		Logger.v(LOG_TAG, "onPreparedVerifying");
		verifyer.start();
	}


	/**
	 * Records the device's saved time on the model before verification starts, so each map's
	 * metadata carries the time of its own write.
	 */
	private void onWrite(final DeviceWriter source) {
		hideProgress();
		getInOutData().setSavedTime(source.getDaticeData().getDeviceSavedTime());
		onPreparedVerifying();

	}



	/**
	 * Accepts a result only when it is complete and refers to the very model object that
	 * currentMap now selects. Otherwise it reports a verify error and resumes polling.
	 */
	private void onVerify(final DeviceVerifyer source, final boolean isCompleted) {
		hideProgress();
		if (isCompleted && source.getDeviceData() == getDeviceIOData()) {
			// 各マップを順に書き込み、インジェクションタイミングで完了
			switch(currentMap) {
			case IDLEAREA:
				currentMap = FUEL;
				if (doInitTemplateData(templateName[currentMap].substring(0, templateName[currentMap].lastIndexOf('.'))))
					onPreparedWriting();
				break;
			case FUEL:
				currentMap = SPARKADJUST;
				if (doInitTemplateData(templateName[currentMap].substring(0, templateName[currentMap].lastIndexOf('.'))))
					onPreparedWriting();
				break;
			case SPARKADJUST:
			case SPARKTIMING:
				currentMap = INJECTIONDELAY;
				if (doInitTemplateData(templateName[currentMap].substring(0, templateName[currentMap].lastIndexOf('.'))))
					onPreparedWriting();
				break;
			// Injection timing is the last map: a notice reports completion and polling resumes.
			case INJECTIONTIMING:
				Logger.v(LOG_TAG, "onCompleted verifying from device.");
				notice(getString(R.string.message_notice_defaultsetting_completed), new DialogInterface.OnDismissListener() {
					@Override public void onDismiss(final DialogInterface dialog) {
						unfixScreenOrientation();
					}
				});
				scheduleToReadDeviceStatus(false);
				break;

			case INJECTIONDELAY:
				currentMap = ACCELENRICHMENT;
				if (doInitTemplateData(templateName[currentMap].substring(0, templateName[currentMap].lastIndexOf('.'))))
					onPreparedWriting();
				break;
			case ACCELENRICHMENT:
				currentMap = ENGINETEMPFUELADJUST;
				if (doInitTemplateData(templateName[currentMap].substring(0, templateName[currentMap].lastIndexOf('.'))))
					onPreparedWriting();
				break;
			case ENGINETEMPFUELADJUST:
				currentMap = AIRTEMPFUELADJUST;
				if (doInitTemplateData(templateName[currentMap].substring(0, templateName[currentMap].lastIndexOf('.'))))
					onPreparedWriting();
				break;
			case AIRTEMPFUELADJUST:
				currentMap = INJECTIONTIMING;
				if (doInitTemplateData(templateName[currentMap].substring(0, templateName[currentMap].lastIndexOf('.'))))
					onPreparedWriting();
				break;
			// Reached only when currentMap holds a value outside the map constants.
			default:
				Logger.v(LOG_TAG, "onError verifying from device.");
				notice(getString(R.string.message_error_verify_enigma, "FICON"), new DialogInterface.OnDismissListener() {
					@Override public void onDismiss(final DialogInterface dialog) {
						unfixScreenOrientation();
					}
				});
				scheduleToReadDeviceStatus(false);
				break;
			}
		} else {
			Logger.v(LOG_TAG, "onInCompleted verifying from device.");
			notice(getString(R.string.message_error_verify_enigma, "FICON"), new DialogInterface.OnDismissListener() {
				@Override public void onDismiss(final DialogInterface dialog) {
					unfixScreenOrientation();
				}
			});
			scheduleToReadDeviceStatus(false);
		}

	}

	/**
	 * Cancels the Timer in the field and puts a new one-shot Timer in its place. The delay is 0 or
	 * TIMER_PERIOD ms and nothing repeats on its own. The task runs on the Timer thread, not the
	 * UI thread.
	 */
	private void scheduleToReadDeviceStatus(final boolean immediately) {
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
		if (timer != null) timer.cancel();
		this.timer = new Timer(false);
		this.timer.schedule(new TimerTask() {
			@Override
			public void run() {
				readStatusFromDevice();
			}
		}, immediately ? 0 : TIMER_PERIOD);
	}

	/**
	 * Returns the same object as getInOutData for each map kind, which onVerify relies on for its
	 * identity check.
	 */
	private DeviceIOData getDeviceIOData() {
		switch (currentMap) {
		case IDLEAREA:
			return idleAreaDataModel;
		case FUEL:
			return fuelDataModel;
		case SPARKADJUST:
			return ignitionSubDataModel;
		case SPARKTIMING:
			return ignitionFullDataModel;
		case INJECTIONDELAY:
			return injectionDelayModel;
		case ACCELENRICHMENT:
			return accelEnrichmentModel;
		case ENGINETEMPFUELADJUST:
			return engineTempFuelAdjustModel;
		case AIRTEMPFUELADJUST:
			return airTempFuelAdjustModel;
		default:
			return injectionTimingModel;
		}
	}

	/**
	 * Title of the map being written, used in the progress messages. The two spark titles take the
	 * EASY and EXPERT labels as format arguments.
	 */
	private String getMapTitle() {
		switch (currentMap) {
		case IDLEAREA:
			return getString(R.string.title_idle_area);
		case FUEL:
			return getString(R.string.title_fuel);
		case SPARKADJUST:
			return getString(R.string.title_spark_adjust, "EASY");
		case SPARKTIMING:
			return getString(R.string.title_spark_timing, "EXPERT");
		case INJECTIONDELAY:
			return getString(R.string.title_injection_delay);
		case ACCELENRICHMENT:
			return getString(R.string.title_accel_enrichment);
		case ENGINETEMPFUELADJUST:
			return getString(R.string.title_engine_temp_fuel_adjust);
		case AIRTEMPFUELADJUST:
			return getString(R.string.title_air_temp_fuel_adjust);
		default:
			return getString(R.string.title_injection_timing);
		}
	}

	/**
	 * 書き込み用コマンド
	 */
	protected int getDeviceWriteCMD() {
		return 2;
	}

	/**
	 * ベリファイ用コマンド
	 */
	protected int getDeviceVerifyCMD() {
		return 8;
	}

}
