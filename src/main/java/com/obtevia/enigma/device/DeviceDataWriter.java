/*
 * Writes device data to a device over a socket through a chain of requests and replies. start
 * sends an initialise request, and onDataArrived checks each reply, then picks the next 16-byte
 * buffer write, a store-to-ROM request or completion from currentIndex. Values fill buffer
 * addresses from 0x0000, dwell values from 0x0540, and byte parameters from 0x0600 up to 0x0800.
 * Values beyond those that fit go to a second area only after the first area is stored, and that
 * area is addressed from 0 again. A bad reply restarts the whole sequence from address 0, up to
 * MAX_RETRY times per run. Subclasses must supply the data through setDeviceData before start.
 */
package com.obtevia.enigma.device;

import android.util.Log;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceData;

import java.io.UnsupportedEncodingException;

public abstract class DeviceDataWriter extends AbstractDeviceTransmit {
    private final static String LOG_TAG = "DeviceDataWriter";

    /**
     * Buffer byte addresses that split the first area: values below dwellDataAddress, dwell values
     * below parameterDataAddress, byte parameters below endDataAddress. In the second area
     * currentIndex runs from 0x0800 to 0x0d40, which maps back onto buffer addresses 0 to 0x0540.
     */
    static final int valueDataAddress = 0x0000;
    static final int dwellDataAddress = 0x0540;
    static final int parameterDataAddress = 0x0600;
    static final int endDataAddress = 0x0800;
    static final int end2ndDataAddress = 0x0d40;

    static final String REQUEST_INITIAL_BUFFER = "i";
    static final String RESULT_INITIAL_BUFFER = "I";
    /**
     * Exact reply lengths: an "I" or "W" reply is the letter plus the four-digit echoed address
     * (1+4 = 5), and a "B" reply adds a separator and a four-digit checksum (1+4+1+4 = 10).
     */
    static final int RESULT_INITIAL_BUFFER_COUNT = 5;

    static final String REQUEST_WRITE_BUFFER = "b";
    static final String RESULT_WRITE_BUFFER = "B";
    static final int RESULT_WRITE_BUFFER_COUNT = 10;

    static final String REQUEST_WRITE_ROM = "w";
    static final String RESULT_WRITE_ROM = "W";
    static final int RESULT_WRITE_ROM_COUNT = 5;

    /**
     * Each buffer write covers 16 bytes, which is 8 two-byte values. currentIndex advances by 16
     * after each accepted "B" reply.
     */
    static final int MAX_BYTE_IN_BUFFER = 16;
    static final int MAX_ELEMENT_IN_BUFFER = 8;

    /**
     * Byte address in the device buffer of the block being written. From 0x0800 up it lies in the
     * second area, and 0x0800 is subtracted to get the address that is sent.
     */
    protected int currentIndex;
    protected int currentByteOffset;
    private DeviceData deviceData;

    // for result checking
    private boolean inRewiting;
    /**
     * Retries used so far. Only start resets it, so MAX_RETRY limits the retries of a whole run,
     * not of one block.
     */
    private int retry;
    /**
     * Checksum of the last "b" request, compared with the one echoed in the "B" reply.
     */
    private int lastCheckSum;
    private boolean writenToRom;
    /**
     * Four-digit address of the last request; the reply must echo it in characters 1 to 4.
     */
    protected String lastWriten;
    private boolean writenToRomByteData;

    static final int MAX_RETRY = 3;

    protected abstract String getAddress();
    protected boolean mustInitialize() { return false; }
    protected Integer getByteDataAddress() { return null; }

    protected void setDeviceData(DeviceData deviceData) {
        this.deviceData = deviceData;
    }

    public DeviceDataWriter(SocketStringTransmit connection, DeviceTransmitCallback handle, String socketNo) {
        super(connection, handle, socketNo);
        inRewiting = false;
        retry = 0;
        currentByteOffset = 0;
        currentIndex = 0;
    }

    protected DeviceData getDeviceData() {
        return deviceData;
    }
    
    public DeviceData getDaticeData(){
    	return deviceData; 
    }

    @Override
    public boolean start() {
        // nothing to write until the device data is set
        if (deviceData == null) return false;
        retry = 0;
        // Every run begins with an initialise request for the first area, and its "I" reply leads
        // to the first buffer write.
        return initialBuffer(0);
    }
    
