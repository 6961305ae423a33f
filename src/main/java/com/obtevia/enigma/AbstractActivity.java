/*
 * Gives every screen a shared menu that opens the correction and setting screens, along with load,
 * save, rename and switch actions that go through the subclass's getDataManager() and
 * getInOutData(). Device work follows one path. A write, read or verify item stores a command code
 * and locks the orientation. It then either calls executeDeviceCmd() at once, or picks a paired
 * device, opens it on a background thread and starts a RequestConnection handshake. The link, the
 * chosen device, the socket number, the parameters and the reading flag are static, so every
 * screen instance sees and changes the same state. Transfer objects report back through the
 * DeviceTransmitCallback methods, which store the results or drop the command and the link and
 * show a message.
 */
package com.obtevia.enigma;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obtevia.android.net.BluetoothConnection;
import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitCallback;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.ParameterReader;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.DeviceParameters;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.FuelDataManager;
import com.obtevia.enigma.io.IgnitionFullDataManager;
import com.obtevia.enigma.io.IgnitionSubDataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.model.InjectionDataModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The base of the screens: the option, correction and setting menus, loading and saving through
 * the screen's DataManager, and the Bluetooth link to the ECU. The link is shared by all screens.
 * A device command (2 write, 3 read, 8 verify) waits in cmdTargetBlutooth until the connection
 * stands; the screen's executeDeviceCmd() then carries it on.
 */
public abstract class AbstractActivity extends AppCompatActivity implements DeviceTransmitCallback {
    /** Highest ECU program version (major * 100 + minor) this app talks to. */
    static final int MAX_VERSION = 199;
    /**
     * Request code for the Bluetooth permission prompt; onRequestPermissionsResult ignores results
     * with any other code.
     */
    private static final int REQUEST_BLUETOOTH = 1;

    /**
     * Static, so the open link carries over from one screen to the next; null while no link is
     * set.
     */
    private static BluetoothConnection connection;
    private static BluetoothDevice currentDevice;
    /**
     * Socket number from the RequestConnection reply, set in onCompleted; it goes with status
     * requests and with the "q" goodbye, and is null until the handshake completes.
     */
    private static String connectionSocketNo;
    /**
     * Filled when a ParameterReader completes and cleared when the connection is set to null.
     */
    private static DeviceParameters deviceParameters;
    /**
     * Chooses between the "reading" and "connected" subtitles while the link is open.
     */
    private static boolean readingStatus;

    /**
     * Device command waiting for, or carried by, the link; 0 means none. cancelDeviceCmd and
     * onIgnoreMode reset it, and a completed handshake unlocks the orientation only when it is 0.
     */
    protected int cmdTargetBlutooth;
    protected InjectionDataModel dataModel;
    /**
     * At most one progress dialog at a time, because showHorizontalProgress dismisses any earlier
     * one first.
     */
    private ProgressDialog progress;
    /**
     * readStatusFromDevice checks this so that timer ticks start no status read while the screen
     * is in the background.
     */
    private boolean paused;

    /**
     * Store that loadData, saveData, initData and the data dialogs work through.
     */
    protected abstract DataManager getDataManager();

    /**
     * Data object handed to the manager for loading and saving, and edited by the detail dialog.
     */
    protected abstract InOutData getInOutData();

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // The shared link may have changed while another screen was in front, so the subtitle is
        // redrawn on each return.
        showConnectionStatus();
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    boolean isPaused() {
        return paused;
    }

