/*
 * Shows one engine-map table as an editable grid and a line chart, and picks one of three variants
 * from the "datatype" intent extra. "FUEL" shows acceleration-off values. "IGNITION" shows dwell
 * settings plus an engine-temperature spark-delay grid and chart. Any other value shows dwell
 * adjustments. onCreate builds the data model, the chart models and the labels, and onResume loads
 * data and attaches grid adapters whose value callbacks update the chart models on the main
 * thread. The first window focus after each resume sizes the grids and charts. While a Bluetooth
 * connection is open, device status is read, and each completed read schedules the next one on a
 * Timer until a pause or a failed read.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obtevia.android.model.ChartModel;
import com.obtevia.android.util.DeviceUtils;
import com.obtevia.android.widget.LineChartView;
import com.obtevia.android.widget.ObservableScrollView;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.model.AccOffModel;
import com.obtevia.enigma.model.DwellAdjustModel;
import com.obtevia.enigma.model.DwellSettingModel;
import com.obtevia.enigma.model.EngineTempSparkDelayModel;
import com.obtevia.enigma.model.FuelDataModel;
import com.obtevia.enigma.model.IgnitionFullDataModel;
import com.obtevia.enigma.model.IgnitionSubDataModel;
import com.obtevia.enigma.widget.AccOffAdapter;
import com.obtevia.enigma.widget.DwellAdjustAdapter;
import com.obtevia.enigma.widget.DwellSettingAdapter;
import com.obtevia.enigma.widget.EngineTempSparkDelayAdapter;
import com.obtevia.enigma.widget.PumpAdapter;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The four adapter OnValueChanged interfaces are all met by just dwellChanged and tempChanged, so
 * every grid edit reaches the charts through these two methods.
 */
