/*
 * Reads the device's EEPROM into a DeviceIOData in 32-byte blocks. start requests the block at
 * offset 0. onDataArrived checks each reply, stores its block with setStringWithOffset and
 * requests the next block until bankCount*0x400 bytes are read. Each request sends the block
 * offset plus the data's EEPROM address as four hex digits, and the reply must echo it. A failed
 * check asks for the same block again, with MAX_RETRY retries shared by the whole run, but a
 * checksum that is not hex fails at once.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceIOData;

public class DeviceReader extends AbstractDeviceTransmit {
    private final String LOG_TAG = "DeviceReader";

    private static final String REQUEST_READ_ROM = "r";
    private static final String RESULT_READ_ROM = "R";
    /**
     * An "R" reply is the letter, the four-digit address, a separator, 64 hex characters for 32
     * bytes and a four-digit checksum: 1+4+1+64+4 = 74.
     */
    private static final int RESULT_READ_ROM_COUNT = 74;

    private static final int MAX_RETRY = 3;
    private static final int MAX_BYTE_IN_BUFFER = 32;

    private int currentIndex;
    private DeviceIOData deviceData;
    private String lastWriten;
    private String s_retry;
	private int retry;
    
    public DeviceReader(SocketStringTransmit connection, DeviceTransmitCallback handle, String socketNo) {
        super(connection, handle, socketNo);
        currentIndex = 0;
		retry = 0;
    }

    /**
     * Must be set before start, which returns false while it is null.
     */
    public void setDeviceData(DeviceIOData deviceData) {
        this.deviceData = deviceData;
    }

    protected DeviceIOData getDeviceData() {
        return deviceData;
    }

    @Override
    public boolean start() {
        if (deviceData == null) return false;
		s_retry = null;
		retry = 0;
        return requestToRom(0);
    }

	/**
	 * Progress is the share of the block offset in the total; for example, offset 1024 of 2048
	 * bytes reports 50.
	 */
	private boolean requestToRom(int index) {
        this.currentIndex = index;
        this.lastWriten = to4HexString(index + deviceData.getEEpromAddress().intValue());
        callback.onStatus(this, this.currentIndex*100/getTotalCount());
		return write(REQUEST_READ_ROM + connectionSocketNo + ":" + this.lastWriten);
	}

	@Override
	public void onDataArrived(String s) {
		if (s.startsWith("E2")) {
			if (callback != null && !isCanceled()) {
                callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.DEVICE_BUSY));
            }
			return;
		}
		if (s.startsWith("E1")) {
			if (callback != null && !isCanceled()) {
                callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.DEVICE_REFUSED));
            }
			return;
		}
		if (s.startsWith("S")) {
            // ignored
            return;
        }
        // Offset 6 is where the block data starts, after the letter, the four address digits and
        // the separator.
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

		if (!s.substring(1, 5).equals(this.lastWriten)) {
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
		// The checksum sums the char codes of the first 70 characters, everything before the last
		// four, and keeps 16 bits for the comparison.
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
			String s2 = s.substring(startIndex, startIndex + 2 * MAX_BYTE_IN_BUFFER);
            if (s2.length() != 2*MAX_BYTE_IN_BUFFER || !deviceData.setStringWithOffset(s2, currentIndex)) {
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
			currentIndex += MAX_BYTE_IN_BUFFER;

			if (currentIndex < getTotalCount()) {
				requestToRom(currentIndex);
				return;
			}
		}

        // Reached after the last block, or when currentIndex is already at or past the total.
        onComplete();
	}

    /**
     * afterReadingFromDevice runs before the cancel check, so the data is finished even for a
     * canceled run; only the callback is skipped.
     */
    private void onComplete() {
        callback.onStatus(this, 100);
		deviceData.afterReadingFromDevice();
        if (callback == null || isCanceled()) return;
        callback.onCompleted(this);
    }

    /**
     * Each bank is 0x400 (1024) bytes.
     */
    private int getTotalCount() {
        return deviceData.getBankCount().intValue() * 0x400;
    }

}
