/*
 * Sets up Robolectric's Bluetooth shadows and drains the main looper for tests whose callbacks
 * arrive asynchronously; ParameterModeTest bonds a device before opening its link and then waits
 * on each transfer's callback with idleUntil.
 */
package com.obtevia.enigma;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Static helpers for Robolectric tests. */
public final class TestSupport {
	public static final String ECU_ADDRESS = "00:11:22:33:44:55";

	private TestSupport() {
	}

	/** Grants BLUETOOTH_CONNECT and makes a device named name the only bonded one. */
	public static BluetoothDevice bondDevice(String name) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(ECU_ADDRESS);
		ShadowBluetoothDevice shadow = shadowOf(device);
		shadow.setName(name);
		shadow.setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(device)));
		return device;
	}

	/** Runs the main looper until condition holds; false when timeoutMs passes first. */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
		// The condition is checked after each idle and before the deadline, so a condition that
		// already holds returns true even with a timeout of 0.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				// Between passes the thread sleeps 5 ms so work on other threads can post to the
				// looper; an interrupt ends the wait with false.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