public class DwellActivity extends AbstractActivity implements ObservableScrollView.ScrollViewListener, DwellAdjustAdapter.OnValueChanged,
        DwellSettingAdapter.OnValueChanged, EngineTempSparkDelayAdapter.OnValueChanged, AccOffAdapter.OnValueChanged  {

    private static final String LOG_TAG = "DwellActivity";
    public static final String DATA_MODEL = "DataModel";
    /**
     * Key of the intent extra holding a Class object, which getDataManager instantiates by
     * reflection on every call.
     */
    public static final String DATA_MANAGER = "DataManager";
    public static final String SRC_ACTIVITY = "SrcActivity";

    /**
     * Chart height is its width times this ratio in portrait; a 1080 px wide chart gets 810 px of
     * height.
     */
    private static final float CHART_ASPECT_RATIO_WHEN_PORTRAIT = 3f/4f;
    private static final float CHART_ASPECT_RATIO_WHEN_LANDSCAPE = 1f/2f;
    /**
     * In dp, since layoutSurfaceView compares it against the view width converted from px to dp.
     */
    private static final int MAX_CHART_VIEW_WIDTH = 750;
    /**
     * Margin in dp on each side of a grid cell, converted to px and doubled per cell in
     * layoutGridView.
     */
    private static final int DWELL_EDIT_HOR_MARGIN = 5;
    private static final int DWELL_EDIT_VER_MARGIN = 5;
    /**
     * Delay in milliseconds between a finished status read and the next scheduled one.
     */
    private static final int TIMER_PERIOD = 5000;
    private LineChartView tempChartView;
    private LineChartView dwellChartView;

    /**
     * The pending one-shot status read. scheduleToReadDeviceStatus replaces it, and onPause and
     * onErrored cancel it and set it to null.
     */
    Timer timer;
    /**
     * Decides the variant everywhere via equals; it is read once from the intent in onCreate.
     */
    String datatype;
    private ChartModel dwellModel;
    /**
     * Set only for "IGNITION"; tempChanged and the temperature chart depend on it.
     */
    private ChartModel tempModel;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * main looper.
     */
    Handler handler = new Handler();

    /**
     * Cleared in onResume so that the next focus gain measures and sizes the views exactly once.
     */
    private boolean isLayouted = false;
    private InOutData inoutData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if(intent != null) {
            datatype = intent.getStringExtra("datatype");
        }

        setContentView(R.layout.dwell_temp);

        // dwellModel wraps the same dwell data list that onResume later hands to the grid adapter,
        // so edits and chart points refer to one list; temperature views are hidden for every
        // variant except "IGNITION".
        if (datatype.equals("FUEL")) {
            dataModel = new FuelDataModel(getApplicationContext(), (BaseApplication) getApplication());
            dwellModel = new AccOffModel(dataModel.getDwellDatas(), (BaseApplication) getApplication());
            ((TextView) findViewById(R.id.editDwellNoticeView)).setText(R.string.message_notice_edit_accoff);
            ((TextView) findViewById(R.id.dwellQuantityTitle)).setText(R.string.name_accoff);
            ((TextView) findViewById(R.id.tempTitle)).setVisibility(View.GONE);
            ((LineChartView) findViewById(R.id.tempChartView)).setVisibility(View.GONE);
            ((GridView) findViewById(R.id.tempGridView)).setVisibility(View.GONE);
        } else if (datatype.equals("IGNITION")) {
            dataModel = new IgnitionFullDataModel(getApplicationContext(), (BaseApplication) getApplication());
            dwellModel = new DwellSettingModel(dataModel.getDwellDatas(), (BaseApplication) getApplication());
            ((TextView) findViewById(R.id.editDwellNoticeView)).setText(R.string.message_notice_edit_setting);
            ((TextView) findViewById(R.id.dwellQuantityTitle)).setText(R.string.name_dwell_setting);
            // Only this branch builds a temperature chart model, from dataModel's temperature
            // list.
            tempModel = new EngineTempSparkDelayModel(dataModel.getTempDatas(), (BaseApplication) getApplication());
            ((TextView) findViewById(R.id.tempTitle)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tempTitle)).setText(R.string.name_engine_temp_spark_delay);
            ((LineChartView) findViewById(R.id.tempChartView)).setVisibility(View.VISIBLE);
            ((GridView) findViewById(R.id.tempGridView)).setVisibility(View.VISIBLE);
        } else {
            dataModel = new IgnitionSubDataModel(getApplicationContext(), (BaseApplication) getApplication());
            dwellModel = new DwellAdjustModel(dataModel.getDwellDatas(), (BaseApplication) getApplication());
            ((TextView) findViewById(R.id.editDwellNoticeView)).setText(R.string.message_notice_edit_adjust);
            ((TextView) findViewById(R.id.dwellQuantityTitle)).setText(R.string.name_dwell_adjust);
            ((TextView) findViewById(R.id.tempTitle)).setVisibility(View.GONE);
            ((LineChartView) findViewById(R.id.tempChartView)).setVisibility(View.GONE);
            ((GridView) findViewById(R.id.tempGridView)).setVisibility(View.GONE);
        }

        ActionBar actionBar = getSupportActionBar();
        if (datatype.equals("FUEL")) {
            actionBar.setTitle(R.string.title_accoff);
        } else if (datatype.equals("IGNITION")) {
            actionBar.setTitle(R.string.title_dwellSetting);
        }else {
            actionBar.setTitle( getString(R.string.title_dwellAdjust));
        }

        ((ObservableScrollView) findViewById(R.id.dwellScrollView)).setOnScrollViewListener(this);

        dwellChartView = (LineChartView) findViewById(R.id.dwellChartView);
        dwellChartView.setModel(dwellModel);
        // Font and axis note sizes are 16 dp converted to pixels for this device.
        dwellChartView.setFontSize(DeviceUtils.dpiToPx(16,this));
        dwellChartView.setXAxisNote(getString(R.string.note_chart_engine_speed));
        if (datatype.equals("FUEL")) {
            dwellChartView.setYAxisNote(getString(R.string.note_chart_accOff));
        } else if (datatype.equals("IGNITION")) {
            dwellChartView.setYAxisNote(getString(R.string.note_chart_dwell_setting));

            // tempChartView is looked up and configured only for "IGNITION" and stays null
            // otherwise, matching the guard in onWindowFocusChanged.
            tempChartView = (LineChartView) findViewById(R.id.tempChartView);
            tempChartView.setModel(tempModel);
            tempChartView.setFontSize(DeviceUtils.dpiToPx(16,this));
            tempChartView.setXAxisNote(getString(R.string.note_chart_engine_temp));
            tempChartView.setYAxisNote(getString(R.string.note_chart_spark_delay));
            tempChartView.setAxisNoteTextSize(DeviceUtils.dpiToPx(16, this));
        } else {
            dwellChartView.setYAxisNote(getString(R.string.note_chart_dwell_adjust));
        }
        dwellChartView.setAxisNoteTextSize(DeviceUtils.dpiToPx(16, this));
    }

    @Override
    public void onResume() {
        super.onResume();
        this.isLayouted = false;

        // Starts the first status read only when a connection exists and is open; later reads are
        // chained from onCompleted.
        if(this.getBluetoothConnection() != null && this.getBluetoothConnection().isOpened()) {
            readStatusFromDevice();
        }

        BaseApplication app = (BaseApplication) getApplication();

        if (datatype.equals("FUEL")) {
            setBarTitle(getString(R.string.title_accoff));
        } else if (datatype.equals("IGNITION")) {
            setBarTitle(getString(R.string.title_dwellSetting));
        }else {
            setBarTitle(getString(R.string.title_dwellAdjust));
        }

        Bundle b = getIntent().getExtras();

        // Data is loaded before the adapters are created from dataModel's lists below.
        loadData();

        GridView dwellGridView = (GridView) findViewById(R.id.dwellGridView);
        GridView tempGridView = (GridView) findViewById(R.id.tempGridView);

        // New adapters are built on every resume, each reporting edits back to this activity.
        if (datatype.equals("FUEL")) {
            AccOffAdapter adapter = new AccOffAdapter(this, R.layout.edit_dwell, dataModel.getDwellDatas());
            adapter.setOnValueChanged(this);
            dwellGridView.setAdapter(adapter);
        } else if (datatype.equals("IGNITION")) {
            DwellSettingAdapter adapter = new DwellSettingAdapter(this, R.layout.edit_dwell, dataModel.getDwellDatas());
            adapter.setOnValueChanged(this);
            dwellGridView.setAdapter(adapter);

            EngineTempSparkDelayAdapter tempAdapter = new EngineTempSparkDelayAdapter(this, R.layout.edit_dwell, dataModel.getTempDatas());
            tempAdapter.setOnValueChanged(this);
            tempGridView.setAdapter(tempAdapter);

        } else {
            DwellAdjustAdapter adapter = new DwellAdjustAdapter(this, R.layout.edit_dwell, dataModel.getDwellDatas());
            adapter.setOnValueChanged(this);
            dwellGridView.setAdapter(adapter);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onPause() {
        // Saves before super.onPause, then cancels the timer so no scheduled read fires while
        // paused.
        saveData();

        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Selecting a model resets to the default data directly, without the confirmation dialog
        // shown by initData.
        if (resultCode == ListSelectActivity.RESULT_SELECT_MODEL) {
            doInitData();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // View sizes are only known after layout, so sizing waits for the first focus gain after a
        // resume; isLayouted stops it from repeating on later focus changes.
        if (hasFocus && this.isLayouted == false) {
            // Modify the dimensions of views
            GridView dwellGridView = (GridView) findViewById(R.id.dwellGridView);
            // The adapter set in onResume is cast to PumpAdapter to read its cell width, height
            // and count.
            layoutGridView(dwellGridView, (PumpAdapter) dwellGridView.getAdapter());
            layoutSurfaceView(dwellChartView);
            if (datatype.equals("IGNITION")) {
                GridView tempGridView = (GridView) findViewById(R.id.tempGridView);
                layoutGridView(tempGridView, (PumpAdapter) tempGridView.getAdapter());
                layoutSurfaceView(tempChartView);
            }
            this.isLayouted = true;
        }
    }

    @Override
    protected void loadData() {
        super.loadData();

        DataFile file = getDataManager().getCurrentDataFile();
        // A non-empty display name from the current data file takes precedence over the variant
        // title; a null or empty name falls back to it.
        if(file.getDisplayName() != null && file.getDisplayName().length() > 0) {
            this.setBarTitle(file.getDisplayName());
        }
        else {
            if (datatype.equals("FUEL")) {
                setBarTitle(getString(R.string.title_accoff));
            } else if (datatype.equals("IGNITION")) {
                setBarTitle(getString(R.string.title_dwellSetting));
            }else {
                setBarTitle(getString(R.string.title_dwellAdjust));
            }
        }
    }

    @Override
    protected void addOptionMenuItem(SubMenu subMenu) {
        super.addOptionMenuItem(subMenu);

        // The "return" text is replaced by the loop below, which retitles and enables every
        // action_chart or action_sheet item and shows every item as an action.
        subMenu.add(Menu.FIRST, R.id.action_chart, 1, "return");

        for(int i = 0; i < subMenu.size(); i++) {
            MenuItem menuItem = subMenu.getItem(i);

            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            int itemId = menuItem.getItemId();
            switch (itemId) {
                case R.id.action_sheet:
                case R.id.action_chart:
                    menuItem.setTitle(R.string.action_return);
                    menuItem.setEnabled(true);
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each listed item closes this activity and returns to its caller;
        // super.onOptionsItemSelected is still called for every item, these included.
        switch (item.getItemId()) {
            case R.id.action_select_model:
            case R.id.action_enigma_setting:
            case R.id.action_mode_setting:
            case R.id.action_function_setting:
            case R.id.action_tps_setting:
            case R.id.action_pump:
            case R.id.action_meter:
            case R.id.action_chart:
            case R.id.action_sheet:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void initData() {
        BaseApplication app = (BaseApplication) getApplication();

        String message = getString(R.string.message_confirm_init_pump_data);
        // Only the OK button resets the data, through doInitData; Cancel just closes the dialog.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_confirm_delete)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doInitData();
                    }
                })
                .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    protected void doInitData() {
        BaseApplication app = (BaseApplication) getApplication();

        DataManager dataManager = getDataManager();

        try {
            // Switches to the data named "default"; if reading fails, an error is shown and
            // nothing below runs.
            dataManager.setCurrentDataName("default");
        } catch (IOException e) {
            error(getString(R.string.message_error_read));
            return;
        }

        loadData();

        // getInOutData returns dataModel itself, so these setters reset the metadata of the model
        // being shown.
        InOutData m = getInOutData();

        m.setSavedTime("");
        m.setModelName(getModel());
        m.setTitle(getString(R.string.new_pump_title));

        // The bar title is reset to the variant title only when the application reports multiple
        // models.
        if (app.isMultiModel()) {
            if (datatype.equals("FUEL")) {
                setBarTitle(getString(R.string.title_accoff));
            } else if (datatype.equals("IGNITION")) {
                setBarTitle(getString(R.string.title_dwellSetting));
            }else {
                setBarTitle(getString(R.string.title_dwellAdjust));
            }
        }
    }

    @Override
    protected DataManager getDataManager() {
        // Every call builds a fresh DataManager from the Class in the extras and wires it to this
        // activity and the application; if instantiation fails, an error is shown and null is
        // returned.
        DataManager dataManager = null;
        try {
            Bundle args = getIntent().getExtras();
            Class<?> clazz = (Class<?>)args.getSerializable(DATA_MANAGER);
            dataManager = (DataManager) clazz.newInstance();
            dataManager.setContext(this);
            dataManager.setApplication((BaseApplication) getApplication());
        } catch (IllegalAccessException e) {
            error(getString(R.string.message_error));
        } catch (InstantiationException e) {
            error(getString(R.string.message_error));
        }

        return dataManager;
    }

    @Override
    protected InOutData getInOutData() {
        return dataModel;
    }

    @Override
    public void onCompleted(AbstractDeviceTransmit transmit) {
        super.onCompleted(transmit);

        // A finished status read releases the orientation lock and, unless the activity is paused,
        // schedules the next read TIMER_PERIOD later.
        if (transmit instanceof StatusReader) {
            unfixScreenOrientation();

            StatusReader reader = (StatusReader) transmit;
            if (this.isPaused() == false) {
                scheduleToReadDeviceStatus(false);
            }
        }

        // The connection status display is refreshed after any transmit, not just status reads.
        showConnectionStatus();
    }

    @Override
    public void onInCompleted(AbstractDeviceTransmit transmit) {
        super.onCompleted(transmit);

        // Handled like a finished read: an incomplete status read also continues the read chain
        // after TIMER_PERIOD.
        if (transmit instanceof StatusReader) {
            unfixScreenOrientation();

            StatusReader reader = (StatusReader) transmit;
            if (this.isPaused() == false) {
                scheduleToReadDeviceStatus(false);
            }
        }

        showConnectionStatus();
    }

    @Override
    public void onStatus(AbstractDeviceTransmit operator, int progress) {
    }

    @Override
    public void onErrored(AbstractDeviceTransmit operator, DeviceTransmitError error) {
        super.onErrored(operator, error);

        // A failed status read disconnects, drops the connection and current device, and cancels
        // the timer, which ends the read chain; onResume then finds no connection and starts no
        // read.
        if (operator instanceof StatusReader) {
            StatusReader reader = (StatusReader) operator;

            if (this.getBluetoothConnection() != null) {
                getBluetoothConnection().disconnect();
                this.setBluetoothConneciton(null);
            }

            if (timer != null) timer.cancel();
            timer = null;
            this.setCurrentDevice(null);
        }
    }

    @Override
    public void dwellChanged(final Integer v, final int idx) {
        // update the chart on the handler's thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread through the handler before redrawing; a null value is
                // charted as 0 at point idx.
                dwellModel.setYWithX(v == null ? 0 : v, idx);
                dwellChartView.invalidate();
            }
        });
    }

    @Override
    public void tempChanged(final Integer v, final int idx) {
        // update the chart on the handler's thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Same as dwellChanged, but for the temperature chart, which exists only in the
                // "IGNITION" variant.
                tempModel.setYWithX(v == null ? 0 : v, idx);
                tempChartView.invalidate();
            }
        });
    }

    private void layoutGridView(GridView gridView, PumpAdapter adapter) {
        ScrollView scrollView = (ScrollView) findViewById(R.id.dwellScrollView);

        int height = scrollView.getHeight();
        int width = scrollView.getWidth();

        Logger.v(LOG_TAG, "scrollView height/width = " + height + "/" + width);

        int itemWidth = adapter.getWidth();
        int itemHeight = adapter.getHeight();

        // Calculate number of columns
        int horMargin = DeviceUtils.dpiToPx(DWELL_EDIT_HOR_MARGIN, this);
        int verMargin = DeviceUtils.dpiToPx(DWELL_EDIT_VER_MARGIN, this);

        // Columns that fit the scroll view width; for example 1080 px wide with 200 px cells and
        // 15 px margins gives 1080 / 230 = 4 columns.
        int columnCount = width / (itemWidth + horMargin * 2);
        int itemCount = adapter.getCount();

        gridView.setNumColumns(columnCount);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridView.getLayoutParams();

        // Rows are rounded up, so 10 items in 4 columns give 2 full rows plus 1 for the remaining
        // 2 items, which is 3.
        int rowCount = itemCount / columnCount;
        if (itemCount % columnCount > 0) {
            rowCount++;
        }
        itemHeight += 12;
        // The grid gets a fixed height so that every row shows inside the outer scroll view; with
        // itemHeight 100 and verMargin 15, 3 rows give 3 × (112 + 30) + 10 = 436 px.
        params.height = rowCount * (itemHeight + verMargin * 2) + 10;

        gridView.setLayoutParams(params);
    }

    private void layoutSurfaceView(View view) {
        int height = view.getHeight();
        int width = view.getWidth();

        Logger.v(LOG_TAG, "chart view height/width = " + height + "/" + width);

        boolean landscape = false;
        // Only a view wider than tall counts as landscape; a square view uses the portrait ratio.
        if(width > height) {
            landscape = true;
        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();

        if(landscape) {
            // Wider than 750 dp caps the width at 750 dp and derives the height from the capped
            // width; for example 2000 px at density 2 is 1000 dp, giving a width of 1500 px and a
            // height of 750 px. Otherwise the width is kept and only the height is set.
            if(DeviceUtils.pxTpDpi(width, this) > MAX_CHART_VIEW_WIDTH) {
                params.width = DeviceUtils.dpiToPx(MAX_CHART_VIEW_WIDTH, this);
                params.height = (int) (params.width * CHART_ASPECT_RATIO_WHEN_LANDSCAPE);
            }
            else {
                params.height = (int) (width * CHART_ASPECT_RATIO_WHEN_LANDSCAPE);
            }
        }
        else {
            if(DeviceUtils.pxTpDpi(width, this) > MAX_CHART_VIEW_WIDTH) {
                params.width = DeviceUtils.dpiToPx(MAX_CHART_VIEW_WIDTH, this);
                params.height = (int) (params.width * CHART_ASPECT_RATIO_WHEN_PORTRAIT);
            }
            else {
                params.height = (int) (width * CHART_ASPECT_RATIO_WHEN_PORTRAIT);
            }
        }

        view.setLayoutParams(params);
    }

    private void scheduleToReadDeviceStatus(boolean immediately) {
        Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
        // A one-shot timer in place of the one before, which is cancelled; the read runs on the
        // timer's thread, not the UI thread. onPause cancels the timer held in this field.
        if (timer != null) timer.cancel();
        timer = new Timer(false);

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                readStatusFromDevice();
            }
        }, immediately == true ? 0 : TIMER_PERIOD);
    }

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY) {
        // Scrolling only logs the chart bounds and the offset; no layout changes here.
        Logger.v(LOG_TAG, "chartView top/bottom = " + dwellChartView.getTop() + "/" +dwellChartView.getBottom());
        Logger.v(LOG_TAG, "scroll to  = " + y);
    }
}