    private boolean writeToBuffer(int index, int count) {
    	inRewiting = false;
    	writenToRom = false;
    	StringBuffer sb = new StringBuffer();
    	// In the second area the sent address restarts at 0; for example, currentIndex 0x0810 is
    	// sent as 0010.
    	int address = (currentIndex<endDataAddress) ? currentIndex : currentIndex-endDataAddress;
        this.lastWriten = to4HexString(address);
		sb.append(REQUEST_WRITE_BUFFER + connectionSocketNo 
				+ ":" + this.lastWriten + ":");
		// Byte count in two hex digits: 8 values give 16, which is sent as 10.
		sb.append(String.format("%1$02x", (count*2)) + ":");// count
		// Each value goes as four hex digits. Indexes past the data are padded with ffff and null
		// values are sent as 0000, so the block is always full.
		for (int i = index; i < index + count; i++) {
			if (i >= deviceData.getCount()) {
				// pad past the end of the data
				sb.append(to4HexString(0xffff));
				continue;
			}
	        sb.append((deviceData.getValueWithIndex(i)!=null) ? to4HexString(deviceData.getValueWithIndex(i).intValue()) : to4HexString(0));
		}
		// The checksum is the sum of the char codes of the whole request, kept to 16 bits; for
		// example, a sum of 0x1A2B3 is stored as 0xA2B3.
		int total = 0; // check sum
		char[] s1 = sb.toString().toCharArray();
		for (int i = 0; i < sb.length(); i++) {
			total += s1[i];
		}
        this.lastCheckSum = total % 0x10000;
        // In the second area the bytes written are those below 0x0800 plus the values sent since.
        callback.onStatus(this, (currentIndex<endDataAddress ? currentIndex
                : currentIndex-endDataAddress+dwellDataAddress+getTotalCount()-deviceData.getCount()*2)*100/getTotalCount());
		// Progress example: 700 values and no dwell or byte data give a total of 1400. At
		// currentIndex 0x0800 the second-area formula gives 0+1344+1400-1400 = 1344, which is 96
		// percent.
		return write(sb.toString());
	}
    
    /**
     * Builds the same request layout as writeToBuffer but takes dwell values, and padding starts
     * at the dwell count. Progress is the plain share of currentIndex in the total.
     */
    private boolean writeDwellToBuffer(int index, int count) {
        inRewiting = false;
        writenToRom = false;
        StringBuffer sb = new StringBuffer();
        int address=(currentIndex<endDataAddress)?currentIndex:currentIndex-endDataAddress;
        this.lastWriten = to4HexString(address);
        sb.append(REQUEST_WRITE_BUFFER + connectionSocketNo
        + ":" + this.lastWriten + ":");
        sb.append(String.format("%1$02x", (count*2)) + ":");// count
        for (int i = index; i < index + count; i++) {
            if (i >= deviceData.getDwellCount()) {
                // pad past the end of the data
                sb.append(to4HexString(0xffff));
                continue;
            }
            sb.append((deviceData.getDwellValueWithIndex(i)!=null) ? to4HexString(deviceData.getDwellValueWithIndex(i).intValue()) : to4HexString(0));
        }
        int total = 0; // check sum
        char[] s1 = sb.toString().toCharArray();
        for (int i = 0; i < sb.length(); i++) {
            total += s1[i];
        }
        this.lastCheckSum = total % 0x10000;
        callback.onStatus(this, currentIndex*100/getTotalCount());
        Log.v(LOG_TAG, "writeData s="+sb.toString());
        return write(sb.toString());
    }
    
    /**
     * Sends count parameter bytes from the byte data. The header states count bytes, and the first
     * count*2 characters of those bytes, read as ISO-8859-1 text, follow it. Returns false without
     * sending if the conversion throws.
     */
    protected boolean writeByteToBuffer(int index, int count) {
    	inRewiting = false;
        writenToRom = false;
        StringBuffer sb = new StringBuffer();
        int address=(currentIndex<endDataAddress)?currentIndex:currentIndex-endDataAddress;
        this.lastWriten = to4HexString(address);
        sb.append(REQUEST_WRITE_BUFFER + connectionSocketNo
        + ":" + this.lastWriten + ":");
        sb.append(String.format("%1$02x", (count)) + ":");// count
		try {
			sb.append(new String(deviceData.getByteValueWithOffset(index, count), "ISO8859_1").substring(0, count*2));
		} catch (UnsupportedEncodingException e) { return false; }
        int total = 0; // check sum
        char[] s1 = sb.toString().toCharArray();
        for (int i = 0; i < sb.length(); i++) {
            total += s1[i];
        }
        this.lastCheckSum = total % 0x10000;
        callback.onStatus(this, currentIndex*100/getTotalCount());
        return write(sb.toString());
	}
    
