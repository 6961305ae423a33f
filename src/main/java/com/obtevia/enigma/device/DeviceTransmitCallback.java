package com.obtevia.enigma.device;

/**
 * Receives the outcome of a transfer: completion, a verify mismatch, an error, progress, and the
 * ignored spark mode that RequestConnection reports.
 */
public interface DeviceTransmitCallback {
	void onCompleted(AbstractDeviceTransmit transmit);

	void onInCompleted(AbstractDeviceTransmit transmit);

	void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error);

	void onStatus(AbstractDeviceTransmit transmit, int progress);

	void onIgnoreMode(AbstractDeviceTransmit transmit);
}
