package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;

/**
 * One request/reply exchange with the device. start() sends the first request; every reply line
 * comes back through onDataArrived, and a broken link through onErrorOccured.
 */
public abstract class AbstractDeviceTransmit implements SocketStringTransmit.Receiver {

	protected SocketStringTransmit transmit;
	protected DeviceTransmitCallback callback;
	/** The socket number of the connection, sent after each request letter. */
	protected String connectionSocketNo;
	private boolean canceled;

	public AbstractDeviceTransmit(SocketStringTransmit transmit, String socketNo) {
		this(transmit, null, socketNo);
	}

	public AbstractDeviceTransmit(SocketStringTransmit transmit, DeviceTransmitCallback callback, String socketNo) {
		this.transmit = transmit;
		this.callback = callback;
		this.connectionSocketNo = socketNo;
	}

	public abstract boolean start();

	@Override
	public abstract void onDataArrived(String s);

	/** The link failed: reported as a send failure. */
	@Override
	public void onErrorOccured() {
		if (callback != null) callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.SEND_FAILED));
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public boolean isCanceled() {
		return canceled;
	}

	protected boolean write(String s) {
		return transmit.write(s, this);
	}

	/** Four upper-case hex digits of the low 16 bits: -1 gives "FFFF". */
	protected String to4HexString(int value) {
		return String.format("%1$04x", (short) value).toUpperCase();
	}

	/** The four hex digits at offset as an unsigned value: "FFFF" gives 65535. */
	protected int intValueFrom4HexString(String s, int offset) throws NumberFormatException {
		return Integer.parseInt(s.substring(offset, offset + 4), 16);
	}
}
