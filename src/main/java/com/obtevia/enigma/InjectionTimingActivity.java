/*
 * Lets the user edit a grid of injection timing values and two cam angles, saves them as named
 * data files, and moves them to and from a device over the open connection. The
 * InjectionTimingModel is the one shared state: it backs the grid adapter, is returned as the
 * InOutData that loading and saving work on, and is the payload of every reader, writer and
 * verifier. Device work is a chain of transmits whose callbacks come back through onCompleted,
 * onInCompleted and onErrored. A RequestConnection leads to executeDeviceCmd, which either reads
 * device parameters for a pending read, write or verify, or starts status polling. The parameter
 * read leads to an optional map choice and then onPrepared, which starts the transfer, and a
 * finished write is always followed by a verify. The timer field holds the one pending status poll
 * and is cancelled before each transfer and on pause.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.util.DeviceUtils;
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
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.io.InjectionTimingDataManager;
import com.obtevia.enigma.model.InjectionTimingModel;
import com.obtevia.enigma.widget.InjectionTimingAdapter;

import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the scroll listener, the adapter's value listener and the callback passed to every
 * transmit it starts, so all device results for this screen arrive back in this instance.
 */
public class InjectionTimingActivity extends AbstractActivity implements ObservableScrollView.ScrollViewListener,InjectionTimingAdapter.OnValueChanged, DeviceTransmitCallback {

    private static final String LOG_TAG="InjectionTimingActivity";

    public static final String SRC_ACTIVITY = "SrcActivity";
    /**
     * Margins in dp, converted to pixels in layoutGridView and counted on both sides of each grid
     * cell.
     */
    private static final int SETTING_EDIT_HOR_MARGIN = 5;
    private static final int SETTING_EDIT_VER_MARGIN = 5;

    private InjectionTimingAdapter adapter;

    private InjectionTimingModel model;

    /**
     * Created when the activity is constructed, so runnables posted to it run on the main thread,
     * where the grid and adapter may be touched.
     */
    Handler handler = new Handler();


    /**
     * Delay in milliseconds before the next status poll, counted from the moment it is scheduled.
     */
    private static final int TIMER_PERIOD = 5000;
    /**
     * Null when no status poll is pending, and at most one Timer at a time, because every new
     * schedule cancels the previous one.
     */
    Timer timer;

    /**
     * True only while a verify runs straight after a write. It is handed to DeviceVerifyer and
     * decides whether the write-completed or the verify-completed notice is shown.
     */
    private boolean writeAfterVerifyFlg = false;

    /**
     * Reset on every resume so the grid is measured and laid out again at the next window focus.
     */
    private boolean isLayouted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // Built before the layout and adapter because the adapter takes the model's collections
        // and getInOutData returns this same object.
        model = new InjectionTimingModel(this.getApplicationContext(),
                (BaseApplication) this.getApplication());

        setContentView(R.layout.injection_timing);

        getSupportActionBar().setTitle(R.string.title_injection_timing);


        ObservableScrollView osv = (ObservableScrollView) findViewById(R.id.injectionTimingScrollView);
        osv.setOnScrollViewListener(this);

