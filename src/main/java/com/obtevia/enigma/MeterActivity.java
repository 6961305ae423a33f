/*
 * Start screen that shows the meter layout and takes its menus, device link and callbacks from
 * AbstractActivity; it holds no data of its own, so both data hooks return null.
 */
package com.obtevia.enigma;

import android.os.Bundle;

import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InOutData;

/**
 * The start screen; its menus lead to every other screen.
 */
public class MeterActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meter);
    }

    /** This screen holds no data. */
    @Override
    protected DataManager getDataManager() {
        return null;
    }

    @Override
    protected InOutData getInOutData() {
        return null;
    }

    @Override
    public void onInCompleted(AbstractDeviceTransmit transmit) {
        // Passes the event on to the base onCompleted, which stores a handshake's socket number or
        // read parameters.
        super.onCompleted(transmit);
    }

    @Override
    public void onStatus(AbstractDeviceTransmit transmit, int progress) {
        // Transfer progress moves the bar of the horizontal progress dialog, when one is showing.
        valueProgress(progress);
    }
}
