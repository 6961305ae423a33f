package com.obtevia.enigma.device;

/**
 * Why a transfer ended: 1 send failed, 2 bad reply, 3 "E2", 4 "E1",
 * 5 model not available, 6 version too new, 7 address mismatch, 8 length mismatch, 11 checksum
 * mismatch.
 */
public class DeviceTransmitError {
	public static final int SEND_FAILED = 1;
	public static final int BAD_REPLY = 2;
	public static final int DEVICE_BUSY = 3;
	public static final int DEVICE_REFUSED = 4;
	public static final int MODEL_NOT_AVAILABLE = 5;
	public static final int VERSION_TOO_NEW = 6;
	public static final int ADDRESS_MISMATCH = 7;
	public static final int LENGTH_MISMATCH = 8;
	public static final int CHECKSUM_MISMATCH = 11;

	private final int code;

	public DeviceTransmitError(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		return "DeviceTransmitError(" + code + ")";
	}
}