        ((EditText) findViewById(R.id.openCamEditText)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // The text is in display units and the model stores tenths as int, truncated
                    // toward zero: "12.34" gives 123.4 and becomes 123. Empty or non-numeric text
                    // throws NumberFormatException, which is swallowed, so the model keeps its
                    // last value while the user types.
                    Float f = Float.valueOf(s.toString());
                    int value = (int) (f * 10);


                    // Out-of-range input is clamped, not rejected, so the model always stays
                    // within the model's open-cam limits even though the text field may show
                    // something else.
                    if (value >InjectionTimingModel.getOpenCamMax())
                        value = InjectionTimingModel.getOpenCamMax();

                    if (value < InjectionTimingModel.getOpenCamMin())
                        value = InjectionTimingModel.getOpenCamMin();

                    model.setOpenCam(value);

                    // Both angles go to the adapter together so the cells are redrawn against the
                    // current pair, not only the edited one.
                    adapter.setCamAngle(model.getOpenCam(), model.getCloseCam());
                    adapter.notifyDataSetChanged();

                }
                catch( NumberFormatException e) {

                }
            }
        });


        ((EditText) findViewById(R.id.closeCamEditText)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Same conversion as the open cam field: display units times 10, truncated to
                    // an int of tenths.
                    Float f = Float.valueOf(s.toString());
                    int value = (int) (f * 10);


                    // Clamped to the close-cam limits before it is stored.
                    if (value >InjectionTimingModel.getCloseCamMax())
                        value = InjectionTimingModel.getCloseCamMax();

                    if (value < InjectionTimingModel.getCloseCamMin())
                        value = InjectionTimingModel.getCloseCamMin();

                    model.setCloseCam(value);

                    adapter.setCamAngle(model.getOpenCam(), model.getCloseCam());
                    adapter.notifyDataSetChanged();

                }
                catch( NumberFormatException e) {

                }
            }
        });


        TextView openCamTailText = ((TextView) findViewById(R.id.openCamTailText));
        // The tail labels show the allowed range in display units, with the tenths limits divided
        // by 10, so a limit of 1200 is shown as 120.0.
        openCamTailText.setText(getString(R.string.tail_label_open_cam_timing, InjectionTimingModel.getOpenCamMin() / 10f, InjectionTimingModel.getOpenCamMax() / 10f));

        TextView closeCamTailText = ((TextView) findViewById(R.id.closeCamTailText));
        closeCamTailText.setText(getString(R.string.tail_label_close_cam_timing, InjectionTimingModel.getCloseCamMin() / 10f, InjectionTimingModel.getCloseCamMax() / 10f));

        GridView gridView = (GridView) findViewById(R.id.injectionTimingGridView);

        // The adapter shares the model's collections, and setOnValueChanged routes every cell edit
        // into valueChanged below.
        adapter = new InjectionTimingAdapter(this,
                R.layout.edit_injection_timing, model.getCollections());

        adapter.setOnValueChanged(this);

        gridView.setAdapter(adapter);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Forces layoutGridView to run again on the next focus gain, since the scroll view may
        // have a different size after the activity resumes.
        isLayouted = false;

        // Status polling only starts here if a connection is already open; otherwise the connect
        // flow starts it later through executeDeviceCmd.
        if(getBluetoothConnection() != null && getBluetoothConnection().isOpened())
            readStatusFromDevice();

        BaseApplication app = (BaseApplication) this.getApplication();
        Intent intent = getIntent();
        Bundle b = intent.getExtras();

        // Reloads the current data into the model before the grid and text fields are refreshed
        // from it.
        loadData();
        // Setting the two EditText values below fires their watchers, which parse the one-decimal
        // text back into the model and refresh the adapter once more. The formatted text matches
        // the stored tenths, so the value is unchanged.
        adapter.setCamAngle(model.getOpenCam(),model.getCloseCam());
        adapter.notifyDataSetChanged();


        ((EditText) findViewById(R.id.openCamEditText)).setText(String.format(Locale.US, "%.1f", model.getOpenCam() / 10f));
        ((EditText) findViewById(R.id.closeCamEditText)).setText(String.format(Locale.US, "%.1f", model.getCloseCam() / 10f));


    }

    @Override
    public void onPause() {
        // Edits are saved before anything else, then the pending poll is cancelled and the pending
        // device command cleared, so no poll or pending command carries over from the paused
        // screen.
        saveData();

        if( timer != null ) {
            timer.cancel();
            timer = null;
        }

        cmdTargetBlutooth = 0;

        hideProgress();

        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Coming back with RESULT_SELECT_MODEL resets the data to the default set; any other
        // result goes to the base class.
        if (resultCode == ListSelectActivity.RESULT_SELECT_MODEL) {
            doInitData();
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The scroll view has its measured size only once the window has focus. The flag keeps
        // later focus changes from redoing the layout.
        if(hasFocus && !isLayouted) {
            GridView gridView = (GridView) findViewById(R.id.injectionTimingGridView);
            // This local adapter hides the field but is the same instance that onCreate attached
            // to the grid.
            InjectionTimingAdapter adapter = (InjectionTimingAdapter) gridView.getAdapter();
            layoutGridView(gridView, adapter);
            isLayouted = true;
        }
    }

    @Override
    protected void loadData() {
        super.loadData();

        // Reads the current data file from a freshly created manager (see getDataManager) to get
        // its display name for the bar title.
        DataFile currentDataFile = getDataManager().getCurrentDataFile();
        getInOutData().setApplicationName(getApplicationName());
        String version = getInOutData().getVersion();
        String modelName = getInOutData().getModelName();

        // Only empty metadata is filled from the application's values; a version or model name
        // already stored in the data is kept.
        if(version == null || version.equals("")) {
            getInOutData().setVersion(getDataVersion());
        }
        if(modelName == null || modelName.equals("")) {
            getInOutData().setModelName(getDataModelName());
        }
        if(currentDataFile.getDisplayName() != null && currentDataFile.getDisplayName().length() > 0) {
            setBarTitle(currentDataFile.getDisplayName());
        } else {
            setBarTitle(getString(R.string.title_injection_timing));
        }

    }

    @Override
    protected void addCorrectionMenuItem(SubMenu correctionMenu) {
        super.addCorrectionMenuItem(correctionMenu);
        // Each correction item is forced into the action bar, and the entry for the injection
        // timing map is disabled on this screen.
        for(int i = 0; i <correctionMenu.size();i++) {
            MenuItem item = correctionMenu.getItem(i);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            switch(item.getItemId()) {
                case R.id.action_injection_timing_map:
                    item.setEnabled(false);
                    break;
            }
        }
    }

    @Override
    protected void addOptionMenuItem(SubMenu optionMenu) {
        super.addOptionMenuItem(optionMenu);
        // The order arguments fix the menu positions: detail, data list, save and init take 1 to
        // 4, then read 10, write 11, verify 12, connect 13 and disconnect 14.
        optionMenu.add(Menu.FIRST, R.id.action_detail, 1, "detail");
        optionMenu.add(Menu.FIRST, R.id.action_datalist, 2, "datalist");
        optionMenu.add(Menu.FIRST, R.id.action_save_data, 3, "savedata");
        optionMenu.add(Menu.FIRST, R.id.action_init_data, 4, "initdata");
        optionMenu.add(Menu.FIRST, R.id.action_connect_device, 13, "device_list");
        optionMenu.add(Menu.FIRST, R.id.action_write, 11, "write");
        optionMenu.add(Menu.FIRST, R.id.action_read, 10, "read");
        optionMenu.add(Menu.FIRST, R.id.action_verify, 12, "verify");
        optionMenu.add(Menu.FIRST, R.id.action_disconnect_device, 14, "disconnect_device");
        // Items added by the base class go through this loop too, and are only retitled if their
        // id matches one of these cases.
        for(int i = 0; i <optionMenu.size();i++) {
            MenuItem item = optionMenu.getItem(i);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            switch(item.getItemId()) {
                case R.id.action_datalist:
                    item.setTitle(R.string.action_datalist_injection_timing);
                    item.setEnabled(true);
                    break;
                case R.id.action_save_data:
                    item.setTitle(getString(R.string.action_save_data_injection_timing));
                    item.setEnabled(true);
                    break;
                case R.id.action_connect_device:
                    item.setTitle(getString(R.string.action_connect_enigma, "FICON"));
                    item.setEnabled(true);
                    break;
                case R.id.action_disconnect_device:
                    item.setTitle(getString(R.string.action_disconnect_enigma, "FICON"));
                    item.setEnabled(true);
                    break;
                case R.id.action_write:
                    item.setTitle(getString(R.string.action_write_injection_timing, "FICON"));
                    item.setEnabled(true);
                    break;
                case R.id.action_read:
                    item.setTitle(getString(R.string.action_read_injection_timing, "FICON"));
                    item.setEnabled(true);
                    break;
                case R.id.action_verify:
                    item.setTitle(getString(R.string.action_verify_injection_timing, "FICON"));
                    item.setEnabled(true);
                    break;
                case R.id.action_init_data:
                    // The title depends on hasTemplate, the same condition initData uses to choose
                    // between the template picker and the confirm dialog.
                    item.setTitle(hasTemplate()? R.string.action_template_data_injection_timing : R.string.action_init_data_injection_timing);
                    item.setEnabled(true);
                    break;
                case R.id.action_detail:
                    item.setTitle(R.string.action_detail);
                    item.setEnabled(true);
                    break;
            }
        }
    }

    @Override
    protected void initData() {
        // With templates available, the user picks one and doInitTemplateData copies it in; no
        // confirmation is asked on this path.
        if(((BaseApplication) getApplication()).hasTemplate()) {
            selectTemplateDialogFragment fragment = selectTemplateDialogFragment.newInstance(getDataManager().extractList("template"));
            fragment.show(getSupportFragmentManager(), "templateSelect");
        }
        else {
            String message = getString(R.string.message_confirm_init_data);


            // Without templates, resetting needs confirmation: OK calls doInitData and Cancel
            // leaves the data untouched.
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.title_confirm_delete)
                    .setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.action_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doInitData();
                                }
                            })
                    .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
            return;
        }
    }
    /**
     * Resets the screen to the "default" data set and stamps it as a new, unsaved map. It is used
     * by the confirm dialog, by onActivityResult and, after a template copy, by
     * doInitTemplateData.
     */
    protected void doInitData() {

        BaseApplication app = (BaseApplication) this.getApplication();
        DataManager dataManager = getDataManager();

        // If the default set cannot be selected, an error is shown and the current data and fields
        // stay as they were.
        try {
            dataManager.setCurrentDataName("default");
        } catch (IOException e) {
            error(getString(R.string.message_error_read));
            return;
        }
        // loadData reads the default set into the model first, so the metadata written below
        // overwrites what was loaded, not the earlier file's values.
        loadData();

        // An empty saved time and comment mark the data as never written to the device;
        // doInitTemplateData fills the comment in afterwards.
        getInOutData().setApplicationName(getApplicationName());
        getInOutData().setVersion(getDataVersion());
        getInOutData().setSavedTime("");
        getInOutData().setModelName(getDataModelName());
        getInOutData().setTitle(getString(R.string.new_map_title));
        getInOutData().setComment("");

        // The cam fields and grid are refreshed from the model, and setting the text fires the
        // watchers, which store the same tenths back.
        adapter.setCamAngle(model.getOpenCam(), model.getCloseCam());
        adapter.notifyDataSetChanged();
        ((EditText) findViewById(R.id.openCamEditText)).setText(String.format(Locale.US, "%.1f", model.getOpenCam() / 10f));
        ((EditText) findViewById(R.id.closeCamEditText)).setText(String.format(Locale.US, "%.1f", model.getCloseCam() / 10f));

    }
    @Override
    protected DataManager getDataManager() {
        // Creates a new InjectionTimingDataManager on every call, so callers that need the manager
        // more than once keep the returned instance in a local.
        return new InjectionTimingDataManager(this,
                (BaseApplication) this.getApplication());
    }

    @Override
    protected InOutData getInOutData() {
        // The model itself is the InOutData, so titles, versions and saved times set through
        // getInOutData land in the object that the grid and the device transfers use.
        return model;
    }

    @Override
    protected void executeDeviceCmd() {
        // Does nothing without an open connection.
        if(getBluetoothConnection() == null || !getBluetoothConnection().isOpened()) return;
        // 2, 8 and 3 are the values returned by getDeviceWriteCMD, getDeviceVerifyCMD and
        // getDeviceReadCMD. A pending transfer first reads device parameters; any other value,
        // such as the 0 set after a transfer starts, only resumes status polling.
        if(cmdTargetBlutooth == 2 || cmdTargetBlutooth == 8
                || cmdTargetBlutooth == 3) {
            onRequestConnectionRecieved();
        } else {
            setReadingStatus(true);
            scheduleToReadDeviceStatus(false);
        }

    }

    @Override
    protected void startToWriteDataToDevice() {
        // The pending status poll is cancelled before the base class starts the command, so no
        // scheduled read fires while the user starts a transfer.
        if( timer != null ) {
            timer.cancel();
            timer = null;
        }
        super.startToWriteDataToDevice();
    }

    @Override
    protected void startToReadDataFromDevice() {
        if( timer != null ) {
            timer.cancel();
            timer = null;
        }
        super.startToReadDataFromDevice();
    }

    @Override
    protected void startToVerifyDataFromDevice() {
        if( timer != null ) {
            timer.cancel();
            timer = null;
        }
        super.startToVerifyDataFromDevice();
    }

    @Override
    public void onScrollChanged(ObservableScrollView sv, int l, int t, int oldl, int oldt) {
    }



    /**
     * Command codes for this screen, compared against cmdTargetBlutooth in executeDeviceCmd and
     * onPrepared.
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
     * Routes a finished transmit by its type to the next step of the chain, then updates the
     * connection display.
     */
    @Override
    public void onCompleted(AbstractDeviceTransmit transmit) {
        Logger.v(LOG_TAG, "onComplete!!");
        super.onCompleted(transmit);

        // A completed RequestConnection leads to executeDeviceCmd, which chooses between a
        // parameter read and status polling.
        if (transmit instanceof RequestConnection) {
            executeDeviceCmd();
        } else if (transmit instanceof DeviceReader) {
            onRead((DeviceReader)transmit);
        } else if (transmit instanceof DeviceWriter) {
            onWrite((DeviceWriter)transmit);
        } else if (transmit instanceof DeviceVerifyer) {
            onVerify((DeviceVerifyer) transmit, true);
        } else if (transmit instanceof ParameterReader) {
            Logger.v(LOG_TAG, "onComplete 2 !!");
            unfixScreenOrientation();
            onParametersRead((ParameterReader)transmit);
            if(getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
                isPaused();
            }
        } else if (transmit instanceof StatusReader && !isPaused()) {
            scheduleToReadDeviceStatus(false);
        } else {
            super.onCompleted(transmit);
        }
        showConnectionStatus();
    }
    /**
     * Routes a transmit that ended incomplete the same way as onCompleted, except that a verify is
     * reported as failed. Parameter and status reads fall through to the base class here.
     */
    @Override
    public void onInCompleted(AbstractDeviceTransmit transmit) {
        Logger.v(LOG_TAG, "onComplete!!");
        super.onCompleted(transmit);

        if (transmit instanceof RequestConnection) {
            executeDeviceCmd();
        } else if (transmit instanceof DeviceReader) {
            onRead((DeviceReader)transmit);
        } else if (transmit instanceof DeviceWriter) {
            onWrite((DeviceWriter)transmit);
        } else if (transmit instanceof DeviceVerifyer) {
            onVerify((DeviceVerifyer) transmit, false);
        } else {
            super.onCompleted(transmit);
        }
        showConnectionStatus();
    }

    @Override
    public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error) {
        // If a status read fails, the connection is dropped and the timer cancelled and cleared.
        super.onErrored(transmit, error);
        if (transmit instanceof StatusReader) {
            StatusReader statusReader = (StatusReader)transmit;
            if (getBluetoothConnection() != null) {
                getBluetoothConnection().disconnect();
                setBluetoothConneciton(null);
            }
            if (timer != null) timer.cancel();
            timer = null;
            setCurrentDevice(null);
        }
    }

    /**
     * Progress from the running transmit is passed straight to the progress display.
     */
    @Override
    public void onStatus(AbstractDeviceTransmit transmit, int progress) {
        valueProgress(progress);
    }
    /**
     * Called by the adapter when a cell value is edited, with the cell's position in the model.
     */
    @Override
    public void valueChanged(final Integer value,final int position) {

        // The update is posted to the main-thread handler, so the model and grid change after the
        // adapter's callback has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A non-null value equal to the stored one is ignored; otherwise a null value is
                // stored as 0.
                if (value != null && model.getValue(position) == value ) {
                    return;
                }
                model.setValue(value==null? 0 : value , position );

                GridView gridView = (GridView) findViewById(R.id.injectionTimingGridView);

                View view = gridView.getChildAt(position);

                InjectionTimingAdapter adapter = (InjectionTimingAdapter) gridView.getAdapter();

                // Binding the cell's existing child view again through getView redraws only that
                // cell, without notifying the whole grid.
                adapter.getView(position, view, gridView);

            }
        });


    }

    // - Device Operation
    private void onRequestConnectionRecieved() {
        // Connection confirmed with a transfer pending, so device parameters are read first; the
        // result arrives in onParametersRead.
        readParameters();
        return;
    }

    /**
     * Runs after the parameter read. It decides whether the user has to choose a target map before
     * the pending transfer starts.
     */
    private void onParametersRead(ParameterReader transmit) {
        hideProgress();
        Logger.v(LOG_TAG, "onComplete - onCompleted reading to device.");

        // When the device reports map selection, the user picks map 0 or 1 in
        // choiseTargetDialogFragment; otherwise map 0 is used directly.
        Boolean selectMap = transmit.getParameters().isMapSelect();

        showConnectionStatus();

        unfixScreenOrientation();

        if (selectMap) {
            choiseTargetDialogFragment fragment = new choiseTargetDialogFragment();
            fragment.show(getSupportFragmentManager(), "choiseTarget");
        } else {
            onPrepared(0);
        }
        return;
    }


    /**
     * Stores the chosen map in the model, where the prepare methods read it for their progress
     * messages, then starts the transfer matching the pending command.
     */
    private void onPrepared(int whitchMap) {
        model.setTargetMap(whitchMap);
        // Each branch clears cmdTargetBlutooth after starting, so the next RequestConnection only
        // resumes polling instead of repeating the transfer.
        if (cmdTargetBlutooth == 2) {
            onPreparedWriting();
            cmdTargetBlutooth = 0;
        } else if (cmdTargetBlutooth == 3) {
            onPreparedReading();
            cmdTargetBlutooth = 0;
        } else if (cmdTargetBlutooth == 8) {
            writeAfterVerifyFlg = false;
            onPreparedVerifying();
            cmdTargetBlutooth = 0;
        } else {
            // With no matching pending command, the screen goes back to polling device status.
            setReadingStatus(true);
            scheduleToReadDeviceStatus(false);
        }
    }

    /**
     * Stops polling so no status read runs alongside the parameter read, then starts a
     * ParameterReader that completes back into onCompleted.
     */
    private void readParameters() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        showHorizontalProgress(
                getString(R.string.message_progress_confirm_enigma, "FICON"));
        SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
        ParameterReader parameterReader = new ParameterReader(transmit, this, getConnectionSocketNo());

        // An empty DeviceParameters is filled by the reader and read back in onParametersRead
        // through getParameters().
        DeviceParameters parameters = new DeviceParameters();
        parameterReader.setParameters(parameters);

        Logger.v(LOG_TAG, "onComplete - ParameterReader start");
        parameterReader.start();
    }

    /**
     * Writes the model to the device on the chosen map. On completion, onWrite stores the device's
     * saved time and starts a verify.
     */
    private void onPreparedWriting() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        DataManager dataManager = getDataManager();
        DataFile dataFile = dataManager.getCurrentDataFile();
        // The title written with the model is set to the current file's display name just before
        // the model is handed to the writer.
        getInOutData().setTitle(dataFile.getDisplayName());

        showHorizontalProgress(getString(model.getTargetMap() == 0? R.string.message_progress_write_to_map0 : R.string.message_progress_write_to_map1,
                "FICON"));
        SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
        DeviceWriter writer = new DeviceWriter(transmit, this, getConnectionSocketNo());
        writer.setDeviceData(model);

        writer.start();
    }

    /**
     * Reads the device data into the model on the chosen map. On completion, onReadingCompleted
     * saves it and refreshes the screen.
     */
    private void onPreparedReading() {
        SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        showHorizontalProgress(getString(model.getTargetMap() == 0? R.string.message_progress_read_from_map0 : R.string.message_progress_read_from_map1,
                "FICON"));

        DeviceReader reader = new DeviceReader(transmit, this, getConnectionSocketNo());
        reader.setDeviceData(model);

        Logger.v(LOG_TAG, "onPreparedReading");
        reader.start();
    }

    /**
     * Compares the model with the device's data on the chosen map, and passes writeAfterVerifyFlg
     * so the verifier knows whether it follows a write.
     */
    private void onPreparedVerifying() {

        SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        showHorizontalProgress(getString(model.getTargetMap() == 0? R.string.message_progress_verify_with_map0 : R.string.message_progress_verify_with_map1,
                "FICON"));

        DeviceVerifyer verifyer = new DeviceVerifyer(transmit, this, getConnectionSocketNo());
        verifyer.setDeviceData(model, writeAfterVerifyFlg);

        Logger.v(LOG_TAG, "onPreparedVerifying");
        verifyer.start();
    }

    /**
     * The reader has already filled the model, so only the finishing steps are left.
     */
    private void onRead(DeviceReader transmit) {
        onReadingCompleted();
    }

    /**
     * A finished write never ends the chain. It records the device's saved time and sets the flag,
     * so the verify that follows reports a completed write.
     */
    private void onWrite(DeviceWriter transmit) {
        hideProgress();
        getInOutData().setSavedTime(transmit.getDaticeData().getDeviceSavedTime());
        writeAfterVerifyFlg = true;
        onPreparedVerifying();
    }

    /**
     * Finishes a read: resumes polling, saves the read data, reloads it and refreshes the bar
     * title, grid and cam fields.
     */
    private void onReadingCompleted() {
        Logger.v(LOG_TAG, "onReadingCompleted");

        hideProgress();

        // Polling resumes first, so it continues even if saving fails below.
        scheduleToReadDeviceStatus(false);

        DataManager manager = getDataManager();
        try {
            // An untitled map is read into the current data set. If renaming the current data after
            // a read title fails, the read is dropped and the current data loaded again, unchanged.
            String title = getInOutData().getTitle();
            if (title != null && title.length() > 0) manager.setCurrentDataName(title);
        } catch (IOException e) {
            error(getString(R.string.message_error_save));
            loadData();
            unfixScreenOrientation();
            return;
        }

        // The read data is saved under the name just selected, or under the current name when the
        // read title was empty.
        saveData();

        DataFile dataFile = manager.getCurrentDataFile();
        if(dataFile.getDisplayName() != null && dataFile.getDisplayName().length() >0)
            setBarTitle(dataFile.getDisplayName() + " - " + getString(R.string.title_injection_delay));
        else
            setBarTitle(getString(R.string.title_injection_delay));

        // The model is reloaded from what was just saved, and the grid refresh is posted to the
        // main thread.
        loadData();
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.setCamAngle(model.getOpenCam(), model.getCloseCam());
                adapter.notifyDataSetChanged();
            }
        });

        // The screen orientation stays fixed until the user dismisses the notice.
        notice(getString(R.string.message_notice_read_completed),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        unfixScreenOrientation();
                    }
                });

        ((EditText) findViewById(R.id.openCamEditText)).setText(String.format(Locale.US, "%.1f", model.getOpenCam()/10f));
        ((EditText) findViewById(R.id.closeCamEditText)).setText(String.format(Locale.US, "%.1f", model.getCloseCam()/10f));
    }

    /**
     * Ends a verify with a notice for one of three cases: write completed, verify completed, or
     * verify failed. In every case polling resumes and the orientation is released when the notice
     * is dismissed.
     */
    private void onVerify(DeviceVerifyer transmit, boolean isComplete) {
        hideProgress();

        scheduleToReadDeviceStatus(false);

        // isComplete comes from which callback delivered the verifier: true from onCompleted,
        // false from onInCompleted.
        if (isComplete) {
            Logger.v(LOG_TAG, "onCompleted verifying from device.");
            if (writeAfterVerifyFlg) {
                notice(getString(R.string.message_notice_write_completed), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        unfixScreenOrientation();
                    }
                });
            } else {

                notice(getString(R.string.message_notice_verify_completed_enigma,
                        "FICON"),
                        new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        unfixScreenOrientation();
                    }
                });
            }
        } else {
            Logger.v(LOG_TAG, "onInCompleted verifying from device.");
            notice(getString(R.string.message_error_verify_enigma,
                    "FICON"), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    unfixScreenOrientation();
                }
            });
        }
    }

    /**
     * Sizes the grid to show every row inside the scroll view, using the scroll view's measured
     * size and the adapter's cell size. The width must hold at least one cell plus margins, since
     * the row count divides by numColumns.
     */
    private void layoutGridView(GridView gridView, InjectionTimingAdapter adapter) {
        ScrollView scrollView = (ScrollView) findViewById(R.id.injectionTimingScrollView);
        int scrollHeight = scrollView.getHeight();
        int scrollWidth = scrollView.getWidth();
        Logger.v(LOG_TAG, "scrollView height/width = " + scrollHeight + "/" + scrollWidth);

        int cellWidth = adapter.getWidth();
        int cellHeight = adapter.getHeight();
        int horizontalSpace = DeviceUtils.dpiToPx(SETTING_EDIT_HOR_MARGIN, this);
        int verticalSpace = DeviceUtils.dpiToPx(SETTING_EDIT_VER_MARGIN, this);

        int maxGridWidth = scrollWidth;

        // Whole cells per row, margins included: a width of 1080 with 200-pixel cells and 10-pixel
        // spacing gives 1080 / 220 = 4 columns.
        int numColumns = maxGridWidth / (cellWidth + horizontalSpace * 2);

        int size = adapter.getCount();

        gridView.setNumColumns(numColumns);

        LinearLayout.LayoutParams gridLayout = (LinearLayout.LayoutParams) gridView.getLayoutParams();
        // The row count is rounded up: 18 cells in 4 columns gives 4 full rows plus 1 partial row,
        // so 5 rows.
        int lineCount = size / numColumns + (size % numColumns > 0 ? 1 : 0);
        // With 5 rows, 80-pixel cells and 10-pixel vertical spacing, the height is 5 * (80 + 12 +
        // 20) + 10 = 570 pixels.
        gridLayout.height = lineCount * (cellHeight + 12 + verticalSpace * 2) + 10;
        gridView.setLayoutParams(gridLayout);
    }

    /**
     * Every call in this class passes false, so each poll waits the full TIMER_PERIOD.
     */
    private void scheduleToReadDeviceStatus(boolean immediately) {
        Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");

        // Each call cancels the last Timer and creates a new non-daemon one that runs
        // readStatusFromDevice once, off the main thread, after 0 or TIMER_PERIOD ms. Each
        // completed status read schedules the next.
        if (timer != null) timer.cancel();
        timer = new Timer(false);
        timer.schedule( new TimerTask() {
            @Override
            public void run() {
                readStatusFromDevice();
            }
        }, immediately? 0:TIMER_PERIOD);

    }

    /**
     * Lets the user choose map 0 or 1 for the pending transfer. It must be shown from an
     * InjectionTimingActivity, since the activity is cast to that type.
     */
    public static class choiseTargetDialogFragment extends DialogFragment{

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The item index chosen is passed to onPrepared as the map number, so map0 must stay
            // first and map1 second.
            String[] items = {getString(R.string.action_map0), getString(R.string.action_map1)};
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.action_choice)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((InjectionTimingActivity)getActivity()).onPrepared( which);
                            dismiss();
                        }
                    })
                    .create();
        }

        /**
         * Backing out of the choice starts no transfer and goes back to status polling.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            ((InjectionTimingActivity)getActivity()).scheduleToReadDeviceStatus(false);
        }
    }

    /**
     * Copies the named template into the current data, then resets the screen as a new map that
     * records which template it came from.
     */
    protected void doInitTemplateData(String title) {

        DataManager dataManager = getDataManager();
        try {
            // Any exception from the copy is logged and shown as a read error, and doInitData is
            // not reached.
            dataManager.copyDataFromExtract("template", title);
        } catch (Exception e ) {
            Logger.e("Activity", "failed in reading current data", e);
            error(getString(R.string.message_error_read));
            return;
        }

        // The comment is set after doInitData, because doInitData clears it. A failed template
        // copy is shown above, and the current data kept.
        doInitData();
        getInOutData().setComment("Original from " + title);

    }

    /**
     * Shows the template names from the data manager and passes the picked name to
     * doInitTemplateData.
     */
    public static class selectTemplateDialogFragment extends DialogFragment {

        /**
         * The list goes into the arguments Bundle, which the fragment framework keeps across
         * recreation, unlike constructor parameters.
         */
        public static selectTemplateDialogFragment newInstance(String[] list) {
            selectTemplateDialogFragment f = new selectTemplateDialogFragment();

            // Supply the template list as an argument.
            Bundle args = new Bundle();
            args.putStringArray("list", list);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Read back from the arguments every time the dialog is built, so a recreated dialog
            // shows the same list.
            final String [] list = getArguments().getStringArray("list");
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.title_template_selection)
                    .setItems(list, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String target = null;
                            // A null list or a null entry only closes the dialog, and the data
                            // stays unchanged.
                            if( list != null) {
                                target =   list[which];
                                if (target != null) {
                                    ((InjectionTimingActivity) getActivity()).doInitTemplateData(target);
                                }
                            }
                            dismiss();
                        }
                    })
                    .create();
        }
    }

}
