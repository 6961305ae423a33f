/*
 * Reads the device's EEPROM in 32-byte blocks as a reader does, but compares each block with a
 * DeviceIOData instead of storing it. start requests offset 0. onDataArrived checks each reply's
 * letter, length, echoed address and checksum, and a failed check asks for the same block again,
 * up to MAX_RETRY times per run. The first block that differs ends the run through onInCompleted.
 * If all blocks match, onCompleted is reported, after a final check by the data when checkNote is
 * set.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceIOData;

public class DeviceVerifyer extends AbstractDeviceTransmit {
	private final String LOG_TAG = "DeviceVerifyer";
	
	private static final String REQUEST_READ_ROM = "r";
	private static final String RESULT_READ_ROM = "R";
	private static final int RESULT_READ_ROM_COUNT = 74;
	
	private static final int MAX_RETRY = 3;
	private static final int MAX_BYTE_IN_BUFFER = 32;
	
	private int currentIndex;
	private DeviceIOData deviceData;
	/**
	 * Passed to every block comparison; it also decides whether afterVerifyingFromDevice has the
	 * last word on success. It stays true unless setDeviceData changes it.
	 */
	private boolean checkNote;
    private String lastWriten;
	private String s_retry;
	private int retry;
	
	public DeviceVerifyer(SocketStringTransmit connection, DeviceTransmitCallback handle, String socketNo) {
		super(connection, handle, socketNo);
		currentIndex = 0;
		retry = 0;
		checkNote = true;
	}
	
	/**
	 * Also prepares the data for verifying, so it must run before start. With null data it throws
	 * NullPointerException rather than leaving start to return false.
	 */
	public void setDeviceData(DeviceIOData deviceData, boolean checkNote) {
		this.deviceData = deviceData;
		this.checkNote = checkNote;
		this.deviceData.prepareVerifyingToDevice();
	}
	
	public DeviceIOData getDeviceData() {
		return this.deviceData;
	}
	
	
	@Override
	public boolean start() {
        // nothing to verify until the device data is set
        if (deviceData == null) return false;
		s_retry = null;
		retry = 0;
        return requestToRom(0);
	}

	private boolean requestToRom(int index) {
        this.currentIndex = index;
        this.lastWriten = to4HexString(index + deviceData.getEEpromAddress().intValue());
        // Progress is the share of the block offset in bankCount*0x400 bytes.
        callback.onStatus(this, this.currentIndex*100/getTotalCount());
		return write(REQUEST_READ_ROM + connectionSocketNo + ":" + this.lastWriten);
	}
	
	@Override
	public void onDataArrived(String s) {
		if (s.startsWith("E2")) {
			if (callback != null && !isCanceled()) callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.DEVICE_BUSY));
			return;
		}
		if (s.startsWith("E1")) {
			if (callback != null && !isCanceled()) callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.DEVICE_REFUSED));
			return;
		}
		if (s.startsWith("S")) {
            // ignored
            return;
        }
        // Block data starts at offset 6, after the letter, four address digits and a separator,
        // and runs for 64 hex characters.
        final int startIndex = "r".length()+4+":".length();

		if (!RESULT_READ_ROM.equals(s.substring(0, RESULT_READ_ROM.length()))) {
			if (retry < MAX_RETRY) {
				retry++;
				s_retry = null;
				requestToRom(currentIndex);
			} else {
                if (callback == null || isCanceled()) return;
                callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.BAD_REPLY));
			}
			return;
		}
		if (s.length() != RESULT_READ_ROM_COUNT) {
			if (retry < MAX_RETRY) {
                retry++;
                s_retry = null;
                requestToRom(currentIndex);
			} else {
                if (callback == null || isCanceled()) return;
                callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.LENGTH_MISMATCH));
			}
			return;
		}
		if (!s.substring(1, 5).equals(lastWriten)) {
			// ライティング・アドレスが違う
			if (retry < MAX_RETRY) {
				retry++;
				s_retry = null;
				requestToRom(currentIndex);
			} else {
                if (callback == null || isCanceled()) return;
                callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.ADDRESS_MISMATCH));
			}
			return;
		}

		// データ検査
		int total = 0;
		// Sums the char codes of the first 70 characters, then compares the sum modulo 0x10000
		// with the last four hex digits.
		char[] s1 = s.toCharArray();
		for (int i = 0; i < RESULT_READ_ROM_COUNT - 4; i++) {
			total += s1[i];
		}
		int checkSum = -1;
		try {
			checkSum = intValueFrom4HexString(s, RESULT_READ_ROM_COUNT - 4);
		} catch (NumberFormatException e) {
            if (callback == null || isCanceled()) return;
            callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.BAD_REPLY));
			return;
		}
		if (checkSum != total % 0x10000) {
			if (retry < MAX_RETRY) {
				retry++;
				s_retry = null;
				requestToRom(currentIndex);
			} else {
                if (callback == null || isCanceled()) return;
                callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.CHECKSUM_MISMATCH));
			}
			return;
		}

		//データセット
		if (currentIndex < getTotalCount()) {
			String s2 = s.substring(startIndex, startIndex + 2*MAX_BYTE_IN_BUFFER);
            // A differing block is not retried; the run ends incomplete at once.
            if (!deviceData.compareStringWithOffset(s2, currentIndex, checkNote)) {
                if (callback == null || isCanceled()) return;
                onComplete(false);
                return;
            }
            currentIndex += MAX_BYTE_IN_BUFFER;

            if (currentIndex < getTotalCount()) {
                requestToRom(currentIndex);
                return;
            }
		}
        // Reached after the last block matches, or when currentIndex is already at or past the
        // total.
        onComplete(true);
	}
	
	/**
	 * With checkNote off, matching blocks alone mean success. With it on, afterVerifyingFromDevice
	 * can still turn the result into an incomplete one.
	 */
	private void onComplete(boolean completed) {
		if (checkNote) {
			if (completed) {
				completed = deviceData.afterVerifyingFromDevice();
			}
		}
		if (completed) {
            callback.onStatus(this, 100);
            if (callback == null || isCanceled()) return;
            callback.onCompleted(this);
		} else {
            if (callback == null || isCanceled()) return;
            callback.onInCompleted(this);
		}
	}
	
	/**
	 * Bytes to compare are 0x400 per bank; for example, two banks give 2048 bytes, read in 64
	 * requests.
	 */
	private int getTotalCount() {
        return deviceData.getBankCount().intValue() * 0x400;
    }
}
