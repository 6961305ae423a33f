/*
 * Streams a DeviceIOData image to the device one 1 KB block at a time. Each block takes an
 * initialize-buffer request for the block's EEPROM address, then 16-byte buffer writes addressed
 * inside the block, then a write-to-ROM request. onDataArrived sends each next request from the
 * reply to the previous one. initializedToBuf, writenToRom, lastWriten and lastCheckSum hold the
 * step in progress so each reply can be checked against what was sent. Any rejected reply restarts
 * the whole transfer from index 0, at most three times per start.
 */
package com.obtevia.enigma.device;

import android.util.Log;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceIOData;

public class DeviceWriter extends AbstractDeviceTransmit {
	private static final String LOG_TAG = "DeviceWriter";
	
	private static final String REQUEST_WRITE_ROM = "w";
	private static final String REQUEST_INITIAL_BUFFER = "i";
	private static final String REQUEST_WRITE_BUFFER = "b";
	private static final String RESULT_WRITE_ROM = "W";
	private static final String RESULT_INITIAL_BUFFER = "I";
	private static final String RESULT_WRITE_BUFFER = "B";
	/**
	 * Expected reply lengths: "I" or "W" plus a 4-character address makes 5, and a buffer reply
	 * adds one more character and a 4-digit hex checksum, making 10.
	 */
	private static final int RESULT_INITIAL_BUFFER_COUNT = 5;
	private static final int RESULT_WRITE_BUFFER_COUNT = 10;
	private static final int RESULT_WRITE_ROM_COUNT = RESULT_INITIAL_BUFFER_COUNT;
	
	/**
	 * Shared by every reply check and reset only in start, so the three restarts cover the whole
	 * transfer, not each block.
	 */
	private static final int MAX_RETRY = 3;

	private static final int MAX_BYTE_IN_BUFFER = 16;
	
	/**
	 * Byte offset of the next 16-byte chunk; its low 10 bits are the position inside the current 1
	 * KB block.
	 */
	private int currentIndex = 0;
	private DeviceIOData deviceData;
	/**
	 * Address text of the last request, compared with characters 1 to 4 of the reply using
	 * String.equals, so letter case must match too.
	 */
	private String lastWriten;
	private int  lastCheckSum;
	/**
	 * Set after a buffer or ROM write is sent and cleared by initialBuffer, so a "B" or "W" reply
	 * is rejected before the block's first buffer write.
	 */
	private boolean writenToRom = false;
	/**
	 * Set by initialBuffer and cleared by an accepted "W" reply, which tells the next block
	 * boundary to send a new initialize request.
	 */
	private boolean initializedToBuf = false;
	
	private int retry = 0;
	
	public DeviceWriter(SocketStringTransmit transmit, DeviceTransmitCallback callback, String socketNo) {
		super(transmit, callback, socketNo);
	}
	
	/**
	 * value must not be null, since prepareWritingToDevice is called on it right after it is
	 * stored.
	 */
	public void setDeviceData(DeviceIOData value) {
		deviceData = value;
		deviceData.prepareWritingToDevice();
	}
	protected DeviceIOData getDeviceData() {
		return  deviceData;
	}

    public DeviceIOData getDaticeData() {
        return  deviceData;
    }


    /**
     * Returns false without sending when no data is set; otherwise resets the retry budget and
     * opens block 0.
     */
    @Override
	public boolean start() {
		if (deviceData == null) return false;
		retry = 0;
		return initialBuffer(0);
	}

	//checksum is the sum of all characters of the request
	private boolean writeToBuffer() {
		// The address is the offset inside the 1 KB buffer: currentIndex 0x0410 gives 0x0010. The
		// request joins "b" and the socket number, the address, the count 16 formatted as "10",
		// and 16 bytes of data, with colons between them.
		int address = currentIndex & 0x3ff;
		StringBuffer builder = new StringBuffer();
		lastWriten = to4HexString(address);
		builder.append(REQUEST_WRITE_BUFFER + connectionSocketNo + ":" + lastWriten + ":");
		builder.append(String.format("%1$02x", DeviceWriter.MAX_BYTE_IN_BUFFER) + ":");
		builder.append(deviceData.getStringWithOffset(currentIndex, DeviceWriter.MAX_BYTE_IN_BUFFER));
		
		//get check sum
		char[] bytes = builder.toString().toCharArray();
		int checksum = 0;
		for (int i = 0; i < builder.length(); i++) {
			checksum += bytes[i];
		}
		// Kept to 16 bits to match the device's four-hex-digit echo; a character sum of 70000
		// becomes 4464.
		lastCheckSum = checksum % (64 * 1024);
		// currentIndex 512 of a 2048 total reports 25 percent.
		callback.onStatus(this, currentIndex * 100 / getTotalCount());
		
		return write(builder.toString());
	}
	