    /**
     * Asks the device to store its buffer in ROM. An address up to 0x0800 names the first area's
     * EEPROM address and any higher address names the second area's, and the "W" reply must echo
     * that address.
     */
    private boolean writeToRom(int address) {
        writenToRom = true;
        int index = (address<=endDataAddress)?0:endDataAddress;
        this.lastWriten = deviceData.getEEpromAddress(index);
		String s = REQUEST_WRITE_ROM + connectionSocketNo + ":" + this.lastWriten;
        Log.v(LOG_TAG, "write val - "+s);
		return write(s);
	}

    /**
     * Sets currentIndex to the given address and asks to initialise the area that holds it: below
     * 0x0800 the first area's EEPROM address, otherwise the second's. Every retry calls it with 0,
     * which restarts the whole transfer.
     */
    private boolean initialBuffer(int address) {
        currentIndex = address;
        inRewiting = true;
        int index = (address<endDataAddress)?0:endDataAddress;
        this.lastWriten = deviceData.getEEpromAddress(index);
		return write(REQUEST_INITIAL_BUFFER + connectionSocketNo + ":" + this.lastWriten);
	}
    
    @Override
    public void onDataArrived(String s) {
        // E2 and E1 replies end the run with an error at once, without any retry.
        if (s.startsWith("E2")) {
            if (callback != null && !isCanceled())
                callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.DEVICE_BUSY));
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
        // The expected reply follows from the last request: inRewiting after initialBuffer,
        // writenToRom after writeToRom, otherwise a buffer write.
        if (inRewiting) {
            // Initialize before write device
            if (!RESULT_INITIAL_BUFFER.equals(s.substring(0, RESULT_INITIAL_BUFFER.length()))) {
                if (retry < MAX_RETRY) {
                    retry++;
                    initialBuffer(0);
                } else {
                    if (callback == null || isCanceled()) return;
                    callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.BAD_REPLY));
                }
                return;
            }
            if (s.length() != RESULT_INITIAL_BUFFER_COUNT) {
                if (retry < MAX_RETRY) {
                    retry++;
                    initialBuffer(0);
                } else {
                    if (callback == null || isCanceled()) return;
                    callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.LENGTH_MISMATCH));
                }
                return;
            }
            // A valid initialise reply leaves currentIndex unchanged, so the dispatch below then
            // writes the first block of the area it was sent for.
            if (!s.substring(1, 5).equals(lastWriten)) {
                if (retry < MAX_RETRY) {
                    retry++;
                    initialBuffer(0);
                } else {
                    if (callback == null || isCanceled()) return;
                    callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.BAD_REPLY));
                }
                return;
            }
        } else if (writenToRom) {
	        if (!RESULT_WRITE_ROM.equals(s.substring(0, RESULT_WRITE_ROM.length()))) {
		        if (retry < MAX_RETRY) {
			        retry++;
			        initialBuffer(0);
		        } else {
			        if (callback == null || isCanceled()) return;
			        callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.BAD_REPLY));
		        }
		        return;
	        }
	        if (s.length() != RESULT_WRITE_ROM_COUNT) {
		        if (retry < MAX_RETRY) {
			        retry++;
			        initialBuffer(0);
		        } else {
			        if (callback == null || isCanceled()) return;
			        callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.LENGTH_MISMATCH));
		        }
		        return;
	        }
	        if (!s.substring(1, 5).equals(lastWriten)) {
		        if (retry < MAX_RETRY) {
			        retry++;
			        initialBuffer(0);
		        } else {
			        if (callback == null || isCanceled()) return;
			        callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.BAD_REPLY));
		        }
		        return;
	        }
        } else {
	        if (!RESULT_WRITE_BUFFER.equals(s.substring(0, RESULT_WRITE_BUFFER.length()))) {
		        if (retry < MAX_RETRY) {
			        retry++;
			        initialBuffer(0);
		        } else {
			        if (callback == null || isCanceled()) return;
			        callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.BAD_REPLY));
		        }
		        return;
	        }
	        if (s.length() != RESULT_WRITE_BUFFER_COUNT) {
		        if (retry < MAX_RETRY) {
			        retry++;
			        initialBuffer(0);
		        } else {
			        if (callback == null || isCanceled()) return;
			        callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.LENGTH_MISMATCH));
		        }
		        return;
	        }
	        if (!s.substring(1, 5).equals(lastWriten)) {
		        if (retry < MAX_RETRY) {
			        retry++;
			        initialBuffer(0);
		        } else {
			        if (callback == null || isCanceled()) return;
			        callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.ADDRESS_MISMATCH));
		        }
		        return;
	        }
	        // Characters 6 to 9 of a "B" reply hold the device's checksum in hex, and a value that
	        // does not parse counts as a bad reply.
	        int checkSum = -1;
	        try {
		        checkSum = Integer.valueOf(s.substring(6, 10), 16);
	        } catch (NumberFormatException e) {
		        if (retry < MAX_RETRY) {
			        retry++;
			        initialBuffer(0);
		        } else {
			        if (callback == null || isCanceled()) return;
			        callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.BAD_REPLY));
		        }
		        return;
	        }
	        if (checkSum != lastCheckSum) {
		        if (retry < MAX_RETRY) {
			        retry++;
			        initialBuffer(0);
		        } else {
			        if (callback == null || isCanceled()) return;
			        callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.CHECKSUM_MISMATCH));
		        }
		        return;
	        }
	        // Only a verified buffer write moves on to the next 16-byte block.
	        currentIndex += MAX_BYTE_IN_BUFFER;
        }

        // When buffer writes reach exactly 0x0800, the first area is stored in ROM first. After
        // its "W" reply the run goes on to the second area only if there are more than the 672
        // values that fit below 0x0540 (count*2 > 0x0540); otherwise it completes.
        if (currentIndex==endDataAddress && !inRewiting) {
            if (writenToRom) {
                if (deviceData.getCount()*2 > dwellDataAddress) {
                    initialBuffer(endDataAddress);
                } else {
                    completed();
                }
            } else {
                writeToRom(valueDataAddress);
            }
            return;
        }
        // At or past the end of the second area, the area is stored, and the run completes on the
        // "W" reply.
        if (currentIndex>=end2ndDataAddress) {
            if (writenToRom) {
                completed();
            } else {
                writeToRom(end2ndDataAddress);
            }
            return;
        }
        // Each area is skipped when its data runs out, and the checks fall through until a request
        // is sent. For example, with 100 values the block at 192 (values 96 to 103, padded) is the
        // last, and currentIndex 208 jumps to 0x0540.
        if (currentIndex>=0 && currentIndex<dwellDataAddress) {
	        int index = currentIndex/2;
	        if (index < deviceData.getCount()) {
		        writeToBuffer(index, MAX_ELEMENT_IN_BUFFER);
		        return;
	        }
	        currentIndex = dwellDataAddress;
        }
        if (currentIndex>=dwellDataAddress && currentIndex<parameterDataAddress) {
            int index = (currentIndex -dwellDataAddress)/2;
            if (index < deviceData.getDwellCount()) {
                writeDwellToBuffer(index, MAX_ELEMENT_IN_BUFFER);
                return;
            }
            currentIndex = parameterDataAddress;
        }
        if (currentIndex>=parameterDataAddress && currentIndex<endDataAddress) {
	        // Parameter bytes take one address each, unlike the two-byte values above.
	        int index = currentIndex - parameterDataAddress;
	        if (index < deviceData.getByteDataCount()) {
		        writeByteToBuffer(index, MAX_BYTE_IN_BUFFER);
		        return;
	        }
	        currentIndex = endDataAddress;
        }
        if (currentIndex>=endDataAddress && currentIndex<end2ndDataAddress) {
            // the second area continues with the values after those stored below the dwell data
            int index = (currentIndex - endDataAddress+dwellDataAddress)/2;
	        // For example, 0x0800 gives value 672 and 0x0810 gives value 680.
	        // Second-area values go only after the first area is stored: from its "I" reply
	        // (inRewiting) or a later block. Data ending below 0x0800 first stores the first area.
	        if (index < deviceData.getCount() && (inRewiting || currentIndex > endDataAddress)) {
                writeToBuffer(index, MAX_ELEMENT_IN_BUFFER);
	        } else if (writenToRom) {
		        completed();
	        } else if (currentIndex > endDataAddress) {
		        writeToRom(end2ndDataAddress);
	        } else {
		        writeToRom(valueDataAddress);
	        }
        }
    }

    private void completed() {
        // Completion is not reported if the transfer was canceled or has no callback.
        if (callback == null || isCanceled()) return;
        callback.onCompleted(this);
    }

    /**
     * Bytes to send in all: two per value and per dwell value, and one per parameter byte. This is
     * the denominator for progress.
     */
    private int getTotalCount() {
        return deviceData.getCount()*2+deviceData.getDwellCount()*2 + deviceData.getByteDataCount();
    }
}