    // - Menus

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The order values 1, 2 and 3 place the option, correction and setting submenus in that
        // order.
        SubMenu optionMenu = menu.addSubMenu(Menu.NONE, R.id.menu_option, 1, R.string.menu_option);
        SubMenu correctionMenu = menu.addSubMenu(Menu.NONE, R.id.menu_correction, 2, R.string.menu_correction);
        SubMenu settingMenu = menu.addSubMenu(Menu.NONE, R.id.menu_setting, 3, R.string.menu_setting);
        // The base option hook adds nothing, so the option submenu stays empty unless a screen
        // overrides addOptionMenuItem.
        addOptionMenuItem(optionMenu);
        addCorrectionMenuItem(correctionMenu);
        addSettingMenuItem(settingMenu);
        return true;
    }

    /** Screens add their data and device items here. */
    protected void addOptionMenuItem(SubMenu optionMenu) {
    }

    protected void addCorrectionMenuItem(SubMenu correctionMenu) {
        // Each item id added here has a case in onOptionsItemSelected.
        correctionMenu.add(Menu.NONE, R.id.action_injection_timing_map, 1, R.string.title_injection_timing);
        correctionMenu.add(Menu.NONE, R.id.action_accelenrichment_map, 2, R.string.title_accel_enrichment);
        correctionMenu.add(Menu.NONE, R.id.action_accoff_map, 3, R.string.title_accoff);
        correctionMenu.add(Menu.NONE, R.id.action_dwell_setting_map, 4, R.string.title_dwellSetting);
        correctionMenu.add(Menu.NONE, R.id.action_dwell_adjust_map, 5, R.string.title_dwellAdjust);
    }

    protected void addSettingMenuItem(SubMenu settingMenu) {
        settingMenu.add(Menu.NONE, R.id.action_select_model, 1, R.string.title_select_model);
        settingMenu.add(Menu.NONE, R.id.action_default_setting, 2, R.string.title_defaultsetting);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every id handled here returns true; any other id goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_injection_timing_map:
                startActivity(new Intent(this, InjectionTimingActivity.class));
                return true;
            case R.id.action_accelenrichment_map:
                startActivity(new Intent(this, AccelEnrichmentSettingActivity.class));
                return true;
            case R.id.action_accoff_map:
                // All three dwell maps open DwellActivity; they differ only in the datatype string
                // and the DataManager class passed along.
                startDwellActivity("FUEL", FuelDataManager.class);
                return true;
            case R.id.action_dwell_setting_map:
                startDwellActivity("IGNITION", IgnitionFullDataManager.class);
                return true;
            case R.id.action_dwell_adjust_map:
                startDwellActivity("ADJUST", IgnitionSubDataManager.class);
                return true;
            case R.id.action_select_model:
                // The model list is opened for a result, with
                // ListSelectActivity.RESULT_SELECT_MODEL as the request code.
                startActivityForResult(new Intent(this, ListSelectActivity.class), ListSelectActivity.RESULT_SELECT_MODEL);
                return true;
            case R.id.action_default_setting:
                startActivity(new Intent(this, DefaultSettingActivity.class));
                return true;
            case R.id.action_detail:
                showDetail();
                return true;
            case R.id.action_datalist:
                showDataList();
                return true;
            case R.id.action_save_data:
                askDataName();
                return true;
            case R.id.action_init_data:
                initData();
                return true;
            case R.id.action_connect_device:
                // Connecting from the menu stores no command, so a completed handshake only
                // unlocks the orientation.
                connectDevice();
                return true;
            case R.id.action_disconnect_device:
                disconnectDevice();
                return true;
            case R.id.action_write:
                startToWriteDataToDevice();
                return true;
            case R.id.action_read:
                startToReadDataFromDevice();
                return true;
            case R.id.action_verify:
                startToVerifyDataFromDevice();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startDwellActivity(String datatype, Class<? extends DataManager> manager) {
        Intent intent = new Intent(this, DwellActivity.class);
        intent.putExtra("datatype", datatype);
        // The manager class travels as a Serializable extra, because java.lang.Class implements
        // Serializable.
        intent.putExtra(DwellActivity.DATA_MANAGER, manager);
        startActivity(intent);
    }

    // - Data

    protected void loadData() {
        try {
            // A read failure shows an error dialog and is not passed on to the caller.
            getDataManager().load(getInOutData());
        } catch (IOException e) {
            error(getString(R.string.message_error_read));
        }
    }

    void saveData() {
        try {
            getDataManager().save(getInOutData());
        } catch (IOException e) {
            error(getString(R.string.message_error_save));
        }
    }

    /** Goes back to the data named "default". */
    protected void initData() {
        // The name is switched first, and loading runs only when the switch succeeded.
        try {
            getDataManager().setCurrentDataName("default");
        } catch (IOException e) {
            error(getString(R.string.message_error_read));
            return;
        }
        loadData();
    }

    /** Edits the title and comment of the data. */
    private void showDetail() {
        final InOutData data = getInOutData();
        // Both fields are prefilled with the current values; the data changes only on OK, and
        // cancel discards the edits.
        final EditText title = newEditText(R.id.detail_title_edit, R.string.hint_title, data.getTitle());
        final EditText comment = newEditText(R.id.detail_comment_edit, R.string.hint_comment, data.getComment());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(title);
        layout.addView(comment);
        new AlertDialog.Builder(this)
                .setTitle(R.string.action_detail)
                .setView(layout)
                .setPositiveButton(R.string.action_ok, (dialog, which) -> {
                    // Changes only the in-memory object; the data reaches storage on the next
                    // saveData.
                    data.setTitle(title.getText().toString());
                    data.setComment(comment.getText().toString());
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    /** Opens a saved data set; the current one is saved first. */
    private void showDataList() {
        final String[] names = getDataManager().dataList();
        // A null or empty list gives a notice instead of an empty dialog.
        if (names == null || names.length == 0) {
            notice(getString(R.string.message_no_saved_data), null);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_data_list)
                .setItems(names, (dialog, which) -> {
                    // Saving must come before the name switch, or the current edits would be
                    // written under the newly chosen name.
                    saveData();
                    try {
                        getDataManager().setCurrentDataName(names[which]);
                    } catch (IOException e) {
                        error(getString(R.string.message_error_read));
                        return;
                    }
                    loadData();
                    // Built again from the loaded data (onPause saves it back unchanged).
                    recreate();
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    /** Saves the data under a name the user gives. */
    private void askDataName() {
        // Prefilled with the display name of the current data file, so OK without edits saves
        // again under the same name.
        final EditText name = newEditText(R.id.save_data_name_edit, R.string.hint_data_name,
                getDataManager().getCurrentDataFile().getDisplayName());
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_save_data)
                .setView(name)
                .setPositiveButton(R.string.action_ok, (dialog, which) -> {
                    String text = name.getText().toString().trim();
                    // A name that is blank after trimming is ignored without a message, and the
                    // dialog closes.
                    if (text.isEmpty()) return;
                    try {
                        // The name is switched before saving so that saveData writes under the new
                        // name; the bar title changes only when the switch succeeded.
                        getDataManager().setCurrentDataName(text);
                    } catch (IOException e) {
                        error(getString(R.string.message_error_save));
                        return;
                    }
                    saveData();
                    setBarTitle(text);
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    private EditText newEditText(int id, int hint, String text) {
        EditText editText = new EditText(this);
        editText.setId(id);
        editText.setHint(hint);
        editText.setText(text);
        return editText;
    }

    String getApplicationName() {
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    String getDataVersion() {
        return ((BaseApplication) getApplication()).getDataVersion();
    }

    String getModel() {
        String model = ((BaseApplication) getApplication()).getModel();
        // The default entry stores no model, so it is reported as an empty string rather than
        // null.
        return model == null ? "" : model;
    }

    String getDataModelName() {
        // Same as getModel here; screens may override it.
        return getModel();
    }

    boolean hasTemplate() {
        return ((BaseApplication) getApplication()).hasTemplate();
    }

    // - Device

    BluetoothConnection getBluetoothConnection() {
        return connection;
    }

    void setBluetoothConneciton(BluetoothConnection newConnection) {
        // Clearing the link also clears the socket number, the parameters and the reading flag, so
        // the next link starts without stale handshake results; a non-null link keeps them.
        connection = newConnection;
        if (newConnection == null) {
            connectionSocketNo = null;
            deviceParameters = null;
            readingStatus = false;
        }
        showConnectionStatus();
    }

    void setCurrentDevice(BluetoothDevice device) {
        // Kept for its name in the subtitle.
        currentDevice = device;
        showConnectionStatus();
    }

    String getConnectionSocketNo() {
        return connectionSocketNo;
    }

    DeviceParameters getDeviceParameters() {
        return deviceParameters;
    }

    void setReadingStatus(boolean reading) {
        readingStatus = reading;
        showConnectionStatus();
    }

    /** The bar's subtitle names the connected device, or says there is none. */
    void showConnectionStatus() {
        // Screens without an action bar skip the status display.
        if (getSupportActionBar() == null) return;
        String name = currentDevice == null ? null : currentDevice.getName();
        // Example: an open link with readingStatus false shows status_connected with the device
        // name as format argument; a missing or closed link shows status_not_connected whatever
        // the device.
        getSupportActionBar().setSubtitle(connection == null || !connection.isOpened()
                ? getString(R.string.status_not_connected)
                : getString(readingStatus ? R.string.status_reading : R.string.status_connected, name));
    }

    protected int getDeviceReadCMD() {
        // The base screen has no device commands, so read, write and verify all give 0; screens
        // override these.
        return 0;
    }

    protected int getDeviceWriteCMD() {
        return 0;
    }

    protected int getDeviceVerifyCMD() {
        return 0;
    }

    protected void startToWriteDataToDevice() {
        startDeviceCmd(getDeviceWriteCMD());
    }

    protected void startToReadDataFromDevice() {
        startDeviceCmd(getDeviceReadCMD());
    }

    protected void startToVerifyDataFromDevice() {
        startDeviceCmd(getDeviceVerifyCMD());
    }

    /** Keeps the command and runs it now, or once the connection stands. */
    private void startDeviceCmd(int cmd) {
        // The command is stored before connecting, so it is still waiting when the link comes up.
        cmdTargetBlutooth = cmd;
        // Resets the subtitle from "reading" to "connected".
        setReadingStatus(false);
        // The lock keeps the activity from being recreated by a rotation while the link or the
        // transfer is in progress.
        fixScreenOrientation();
        // An open link runs the command now; otherwise connectDevice may ask for permission, show
        // the device list or give up, and giving up cancels the command.
        if (connection != null && connection.isOpened()) {
            executeDeviceCmd();
        } else {
            connectDevice();
        }
    }

    /** Screens with device commands carry on cmdTargetBlutooth here. */
    protected void executeDeviceCmd() {
    }

    /**
     * Every failure path calls this, so no command is left waiting and the orientation is freed.
     */
    private void cancelDeviceCmd() {
        cmdTargetBlutooth = 0;
        unfixScreenOrientation();
    }

    /** Lets the user choose a paired device, then opens it and asks the ECU for a connection. */
    private void connectDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth.
        if (adapter == null) {
            cancelDeviceCmd();
            error(getString(R.string.message_bluetooth_unavailable));
            return;
        }
        // From Android 12 on, BLUETOOTH_CONNECT is granted at run time. The method returns with
        // the command still pending, and onRequestPermissionsResult calls it again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH);
            return;
        }
        // The bonded set is copied into a list, so the index the dialog reports maps to a device.
        final List<BluetoothDevice> devices = new ArrayList<>(adapter.getBondedDevices());
        if (devices.isEmpty()) {
            cancelDeviceCmd();
            error(getString(R.string.message_no_paired_device));
            return;
        }
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            // Each entry shows the name and the hardware address on two lines, which tells apart
            // devices that share a name.
            names[i] = devices.get(i).getName() + "\n" + devices.get(i).getAddress();
        }
        // Picking an item only dismisses the dialog, so the command stays pending for openDevice.
        // The cancel button and the back key both go through the cancel listener and drop it.
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_select_device)
                .setItems(names, (dialog, which) -> openDevice(devices.get(which)))
                .setNegativeButton(R.string.action_cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> cancelDeviceCmd())
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_BLUETOOTH) return;
        // An empty grantResults array, as after an interrupted prompt, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            connectDevice();
        } else {
            cancelDeviceCmd();
            error(getString(R.string.message_bluetooth_permission));
        }
    }

    private void openDevice(final BluetoothDevice device) {
        // Any earlier link is closed first, with its goodbye, which also clears its socket number
        // and parameters.
        if (connection != null) disconnectDevice();
        // Locked here as well, because a connect from the menu does not pass through
        // startDeviceCmd.
        fixScreenOrientation();
        showHorizontalProgress(getString(R.string.message_progress_connecting, device.getName()));
        final BluetoothConnection newConnection = new BluetoothConnection(device);
        // open() blocks until the socket connects or fails.
        new Thread(() -> {
            // open() runs off the main thread, and its result is handled back on the main thread,
            // where dialogs and state may be touched.
            final boolean opened = newConnection.open();
            runOnUiThread(() -> {
                hideProgress();
                if (!opened) {
                    // A failed open drops the command and leaves the earlier state cleared.
                    cancelDeviceCmd();
                    error(getString(R.string.message_error_connect, device.getName()));
                    return;
                }
                // Stored before the handshake, so the subtitle already shows the device and later
                // transfers find the link.
                setBluetoothConneciton(newConnection);
                setCurrentDevice(device);
                // Holds the selected model code, which is null for the default entry.
                String[] models = {((BaseApplication) getApplication()).getModel()};
                // The handshake reports to this activity: completion stores the socket number, and
                // an error closes the link again.
                new RequestConnection(new SocketStringTransmit(newConnection), this, null, models, MAX_VERSION).start();
            });
        }).start();
    }

    /** Says goodbye to the ECU ("q" + socket number) and closes the link. */
    void disconnectDevice() {
        if (connection != null) {
            // The goodbye is sent only on an open link that finished its handshake; with socket
            // number "7" the line is "q7".
            if (connection.isOpened() && connectionSocketNo != null) {
                connection.writeLine("q" + connectionSocketNo);
            }
            connection.disconnect();
        }
        // Clearing the link and the device also clears the handshake state and redraws the
        // subtitle.
        setBluetoothConneciton(null);
        setCurrentDevice(null);
    }

    /** Reads the ECU's status; Timer threads call this, so it runs on the main thread. */
    void readStatusFromDevice() {
        runOnUiThread(() -> {
            // These checks run on the main thread at the moment the task executes, not when the
            // timer fired.
            if (paused || connection == null || !connection.isOpened()) return;
            // The status reply reaches this activity through the callback methods.
            new StatusReader(new SocketStringTransmit(connection), this, connectionSocketNo).start();
        });
    }

    @Override
    public void onCompleted(AbstractDeviceTransmit transmit) {
        if (transmit instanceof RequestConnection) {
            connectionSocketNo = ((RequestConnection) transmit).getConnectionSocketNo();
            // When a command waits, the orientation stays locked for the transfer that follows.
            if (cmdTargetBlutooth == 0) unfixScreenOrientation();
        } else if (transmit instanceof ParameterReader) {
            // Other transfer types store nothing here.
            deviceParameters = ((ParameterReader) transmit).getParameters();
        }
    }

    @Override
    public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError e) {
        // Any transfer error drops the waiting command, and a failed handshake also closes the
        // link.
        hideProgress();
        cancelDeviceCmd();
        if (transmit instanceof RequestConnection) disconnectDevice();
        // The error code is passed as a format argument to the chosen message.
        error(getString(errorMessage(e.getCode()), e.getCode()));
    }

    private static int errorMessage(int code) {
        // Known codes get their own message, and any other code falls back to the generic transmit
        // error.
        switch (code) {
            case DeviceTransmitError.SEND_FAILED: return R.string.message_error_send_failed;
            case DeviceTransmitError.BAD_REPLY: return R.string.message_error_bad_reply;
            case DeviceTransmitError.DEVICE_BUSY: return R.string.message_error_device_busy;
            case DeviceTransmitError.DEVICE_REFUSED: return R.string.message_error_device_refused;
            case DeviceTransmitError.MODEL_NOT_AVAILABLE: return R.string.message_error_model_not_available;
            case DeviceTransmitError.VERSION_TOO_NEW: return R.string.message_error_version_too_new;
            case DeviceTransmitError.ADDRESS_MISMATCH: return R.string.message_error_address_mismatch;
            case DeviceTransmitError.LENGTH_MISMATCH: return R.string.message_error_length_mismatch;
            case DeviceTransmitError.CHECKSUM_MISMATCH: return R.string.message_error_checksum_mismatch;
            default: return R.string.message_error_transmit;
        }
    }

    /** The ECU runs in spark mode P, which this app does not support. */
    @Override
    public void onIgnoreMode(AbstractDeviceTransmit transmit) {
        hideProgress();
        // The command is dropped and the link closed, and the orientation is unlocked only once
        // the user dismisses the notice.
        cmdTargetBlutooth = 0;
        disconnectDevice();
        notice(getString(R.string.message_ignore_mode), dialog -> unfixScreenOrientation());
    }

    // - Progress, notices and errors

    void showHorizontalProgress(String message) {
        // Dismisses any dialog already showing before creating a new one.
        hideProgress();
        progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMessage(message);
        // The maximum of 100 makes valueProgress values percentages.
        progress.setMax(100);
        // Not cancelable, so only hideProgress removes it.
        progress.setCancelable(false);
        progress.show();
    }

    void valueProgress(int value) {
        // Ignored when no progress dialog is showing.
        if (progress != null) progress.setProgress(value);
    }

    void hideProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    void notice(String message, DialogInterface.OnDismissListener onDismiss) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.action_ok, null)
                .create();
        // The listener runs however the dialog goes away; a null listener adds no action.
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
    }

    void error(String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_error)
                .setMessage(message)
                .setPositiveButton(R.string.action_ok, null)
                .show();
    }

    void setBarTitle(String title) {
        // Does nothing on screens without an action bar.
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(title);
    }

    /** Keeps the screen (and so this activity) as it is while a transfer runs. */
    private void fixScreenOrientation() {
        // LOCKED holds whatever orientation the screen has now.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    void unfixScreenOrientation() {
        // UNSPECIFIED lets the system choose the orientation again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
