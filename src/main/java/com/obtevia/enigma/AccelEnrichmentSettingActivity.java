/*
 * Edits an acceleration enrichment data set made of a pump quantity table, a pump percent table,
 * an enrichment table, pump and enrichment on/off switches and a pump time, and moves that set to
 * and from a device over a Bluetooth link. Each table is shown twice: a grid adapter edits it and
 * a chart model draws it, and both are built from the arrays of one AccelEnrichmentData instance.
 * Adapter callbacks post chart updates through a Handler. Data is loaded on resume and saved on
 * pause through a data manager. A finished connection request leads to a parameter read, an
 * optional map choice, and then the pending read, write or verify; a write always ends in a
 * verify. Between transfers a one-shot Timer polls device status, and it is cancelled before each
 * transfer and on pause.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.util.DeviceUtils;
import com.obtevia.android.widget.LineChartView;
import com.obtevia.android.widget.ObservableScrollView;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceReader;
import com.obtevia.enigma.device.DeviceTransmitCallback;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.DeviceVerifyer;
import com.obtevia.enigma.device.DeviceWriter;
import com.obtevia.enigma.device.ParameterReader;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.DeviceParameters;
import com.obtevia.enigma.io.AccelEnrichmentData;
import com.obtevia.enigma.io.AccelEnrichmentDataManager;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.model.AccelEnrichmentModel;
import com.obtevia.enigma.model.PumpPercentModel;
import com.obtevia.enigma.model.PumpQuantityModel;
import com.obtevia.enigma.widget.AccelEnrichmentAdapter;
import com.obtevia.enigma.widget.PumpAdapter;
import com.obtevia.enigma.widget.PumpPercentAdapter;
import com.obtevia.enigma.widget.PumpQuantityAdapter;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered with itself as the scroll listener, as the value listener of all three grid adapters,
 * and as the callback of every device transmitter it starts, so all those events arrive in the
 * methods below.
 */