	private boolean writeToRom(int address) {
		writenToRom = true;
		// Masking with 0xfc00 keeps the block base, so the caller passes currentIndex - 1:
		// currentIndex 0x0800 gives 0x07ff, masked to 0x0400, plus the EEPROM base.
		lastWriten = to4HexString(deviceData.getEEpromAddress() + (address & 0xfc00));
		String val = REQUEST_WRITE_ROM + this.connectionSocketNo + ":" + lastWriten;
		Log.v(LOG_TAG, "write val - " + val);
		return write(val);
	}
	private boolean initialBuffer(int nextIndex) {
		currentIndex = nextIndex;
		writenToRom = false;
		initializedToBuf  =true;
		lastWriten = to4HexString(deviceData.getEEpromAddress() + (currentIndex & 0xfc00));
		return write(REQUEST_INITIAL_BUFFER + this.connectionSocketNo + ":" + lastWriten);
	}
	
	/**
	 * Device errors E1 and E2 end the transfer through the callback without a retry, and "S" lines
	 * are ignored.
	 */
	@Override
	public void onDataArrived(String s) {
		if (s.startsWith("E2")) {
			if (callback != null && !isCanceled()) 	callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.DEVICE_BUSY));
			return;
		}
		if (s.startsWith("E1")) {
			if (callback != null && !isCanceled()) 	callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.DEVICE_REFUSED));
			return;
		}
		if (s.startsWith("S")) {
			//progress message - do nothing
			return;
		}
			
		if (s.startsWith(RESULT_INITIAL_BUFFER)) {
			if (!initializedToBuf || s.length() != RESULT_INITIAL_BUFFER_COUNT || !s.substring(1, 5).equals(lastWriten)) {
				if (retry < MAX_RETRY) {
					retry++;
					initialBuffer(0);
				} else {
					if (callback != null && !isCanceled()) 	callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.LENGTH_MISMATCH));
				}
				return;
			}
		} else if (s.startsWith(RESULT_WRITE_BUFFER)) {
			if (!initializedToBuf || !writenToRom || s.length() != RESULT_WRITE_BUFFER_COUNT
					|| !s.substring(1, 5).equals(lastWriten)) {
				if (retry < MAX_RETRY) {
					retry++;
					initialBuffer(0);
				} else {
					if (callback != null && !isCanceled()) 	callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.LENGTH_MISMATCH));
				}
				return;
			}
			int checkSum = 0;
			try {
				// Characters 6 to 9 hold the device's checksum in hex; character 5 is not checked.
				checkSum = Integer.valueOf(s.substring(6, 10), 16);
			} catch (NumberFormatException e) {
				if (retry < MAX_RETRY) {
					retry++;
					initialBuffer(0);
				} else {
					if (callback != null && !isCanceled()) 	callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.BAD_REPLY));
				}
				return;
			}
			if (checkSum != lastCheckSum) {
				if (retry < MAX_RETRY) {
					retry++;
					initialBuffer(0);
				} else {
					if (callback != null && !isCanceled()) 	callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.CHECKSUM_MISMATCH));
				}
				return;
			}
			currentIndex += DeviceWriter.MAX_BYTE_IN_BUFFER;
		} else if (s.startsWith(RESULT_WRITE_ROM)) {
			if (!writenToRom || s.length() != RESULT_WRITE_ROM_COUNT || !s.substring(1, 5).equals(lastWriten)) {
				if (retry < MAX_RETRY) {
					retry++;
					initialBuffer(0);
				} else {
					if (callback != null && !isCanceled()) 	callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.LENGTH_MISMATCH));
				}
				return;
			}
			initializedToBuf = false;
		} else {
			if (retry < MAX_RETRY) {
				retry++;
				initialBuffer(0);
			} else {
				if (callback != null && !isCanceled()) callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.BAD_REPLY));
			}
			return;
		}
		
		//Here, only accepted initial or write messages.
		//writing to ROM every 1kbyte
		if ((currentIndex & 0x3ff) == 0){
			// After a ROM reply at a boundary, the next block starts, or the transfer completes
			// once currentIndex reaches getTotalCount().
			if (!initializedToBuf) {
				if (currentIndex < getTotalCount()) {
					if (!initialBuffer(currentIndex)) {
						callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.SEND_FAILED));
					}
				} else {
					completed();
				}
				return;
			} else if (writenToRom) {
				if (!writeToRom(currentIndex - 1)) {
					callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.SEND_FAILED));
				}
				return;
			}
		}
		
		//write to buffer
		if (!writeToBuffer()) {
			callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.SEND_FAILED));
		} else {
			// Set only after a successful send, so the next "B" reply passes its check.
			writenToRom = true;
		}
	}
	
	private void completed() {
		if (callback != null && !isCanceled()) 	callback.onCompleted(this);
	}
	
	//Returns the exclusive maximum address
	private int getTotalCount() {
		// Two banks give 2048 bytes, which is 128 buffer writes and 2 ROM writes.
		return  0x400 * deviceData.getBankCount();
	}
}