public class AccelEnrichmentSettingActivity extends AbstractActivity
implements ObservableScrollView.ScrollViewListener,
PumpQuantityAdapter.OnValueChanged,  PumpPercentAdapter.OnValueChanged,
AccelEnrichmentAdapter.OnValueChanged, DeviceTransmitCallback {
private static final String LOG_TAG = "AccelEnrichmentSettingActivity";
  public static final String SRC_ACTIVITY = "SrcActivity";
  /**
   * Chart height as a fraction of chart width when the chart is taller than it is wide;
   * layoutSurfaceView applies it.
   */
  private static final float CHART_ASPECT_RATIO_WHEN_PORTRAIT = 0.75f;
  /**
   * Chart height as a fraction of chart width when the chart is wider than it is tall.
   */
  private static final float CHART_ASPECT_RATIO_WHEN_LANDSCAPE = 0.5f;
  /**
   * Width cap in dp; a chart wider than this is narrowed to it before its height is worked out.
   */
  private static final int MAX_CHART_VIEW_WIDTH = 500;
  /**
   * Horizontal margin in dp on each side of a grid cell; layoutGridView counts it twice per
   * column.
   */
  private static final int PUMP_SETTING_EDIT_HOR_MARGIN = 5;
  /**
   * Vertical margin in dp above and below a grid cell; layoutGridView counts it twice per row.
   */
  private static final int PUMP_SETTING_EDIT_VER_MARGIN = 5;
  /**
   * Delay in milliseconds before a scheduled status read runs.
   */
  private static final int TIMER_PERIOD = 5000;

  /**
   * The data set being edited. Its getters feed the grid adapters and chart models, getInOutData
   * hands it to the base class for loading and saving, and readers, writers and verifiers get it
   * as their device data.
   */
  private AccelEnrichmentData model;
  private LineChartView pumpQuantityChartView;
  private LineChartView pumpPercentChartView;
  private LineChartView accelEnrichmentChartView;
  private PumpQuantityModel pumpQuantityModel;
  private PumpPercentModel pumpPercentModel;
  private AccelEnrichmentModel accelEnrichmentModel;
  /**
   * Holds the pending status read, or null when none is scheduled; every transfer start and
   * onPause cancel it and set it to null.
   */
  Timer timer;
  /**
   * Created with the activity, so posted runnables run on the thread that created it; chart and
   * adapter refreshes go through it.
   */
  Handler handler = new Handler();
  /**
   * True when the next verify follows a write. It is passed to DeviceVerifyer and picks the
   * completion message in onPumpVerify; onPumpWrite sets it and a plain verify in onPrepared
   * clears it.
   */
  private boolean writeAfterVerifyFlg = false;

  /**
   * Cleared on every resume so the first window focus after it sizes the grids and charts exactly
   * once.
   */
  private boolean isLayouted = false;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Must exist before the chart models below, which are built from its arrays; loadData in
    // onResume fills it later.
    model = new AccelEnrichmentData();
    setContentView(R.layout.accelenrichment_setting);

    // タイトルバーの設定
    getSupportActionBar().setTitle(R.string.title_accel_enrichment);
    
    // Any spinner selection copies the chosen pump time, in milliseconds, into the model.
    Spinner spinner = (Spinner)findViewById(R.id.pumpTimeSpinner);
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position,
          long id) {
        onSelectPumpTime((Spinner)findViewById(R.id.pumpTimeSpinner));
      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0) {
      }
    });

    // Off is checked before any listener is attached, so this starting state fires no callback.
    CheckBox checkbox = (CheckBox)findViewById(R.id.pumpOffCheckBox);
    checkbox.setChecked(true);
    // Both pump boxes share onChangePumpSwitch, which keeps exactly one of the pair checked and
    // writes the result to the model.
    checkbox = (CheckBox)findViewById(R.id.pumpOnCheckBox);
    checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        onChangePumpSwitch((CheckBox)buttonView, isChecked);
      }
    });
    checkbox = (CheckBox)findViewById(R.id.pumpOffCheckBox);
    checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        onChangePumpSwitch((CheckBox)buttonView, isChecked);
      }
    });
    
    ObservableScrollView scrollView = (ObservableScrollView)findViewById(R.id.pumpSettingScrollView);
    scrollView.setOnScrollViewListener(this);

    pumpQuantityChartView = (LineChartView)findViewById(R.id.pumpQuantityChartView);
    pumpPercentChartView = (LineChartView)findViewById(R.id.pumpPercentChartView);
    // Chart models wrap the model's table arrays, with table position as the x index.
    pumpQuantityModel = new PumpQuantityModel(model.getQuantities());
    pumpPercentModel = new PumpPercentModel(model.getPercentDatas());
    pumpQuantityChartView.setModel(pumpQuantityModel);
    // Chart text sizes are 16 dp converted to pixels for this screen.
    pumpQuantityChartView.setFontSize(DeviceUtils.dpiToPx(16, this));
    pumpPercentChartView.setModel(pumpPercentModel);
    pumpPercentChartView.setFontSize(DeviceUtils.dpiToPx(16, this));
    pumpQuantityChartView.setXAxisNote(this.getString(R.string.note_chart_throttle));
    pumpQuantityChartView.setYAxisNote(this.getString(R.string.note_chart_quantity));
    pumpPercentChartView.setXAxisNote(this.getString(R.string.note_chart_engine_speed));
    pumpPercentChartView.setYAxisNote(this.getString(R.string.note_chart_percent));
    pumpPercentChartView.setAxisNoteTextSize(DeviceUtils.dpiToPx(16, this));
    pumpQuantityChartView.setAxisNoteTextSize(DeviceUtils.dpiToPx(16, this));

    accelEnrichmentChartView = (LineChartView)findViewById(R.id.accelEnrichmentChartView);
    accelEnrichmentModel = new AccelEnrichmentModel(model.getEnrichments());
    accelEnrichmentChartView.setModel(accelEnrichmentModel);
    accelEnrichmentChartView.setFontSize(DeviceUtils.dpiToPx(16, this));
    accelEnrichmentChartView.setXAxisNote(this.getString(R.string.note_chart_throttle));
    accelEnrichmentChartView.setYAxisNote(this.getString(R.string.note_chart_enrich));
    accelEnrichmentChartView.setAxisNoteTextSize(DeviceUtils.dpiToPx(16, this));

    // The enrichment on/off pair gets the same setup as the pump pair: off checked first, then
    // both wired to onChangeEnrichSwitch.
    checkbox = (CheckBox)findViewById(R.id.enrichOffCheckBox);
    checkbox.setChecked(true);
    checkbox = (CheckBox)findViewById(R.id.enrichOnCheckBox);
    checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        onChangeEnrichSwitch((CheckBox)buttonView, isChecked);
      }
    });
    checkbox = (CheckBox)findViewById(R.id.enrichOffCheckBox);
    checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        onChangeEnrichSwitch((CheckBox)buttonView, isChecked);
      }
    });
    // Fills the pump time spinner and selects the default entry.
    initPumpTime();
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Forces onWindowFocusChanged to redo grid and chart sizing, because the new adapters below
    // may change cell counts.
    isLayouted = false;

    // If the link is already open, status polling starts straight away instead of waiting for a
    // connection request.
    if(getBluetoothConnection() != null && getBluetoothConnection().isOpened()){
      readStatusFromDevice();
    }

    // タイトルバーの設定
    BaseApplication application = (BaseApplication)getApplication();

    if(application.isMultiModel()){
      this.setBarTitle(getString(R.string.title_accel_enrichment));
    }

    Intent intent = getIntent();
    Bundle  bundle = intent.getExtras();
    // Loads the current data set into the model before any adapter is built, so the grids show the
    // loaded values.
    loadData();
    
    GridView gridView = (GridView)findViewById(R.id.pumpQuantityGridView);
    // New adapters are built on each resume from the freshly loaded arrays, with this activity as
    // the value listener.
    PumpQuantityAdapter pumpQuantityAdapter = new PumpQuantityAdapter(this, R.layout.edit_pump, model.getQuantities());
    pumpQuantityAdapter.setOnValueChanged(this);
    gridView.setAdapter(pumpQuantityAdapter);

    gridView = (GridView)findViewById(R.id.pumpPercnetGridView);
    PumpPercentAdapter pumpPercnetAdapter = new PumpPercentAdapter(this, R.layout.edit_pump_percent, model.getPercentDatas());
    pumpPercnetAdapter.setOnValueChanged(this);
    gridView.setAdapter(pumpPercnetAdapter);

    // Checking the on box fires onChangePumpSwitch, which sets the off box to the opposite state
    // and writes the switch back to the model. For example, a loaded value of true gives on
    // checked, off cleared and model true.
    setSwitchOn(model.isSwitchOn());
    setPumpTime(model.getTime());

    gridView = (GridView)findViewById(R.id.accelEnrichmentGridView);
    AccelEnrichmentAdapter accelEnrichmentAdapter = new AccelEnrichmentAdapter(this, R.layout.edit_pump, model.getEnrichments());
    accelEnrichmentAdapter.setOnValueChanged(this);
    gridView.setAdapter(accelEnrichmentAdapter);

    setEnrichOn(model.isEnrichOn());
  }

  @Override
  public void onPause(){
    // Save runs first, while the model still holds the screen's latest edits.
    saveData();

    if(timer != null){
      timer.cancel();
      timer = null;
    }
    // Drops any pending device command, so a later connection only resumes status polling.
    cmdTargetBlutooth = 0;
    hideProgress();
    super.onPause();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // A returned model selection resets the screen to the default data set; every other result
      // goes to the base class.
      if (resultCode == ListSelectActivity.RESULT_SELECT_MODEL) {
          doInitData();
      } else {
        super.onActivityResult(requestCode, resultCode, data);
      }
  }
  
  @Override
  public void onWindowFocusChanged(boolean hasFocus){
    super.onWindowFocusChanged(hasFocus);
    // Sizing needs the real widths of the scroll view and charts, which are known only after
    // layout, so it waits for the first focus after a resume.
    if(hasFocus && !isLayouted){
      // GridViewのレイアウト

      GridView gridView = (GridView)findViewById(R.id.pumpQuantityGridView);
      PumpQuantityAdapter pumpQuantityAdapter = (PumpQuantityAdapter)gridView.getAdapter();
      layoutGridView(gridView, pumpQuantityAdapter);
      gridView = (GridView)findViewById(R.id.pumpPercnetGridView);
      PumpPercentAdapter pumpPercentAdapter = (PumpPercentAdapter)gridView.getAdapter();
      layoutGridView(gridView, pumpPercentAdapter);
      // Charts are sized after the grids; each uses its own current width and height.
      layoutSurfaceView(pumpPercentChartView);
      layoutSurfaceView(pumpQuantityChartView);
      gridView = (GridView)findViewById(R.id.accelEnrichmentGridView);
      AccelEnrichmentAdapter accelEnrichmentAdapter = (AccelEnrichmentAdapter)gridView.getAdapter();
      layoutGridView(gridView, accelEnrichmentAdapter);
      layoutSurfaceView(accelEnrichmentChartView);

      isLayouted = true;
    }
  }

  /**
   * Fills in a missing version or model name so the data carries them when it is next saved, then
   * titles the bar with the file's display name, or with the screen title when there is none.
   */
  protected void loadData(){
    super.loadData();
    DataFile file = this.getDataManager().getCurrentDataFile();
    String version = getInOutData().getVersion();
    String modelName = getInOutData().getModelName();

    // A null or empty version counts as missing; the same rule applies to the model name below.
    if(version == null || version.equals("")){
      getInOutData().setVersion(getDataVersion());
    }
    if(modelName == null || modelName.equals("")){
      getInOutData().setModelName(getDataModelName());
    }
    
    if(file.getDisplayName()==null || file.getDisplayName().length() <= 0){
      this.setBarTitle(getString(R.string.title_accel_enrichment));
    } else {
      this.setBarTitle(file.getDisplayName());
    }
  }
  
  /**
   * Keeps the base correction entries but disables the entry that leads to this screen.
   */
  protected void addCorrectionMenuItem(SubMenu menu){
    super.addCorrectionMenuItem(menu);
    for(int i = 0; i < menu.size(); ++i){
      MenuItem item = menu.getItem(i);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      switch(item.getItemId()){
      case R.id.action_accelenrichment_map:
        item.setEnabled(false);
        break;
      default:
        break;
      }
    }
  }

  /**
   * Order values set the menu order regardless of add order: data actions come first as 1 to 4,
   * then read 10, write 11, verify 12, connect 13 and disconnect 14.
   */
  protected void addOptionMenuItem(SubMenu menu){
    super.addOptionMenuItem(menu);

    menu.add(Menu.FIRST, R.id.action_detail, 1, "detail");
    menu.add(Menu.FIRST, R.id.action_datalist, 2, "datalist");
    menu.add(Menu.FIRST, R.id.action_save_data, 3, "savedata");
    menu.add(Menu.FIRST, R.id.action_init_data, 4, "initdata");

    menu.add(Menu.FIRST, R.id.action_connect_device, 13, "device_list");
    menu.add(Menu.FIRST, R.id.action_write, 11, "write");
    menu.add(Menu.FIRST, R.id.action_read, 10, "read");
    menu.add(Menu.FIRST, R.id.action_verify, 12, "verify");
    menu.add(Menu.FIRST, R.id.action_disconnect_device, 14, "disconnect_device");
    
    // Sets the title and enabled state of each entry, including those the base class added;
    // entries with other ids keep what the base class gave them.
    for(int i = 0; i < menu.size(); ++i){
      MenuItem item = menu.getItem(i);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      switch(item.getItemId()){
      case R.id.action_detail:
        item.setTitle(R.string.action_detail);
        item.setEnabled(true);
        break;
      case R.id.action_datalist:
        item.setTitle(R.string.action_datalist_accelenrichment);
        item.setEnabled(true);
        break;
      case R.id.action_save_data:
        item.setTitle(R.string.action_save_data_accelenrichment);
        item.setEnabled(true);
        break;
      case R.id.action_init_data:
        // The init entry says template when templates exist, because initData then offers a
        // template list instead of a reset.
        item.setTitle(hasTemplate()? R.string.action_template_data_accelenrichment: R.string.action_init_data_accelenrichment);
        item.setEnabled(true);
        break;
      case R.id.action_read:
        item.setTitle(this.getString(R.string.action_read_accelenrichment, "FICON"));
        item.setEnabled(true);
        break;
      case R.id.action_write:
        item.setTitle(this.getString(R.string.action_write_accelenrichment, "FICON"));
        item.setEnabled(true);
        break;
      case R.id.action_verify:
        item.setTitle(this.getString(R.string.action_verify_accelenrichment, "FICON"));
        item.setEnabled(true);
        break;
      case R.id.action_connect_device:
        item.setTitle(this.getString(R.string.action_connect_enigma, "FICON"));
        item.setEnabled(true);
        break;
      case R.id.action_disconnect_device:
        item.setTitle(this.getString(R.string.action_disconnect_enigma, "FICON"));
        item.setEnabled(true);
        break;
        default:
        break;
      }
    }
  }

  /**
   * With templates, the user picks one and doInitTemplateData loads it. Without them, a confirm
   * dialog runs doInitData on OK, and Cancel does nothing.
   */
  protected void initData(){
    if(((BaseApplication)getApplication()).hasTemplate()){
      selectTemplateDialogFragment.newInstance(getDataManager().extractList("template"))
        .show(getSupportFragmentManager(), "templateSelect");
    } else {

      String message = getString(R.string.message_confirm_init_pump_data);

      new AlertDialog.Builder(this)
      .setIcon(android.R.drawable.ic_dialog_info)
      .setTitle(R.string.title_confirm_delete)
      .setMessage(message)
      .setPositiveButton(getResources().getString(R.string.action_ok),
          new DialogInterface.OnClickListener()
      {

        public void onClick(DialogInterface dialog, int whichButton)
        {
          doInitData();
        }
      })
      .setNegativeButton(getString(R.string.action_cancel),
          new DialogInterface.OnClickListener()
      {

        public void onClick(DialogInterface dialog, int whichButton)
        {
          /* User clicked Cancel */
        }
      })
      .show();
    }
  }
  
  /**
   * Switches the current data name to "default", reloads, resets the metadata, then rebuilds the
   * grids and switches the same way onResume does.
   */
  protected void doInitData(){
    BaseApplication application = (BaseApplication)getApplication();
    DataManager manager = this.getDataManager();

    try{
      // If the switch fails, an error is shown and the model and screen stay as they were.
      manager.setCurrentDataName("default");
    } catch (IOException e){
      error(getString(R.string.message_error_read));
      return ;
    }

    loadData();

    // Marks the set as new: current app data version and model name, no saved time, the new title
    // and an empty comment.
    getInOutData().setVersion(application.getDataVersion());
    getInOutData().setSavedTime("");
    getInOutData().setModelName(this.getDataModelName());
    getInOutData().setTitle(this.getString(R.string.new_pump_title));
    getInOutData().setComment("");
    
    GridView gridView = (GridView)findViewById(R.id.pumpQuantityGridView);
    PumpQuantityAdapter pumpQuantityAdapter = new PumpQuantityAdapter(this, R.layout.edit_pump, model.getQuantities());
    pumpQuantityAdapter.setOnValueChanged(this);
    gridView.setAdapter(pumpQuantityAdapter);

    gridView = (GridView)findViewById(R.id.pumpPercnetGridView);
    PumpPercentAdapter pumpPercnetAdapter = new PumpPercentAdapter(this, R.layout.edit_pump_percent, model.getPercentDatas());
    pumpPercnetAdapter.setOnValueChanged(this);
    gridView.setAdapter(pumpPercnetAdapter);

    setSwitchOn(model.isSwitchOn());
    setPumpTime(model.getTime());

    gridView = (GridView)findViewById(R.id.accelEnrichmentGridView);
    AccelEnrichmentAdapter accelEnrichmentAdapter = new AccelEnrichmentAdapter(this, R.layout.edit_pump, model.getEnrichments());
    accelEnrichmentAdapter.setOnValueChanged(this);
    gridView.setAdapter(accelEnrichmentAdapter);

    setEnrichOn(model.isEnrichOn());

    // タイトルバーの設定
    if(application.isMultiModel()){
      this.setBarTitle(getString(R.string.title_accel_enrichment));
    }
  }

  /**
   * Returns a new manager on each call, so no manager state survives between calls in this class.
   */
  protected DataManager getDataManager() {
    return new AccelEnrichmentDataManager(this, (BaseApplication)getApplication());
  }

  /**
   * Lets the base class load, save and label this screen's model.
   */
  protected InOutData getInOutData() {
    return model;
  }

  /**
   * Runs when a connection request completes. A pending write (2), read (3) or verify (8),
   * matching the getDevice*CMD values, first reads device parameters; anything else resumes status
   * polling. Nothing happens when the link is not open.
   */
  protected void executeDeviceCmd(){
    if(getBluetoothConnection()!= null && getBluetoothConnection().isOpened()){
      // 2: write, 3: read, 8: verify
      if(cmdTargetBlutooth == 2
          || cmdTargetBlutooth == 3
          || cmdTargetBlutooth == 8){
        onRequestConnectionRecieved();
      } else {
        setReadingStatus(true);
        scheduleToReadDeviceStatus(false);
      }
    } else {
      return;
    }
  }

  /**
   * The pending status read is cancelled before the base class starts the write, so no status read
   * can begin while the write runs; the read and verify overrides below do the same.
   */
  @Override
  protected void startToWriteDataToDevice() {
    if(timer != null){
      timer.cancel();
      timer = null;
    }
    super.startToWriteDataToDevice();
  }

  @Override
  protected void startToReadDataFromDevice() {
    if(timer != null){
      timer.cancel();
      timer = null;
    }
    super.startToReadDataFromDevice();
  }

  @Override
  protected void startToVerifyDataFromDevice() {
    if(timer != null){
      timer.cancel();
      timer = null;
    }
    super.startToVerifyDataFromDevice();
  }

  /**
   * Dispatches by transmitter type: a connection request goes to executeDeviceCmd, a read to
   * onReadingCompleted, a write on to the verify, a verify to its message, parameters to the map
   * choice, and a status read schedules the next poll unless paused. Every branch ends by
   * refreshing the connection status shown.
   */
  @Override
  public void onCompleted(AbstractDeviceTransmit transmitter) {
    Logger.v(LOG_TAG, "onComplete!!");
    super.onCompleted(transmitter);
    if(transmitter instanceof RequestConnection){
      executeDeviceCmd();
    } else if(transmitter instanceof DeviceReader){
      this.onPumpRead((DeviceReader)transmitter);
    } else if(transmitter instanceof DeviceWriter){
      this.onPumpWrite((DeviceWriter)transmitter);
    } else if(transmitter instanceof DeviceVerifyer){
      // true marks a successful verify, so the success message is shown.
      this.onPumpVerify((DeviceVerifyer)transmitter, true);
    } else if(transmitter instanceof ParameterReader){
      Logger.v(LOG_TAG, "onComplete 2 !!");
      this.unfixScreenOrientation();
      onParametersRead((ParameterReader)transmitter);
      if(getBluetoothConnection() != null && getBluetoothConnection().isOpened()){
        this.isPaused();
      }
    } else if(transmitter instanceof StatusReader && !isPaused()){
      scheduleToReadDeviceStatus(false);
    } else {
      super.onCompleted(transmitter);
    }
    this.showConnectionStatus();
  }

  /**
   * Called when a transfer ends incomplete. Routing matches onCompleted, except that a verify is
   * reported as failed.
   */
  @Override
  public void onInCompleted(AbstractDeviceTransmit transmitter) {
    Logger.v(LOG_TAG, "onComplete!!");
    super.onCompleted(transmitter);
    if(transmitter instanceof RequestConnection){
      executeDeviceCmd();
    } else if(transmitter instanceof DeviceReader){
      this.onPumpRead((DeviceReader)transmitter);
    } else if(transmitter instanceof DeviceWriter){
      this.onPumpWrite((DeviceWriter)transmitter);
    } else if(transmitter instanceof DeviceVerifyer){
      this.onPumpVerify((DeviceVerifyer)transmitter, false);
    } else {
      super.onCompleted(transmitter);
    }
    this.showConnectionStatus();
  }

  @Override
  public void onErrored(AbstractDeviceTransmit transmitter, DeviceTransmitError e) {
    super.onErrored(transmitter, e);
    // A failed status read ends the session: the link is dropped and cleared, polling stops and no
    // device is current. Errors from other transmitters get only the base handling.
    if(transmitter instanceof StatusReader){
      StatusReader reader = (StatusReader)transmitter; 
      if(getBluetoothConnection() != null){
        getBluetoothConnection().disconnect();
        this.setBluetoothConneciton(null);
      }
      if (timer != null) timer.cancel();
      timer = null;
      setCurrentDevice(null);
    }
  }

  @Override
  public void onStatus(AbstractDeviceTransmit transmit, int progress) {
    this.valueProgress(progress);
  }

  /**
   * Runs on the handler's thread. A null cell value is drawn as 0 at x index position. For
   * example, clearing cell 3 sets point 3 to 0 and redraws the chart. The next two callbacks
   * follow the same rule for their charts.
   */
  @Override
  public void pumpQuentityChanged(final Integer value, final int position) {
    handler.post(new Runnable(){
      @Override
      public void run() {
        pumpQuantityModel.setYWithX(value == null ? 0 : value.intValue(), position);
        pumpQuantityChartView.invalidate();
      }
    });
  }

  @Override
  public void pumpPercentChanged(final Integer value, final int position) {
    handler.post(new Runnable(){
      @Override
      public void run() {
        pumpPercentModel.setYWithX(value == null ? 0 : value.intValue(), position);
        pumpPercentChartView.invalidate();
      }
    });
  }

  @Override
  public void accelEnrichmentChanged(final Integer value, final int position) {
    handler.post(new Runnable(){
      @Override
      public void run() {
        accelEnrichmentModel.setYWithX(value == null ? 0 : value.intValue(), position);
        accelEnrichmentChartView.invalidate();
      }
    });
  }

  private void onRequestConnectionRecieved(){
    this.readParameters();
  }

  /**
   * Uses the parameters just read: if the device has map selection, the user picks map 0 or 1 in a
   * dialog that then calls onPrepared; otherwise map 0 is used directly.
   */
  private void onParametersRead(ParameterReader transmitter){
    hideProgress();
    Logger.v(LOG_TAG, "onComplete - onCompleted reading to device.");
    DeviceParameters params = transmitter.getParameters();
    Boolean isMapSelect = params.isMapSelect();
    showConnectionStatus();
    this.unfixScreenOrientation();
    if(isMapSelect) {
      new choiseTargetDialogFragment().show(getSupportFragmentManager(), "choiseTarget");
    } else {
      this.onPrepared(0);
    }
  }
  /**
   * Stores the chosen map in the model, where the progress messages read it, then starts the
   * pending command and clears its code so the next connection only polls. With no pending
   * command, status polling resumes.
   */
  private void onPrepared(int target){
    model.setTargetMap(target);
    if(cmdTargetBlutooth == 2){
      onPreparedWriting();
      cmdTargetBlutooth = 0;
    } else if(cmdTargetBlutooth == 3){
      onPreparedReading();
      cmdTargetBlutooth = 0;
    } else if(cmdTargetBlutooth == 8){
      // A verify started on its own is not a write check, so the flag is cleared for the message
      // and the verifier.
      writeAfterVerifyFlg = false;
      onPreparedVerifying();
      cmdTargetBlutooth = 0;
    } else {
      setReadingStatus(true);
      scheduleToReadDeviceStatus(false);
    }
}

  /**
   * Stops polling, shows progress, and starts a ParameterReader on the connection's socket; its
   * result comes back through onCompleted to onParametersRead.
   */
  private void readParameters(){
    if(timer != null){
      timer.cancel();
      timer = null;
    }

    showHorizontalProgress(this.getString(R.string.message_progress_confirm_enigma, "FICON"));

    SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
    ParameterReader reader = new ParameterReader(transmit, this, getConnectionSocketNo());
    reader.setParameters(new DeviceParameters());
    Logger.v(LOG_TAG, "onComplete - ParameterReader start");
    reader.start();
  }

  private void onPreparedWriting(){
    if(timer != null){
      timer.cancel();
      timer = null;
    }
 
    // The model's title becomes the current file's display name before the model is handed to the
    // writer, so the written data carries that name.
    DataFile file = this.getDataManager().getCurrentDataFile();
    getInOutData().setTitle(file.getDisplayName());
    
    // The progress text names the target map: 0 gets the map0 message and any other value the map1
    // message.
    showHorizontalProgress(getString(model.getTargetMap() == 0 ? R.string.message_progress_write_to_map0 : R.string.message_progress_write_to_map1, "FICON"));

    SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());

    DeviceWriter writer = new DeviceWriter(transmit, this, getConnectionSocketNo());
    writer.setDeviceData(this.model);
    writer.start();
  }

  private void onPreparedReading(){
    SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
    if(timer != null){
      timer.cancel();
      timer = null;
    }

    showHorizontalProgress(getString(model.getTargetMap() == 0 ? R.string.message_progress_read_from_map0 : R.string.message_progress_read_from_map1, "FICON"));

    // The reader fills this model; on completion onCompleted routes to onReadingCompleted.
    DeviceReader reader = new DeviceReader(transmit, this, getConnectionSocketNo());
    reader.setDeviceData(this.model);
    Logger.v(LOG_TAG, "onPreparedReadingPump");
    reader.start();
  }

  private void onPreparedVerifying(){
    SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());

    if(timer != null){
      timer.cancel();
      timer = null;
    }

    showHorizontalProgress(getString(model.getTargetMap() == 0 ? R.string.message_progress_verify_with_map0 : R.string.message_progress_verify_with_map1, "FICON"));

    DeviceVerifyer verifyer = new DeviceVerifyer(transmit, this, getConnectionSocketNo());
    // writeAfterVerifyFlg tells the verifier whether this verify checks a write just made.
    verifyer.setDeviceData(this.model, writeAfterVerifyFlg);
    Logger.v(LOG_TAG, "onPreparedVerifyingPump");
    verifyer.start();
  }

  private void onPumpRead(DeviceReader transmitter){
    this.onReadingCompleted();
  }
  
  /**
   * Records the device's saved time in the model and starts a verify right away, so a successful
   * write only reports completion once that verify finishes.
   */
  private void onPumpWrite(DeviceWriter transmitter){
    hideProgress();
    this.getInOutData().setSavedTime(transmitter.getDaticeData().getDeviceSavedTime());
    writeAfterVerifyFlg = true;
    this.onPreparedVerifying();
  }
  
  /**
   * Resumes polling, stores the data just read under its title, saves it, retitles the bar, then
   * on the handler rebuilds all three charts and grids from the new arrays before showing the
   * completion notice.
   */
  private void onReadingCompleted(){
    Logger.v(LOG_TAG, "onReadingCompleted");
    hideProgress();
    
    scheduleToReadDeviceStatus(false);

    DataManager manager = this.getDataManager();
    try{
      // A title read from the device becomes the current data name before saving; an untitled
      // map is read into the current data set. If the title cannot be a data name, the read is
      // dropped and the current data loaded again, unchanged.
      String title = getInOutData().getTitle();
      if(title != null && title.length() > 0) manager.setCurrentDataName(title);
    } catch(IOException e){
      error(getString(R.string.message_error_save));
      loadData();
      unfixScreenOrientation();
      return;
    }
  
    // Saves the read data under the name set above, or under the current name when the title was
    // empty.
    saveData();

    DataFile file = manager.getCurrentDataFile();
    if(file.getDisplayName()==null || file.getDisplayName().length() <= 0){
      this.setBarTitle(getString(R.string.title_accel_enrichment));
    } else {
      // The bar shows the display name followed by " - " and the screen title.
      this.setBarTitle(file.getDisplayName() + " - " + getString(R.string.title_accel_enrichment));
    }
    
    // Adapters and chart models are built here and attached in the posted runnable, which also
    // restores the switches and pump time from the read data.
    final PumpQuantityAdapter pumpQuantityAdapter = new PumpQuantityAdapter(this, R.layout.edit_pump, model.getQuantities());
    final PumpPercentAdapter pumpPercentAdapter = new PumpPercentAdapter(this, R.layout.edit_pump_percent, model.getPercentDatas());
    final PumpQuantityModel qmodel = new PumpQuantityModel(model.getQuantities());
    final PumpPercentModel pmodel = new PumpPercentModel(model.getPercentDatas());
    final AccelEnrichmentAdapter accelEnrichmentAdapter = new AccelEnrichmentAdapter(this, R.layout.edit_pump, model.getEnrichments());
    final AccelEnrichmentModel amodel = new AccelEnrichmentModel(model.getEnrichments());
    final AccelEnrichmentSettingActivity activity = this;
    handler.post(new Runnable(){
      @Override
      public void run() {
        pumpQuantityChartView.setModel(qmodel);
        pumpPercentChartView.setModel(pmodel);
        pumpQuantityChartView.invalidate();
        pumpPercentChartView.invalidate();
        GridView gridView = (GridView)findViewById(R.id.pumpQuantityGridView);
        gridView.setAdapter(pumpQuantityAdapter);
        gridView = (GridView)findViewById(R.id.pumpPercnetGridView);
        gridView.setAdapter(pumpPercentAdapter);
        pumpPercentAdapter.setOnValueChanged(activity);
        pumpQuantityAdapter.setOnValueChanged(activity);
        setSwitchOn(model.isSwitchOn());
        setPumpTime(model.getTime());
        accelEnrichmentChartView.setModel(amodel);
        accelEnrichmentChartView.invalidate();
        gridView = (GridView)findViewById(R.id.accelEnrichmentGridView);
        gridView.setAdapter(accelEnrichmentAdapter);
        accelEnrichmentAdapter.setOnValueChanged(activity);
        setEnrichOn(model.isEnrichOn());
      }
    });

    // The screen orientation is unlocked only when the notice is dismissed.
    this.notice(getString(R.string.message_notice_read_completed), new DialogInterface.OnDismissListener(){
      @Override
      public void onDismiss(DialogInterface dialog) {
        unfixScreenOrientation();
      }
    });
  }

  /**
   * Resumes polling and shows one of three notices: write completed (verify after a write
   * succeeded), verify completed (a verify on its own succeeded), or verify error (incomplete).
   * Each one unlocks orientation on dismiss.
   */
  private void onPumpVerify(DeviceVerifyer transmitter, boolean completed){
    hideProgress();
    scheduleToReadDeviceStatus(false);
    if(completed){
      Logger.v(LOG_TAG, "onCompleted verifying from device.");
      if(writeAfterVerifyFlg){
        this.notice(getString(R.string.message_notice_write_completed), new DialogInterface.OnDismissListener(){
          @Override
          public void onDismiss(DialogInterface dialog) {
            unfixScreenOrientation();
          }
        });
      } else {
        this.notice(getString(R.string.message_notice_verify_completed_enigma, "FICON"), new DialogInterface.OnDismissListener(){
          @Override
          public void onDismiss(DialogInterface dialog) {
            unfixScreenOrientation();
          }
        });
      }
    } else {
      Logger.v(LOG_TAG, "onInCompleted verifying from device.");
      this.notice(getString(R.string.message_error_verify_enigma, "FICON"), new DialogInterface.OnDismissListener(){
        @Override
        public void onDismiss(DialogInterface dialog) {
          unfixScreenOrientation();
        }
      });
    }
  }
  
  /**
   * Columns are the scroll view width over one cell plus two horizontal margins; the grid height
   * is the rows needed times one cell plus two vertical margins, plus 40 px. For example, width
   * 1080, cell 200 and margin 15 give 1080 / 230 = 4 columns; 11 items give 2 full rows plus 1
   * partial row, so 3 rows, and a cell height of 100 gives 3 * 130 + 40 = 430.
   */
  private void layoutGridView(GridView gridView, PumpAdapter adapter){
    ScrollView scrollView = (ScrollView)findViewById(R.id.pumpSettingScrollView);
    int height = scrollView.getHeight();
    int width = scrollView.getWidth();
    Logger.v(LOG_TAG, "scrollView height/width = "+height+"/"+width);
    
    int itemWidth = adapter.getWidth();
    int itemHeight = adapter.getHeight();
    int horMargin = DeviceUtils.dpiToPx(PUMP_SETTING_EDIT_HOR_MARGIN, this);
    int verMargin = DeviceUtils.dpiToPx(PUMP_SETTING_EDIT_VER_MARGIN, this);
    
    int width_ex = horMargin * 2;
    
    int itemsInRow = width / (itemWidth + width_ex);
    
    int numOfItems =  adapter.getCount();
    

    gridView.setNumColumns(itemsInRow);
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)gridView.getLayoutParams();
    
    // The remainder test rounds the row count up, so a partly filled last row still gets its full
    // height.
    params.height = (numOfItems / itemsInRow + (numOfItems % itemsInRow > 0 ? 1 : 0)) * (itemHeight + verMargin * 2) + 40;
    gridView.setLayoutParams(params);
  }
  
  /**
   * A chart wider than it is tall uses the landscape ratio and any other uses the portrait ratio.
   * Above 500 dp the width is capped and the height comes from the capped width. For example, a
   * landscape chart 800 dp wide becomes 500 dp wide and 250 dp tall, and a portrait chart 400 dp
   * wide gets a height of 300 dp.
   */
  private void layoutSurfaceView(View chartView) {
    int height = chartView.getHeight();
    int width = chartView.getWidth();
    Logger.v(LOG_TAG, "chart view height/width = "+height+"/"+width);
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)chartView.getLayoutParams();
    boolean isLandscape = width > height;
    
    if(isLandscape){
      if(DeviceUtils.pxTpDpi(width, this) > MAX_CHART_VIEW_WIDTH){
        params.width = DeviceUtils.dpiToPx(MAX_CHART_VIEW_WIDTH, this);
        params.height = (int)(params.width * CHART_ASPECT_RATIO_WHEN_LANDSCAPE);
      } else {
        params.height = (int)(width * CHART_ASPECT_RATIO_WHEN_LANDSCAPE);
      }
    } else {
      if(DeviceUtils.pxTpDpi(width, this) > MAX_CHART_VIEW_WIDTH){
        params.width = DeviceUtils.dpiToPx(MAX_CHART_VIEW_WIDTH, this);
        params.height = (int)(params.width * CHART_ASPECT_RATIO_WHEN_PORTRAIT);
      } else {
        params.height = (int)(width * CHART_ASPECT_RATIO_WHEN_PORTRAIT);
      }
    }
    chartView.setLayoutParams(params);
  }

  /**
   * Keeps the pair opposite. The other box changes only when it matches the new state, so its own
   * callback, which finds the boxes already opposite, changes nothing and the mutual calls stop.
   * The model then takes the state of the on box.
   */
  private void onChangePumpSwitch(CheckBox checkBox, boolean isChecked){
    CheckBox onCheckBox = (CheckBox)findViewById(R.id.pumpOnCheckBox);
    CheckBox offCheckBox = (CheckBox)findViewById(R.id.pumpOffCheckBox);
    if(checkBox == onCheckBox){
      if(offCheckBox.isChecked() == isChecked){
        offCheckBox.setChecked(! isChecked);
      }
    } else {
      if(onCheckBox.isChecked() == isChecked){
        onCheckBox.setChecked(! isChecked);
      }
    }
    model.setSwitchOn(isSwitchOn());
  }
  
  /**
   * Same pairing rule as onChangePumpSwitch, applied to the enrichment boxes and the model's
   * enrichment flag.
   */
  private void onChangeEnrichSwitch(CheckBox checkBox, boolean isChecked){
    CheckBox onCheckBox = (CheckBox)findViewById(R.id.enrichOnCheckBox);
    CheckBox offCheckBox = (CheckBox)findViewById(R.id.enrichOffCheckBox);
    if(checkBox == onCheckBox){
      if(offCheckBox.isChecked() == isChecked){
        offCheckBox.setChecked(! isChecked);
      }
    } else {
      if(onCheckBox.isChecked() == isChecked){
        onCheckBox.setChecked(! isChecked);
      }
    }
    model.setEnrichOn(isEnrichOn());
  }
  
  private void onSelectPumpTime(Spinner spinner){
    model.setTime(this.getPumpTime());
  }
  
  private boolean isSwitchOn() {
    CheckBox checkbox = (CheckBox)findViewById(R.id.pumpOnCheckBox);
    return checkbox.isChecked();
  }

  private void setSwitchOn(boolean isSwitchOn) {
    CheckBox checkbox = (CheckBox)findViewById(R.id.pumpOnCheckBox);
    checkbox.setChecked(isSwitchOn);
  }

  private boolean isEnrichOn() {
    CheckBox checkbox = (CheckBox)findViewById(R.id.enrichOnCheckBox);
    return checkbox.isChecked();
  }

  private void setEnrichOn(boolean isEnrichOn) {
    CheckBox checkbox = (CheckBox)findViewById(R.id.enrichOnCheckBox);
    checkbox.setChecked(isEnrichOn);
  }

  /**
   * Replaces any pending status read with a new one, so at most one is scheduled at a time.
   */
  private void scheduleToReadDeviceStatus(boolean startImmediately){
    Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
    // One-shot, not repeating: each status read is scheduled again by the flows that finish a
    // transfer, a connection or a status read. The delay is TIMER_PERIOD ms unless
    // startImmediately is set, and the task runs on the timer thread.
    if (timer != null) timer.cancel();
    // Each call makes a new non-daemon Timer thread; the cancel above ends the previous one.
    timer = new Timer(false);
    timer.schedule(new TimerTask(){
      public void run() {
          readStatusFromDevice();
      }
    }, (startImmediately ? 0 : TIMER_PERIOD));
  }
  
  /**
   * Spinner entries are seconds as Float; the result is milliseconds, so 0.5 gives 500. The float
   * is truncated to int.
   */
  private int getPumpTime(){
    Spinner spinner = (Spinner)findViewById(R.id.pumpTimeSpinner);
    return (int)(((Float)spinner.getSelectedItem()).floatValue()*1000.0);
  }

  /**
   * Starts at the default index, then scans every entry and keeps the last whose millisecond value
   * is at most time. For example, entries of 100, 200 and 300 ms with time 250 end on index 1. If
   * time is below every entry, the default stays.
   */
  private void setPumpTime(int time){
    Spinner spinner = (Spinner)findViewById(R.id.pumpTimeSpinner);
    spinner.setSelection(AccelEnrichmentData.getDefaultPumpTimeIndex());
    for(int i = 0; i < spinner.getAdapter().getCount(); ++i){
      if(time >= (int)(((Float)spinner.getAdapter().getItem(i)).floatValue()*1000.0)){
        spinner.setSelection(i);
      }
    }
  }

  /**
   * Converts the millisecond entries to seconds for display, so 1500 shows as 1.5; getPumpTime
   * multiplies back by 1000.
   */
  private void initPumpTime(){
    int[] entries = AccelEnrichmentData.getPumpTimeEntries();
    Float[] list = new Float[entries.length];
    for(int i = 0; i < entries.length; ++i){
      list[i] = (float)(entries[i] / 1000.0);
    }
    ArrayAdapter<Float> adapter = new ArrayAdapter<Float>(this, android.R.layout.simple_spinner_item, list);
    Spinner spinner = (Spinner)findViewById(R.id.pumpTimeSpinner);
    spinner.setAdapter(adapter);
    spinner.setSelection(AccelEnrichmentData.getDefaultPumpTimeIndex());
  }
  
  /**
   * Only logs chart bounds and scroll position; scrolling changes nothing else.
   */
  @Override
  public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
    Logger.v(LOG_TAG, "chartView top/bottom = "+ pumpQuantityChartView.getTop()+"/"+accelEnrichmentChartView.getBottom());
    Logger.v(LOG_TAG, "scroll to  = "+ y);
  } 

  /**
   * The template names travel in the fragment's arguments, so they are still there when the dialog
   * is created again.
   */
  public static class selectTemplateDialogFragment extends DialogFragment {
    public static selectTemplateDialogFragment newInstance(String[] list) {
      selectTemplateDialogFragment frag = new selectTemplateDialogFragment();
      Bundle args = new Bundle();
      args.putStringArray("list", list);
      frag.setArguments(args);
      return frag;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // テンプレートを選択する
      final String[] templateList = getArguments().getStringArray("list");

      Dialog dialog = new AlertDialog.Builder(getActivity())
      .setTitle(R.string.title_template_selection)
      .setItems(templateList,
          new DialogInterface.OnClickListener() {
        // which indexes the list shown. A chosen template is loaded through the hosting activity,
        // and the dialog closes either way.
        public void onClick(DialogInterface dialog, int which) {
          // Click item name
          if(templateList != null){
            String template = templateList[which];
            if(template != null){
              AccelEnrichmentSettingActivity activity = (AccelEnrichmentSettingActivity)getActivity();
              activity.doInitTemplateData(template);
            }
          }
          dismiss();
        }
      }
          ) .create();
      return dialog;
    }
    /**
     * Backing out of the template list resumes status polling.
     */
    public void onCancel(DialogInterface dialog) {
      ((AccelEnrichmentSettingActivity)getActivity()).scheduleToReadDeviceStatus(false);
    }
  }

  /**
   * Copies the chosen template from the template extract, then doInitData loads the "default" data
   * set and resets its metadata. The comment is written afterwards, so the reset does not wipe it.
   */
  protected void doInitTemplateData(String dataTitle){
    DataManager manager = this.getDataManager();

        try{
          // A copy failure is shown and the current data kept.
          manager.copyDataFromExtract("template", dataTitle);
        } catch (Exception e){
          Logger.e("Activity", "failed in reading current data", e);
          error(getString(R.string.message_error_read));
          return;
        }
    doInitData();
    getInOutData().setComment("Original from " + dataTitle);
  }

  /**
   * These codes are the values executeDeviceCmd and onPrepared test in cmdTargetBlutooth: read 3,
   * write 2, verify 8.
   */
  @Override
  protected int getDeviceReadCMD() {
    return 3;
  }
  
  @Override
  protected int getDeviceWriteCMD() {
    return 2;
  }

  @Override
  protected int getDeviceVerifyCMD() {
    return 8;
  }

  /**
   * Lets the user pick the device map to work on. Item 0 is map 0 and item 1 is map 1, and the
   * index goes straight to onPrepared as the target map.
   */
  public static class choiseTargetDialogFragment extends DialogFragment {

    public Dialog onCreateDialog(Bundle savedInstanceState) {
      String TARGET_LIST [] = {getString(R.string.action_map0), getString(R.string.action_map1)};

      Dialog dialog = new AlertDialog.Builder(getActivity())
      .setTitle(R.string.action_choice)
      .setItems(TARGET_LIST,
          new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          AccelEnrichmentSettingActivity activity = (AccelEnrichmentSettingActivity)getActivity();
          // Click item name
          activity.onPrepared(which);
          dismiss();
        }
      }
          ) .create();
      return dialog;
    }
  }
}
