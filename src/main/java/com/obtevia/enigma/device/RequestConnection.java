/*
 * Opens a logical connection to the device and checks what it reports. start drops any earlier
 * socket number with a "q" request, waits 100 ms, then sends a "v" request under a newly drawn
 * socket number. The "V:" reply is parsed for version, model, spark mode and program date.
 * onDataArrived then checks the model against the allowed list, the version against maxVersion
 * and, with an explicit list, the spark mode. It reports through onErrored, onIgnoreMode or
 * onCompleted.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.util.RandomUtil;
import com.obtevia.enigma.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class RequestConnection extends AbstractDeviceTransmit {
	
	static final String LOG_TAG = "RequestConnection";
	
	/**
	 * A null first entry means there is no explicit list: models are then accepted by pattern and
	 * the spark-mode check is skipped.
	 */
	private String[] models;
	private int maxVersion;
	
	public int version;
	public int minorVersion;
	public String model;
	public String sparkMode;
	public String programDate;
    public boolean modelChanged;
    /**
     * Set by the caller; lets an unlisted model pass, with modelChanged set.
     */
    public boolean canChangeModel;

	public RequestConnection(SocketStringTransmit transmit, String socketNo, String[] models, int maxVersion) {
		super(transmit, socketNo);
		this.models = models;
		this.maxVersion = maxVersion;
	}
	
	public RequestConnection(SocketStringTransmit transmit, DeviceTransmitCallback callback, String socketNo, String[] models, int maxVersion) {
		super(transmit, callback, socketNo);
		this.models = models;
		this.maxVersion = maxVersion;
	}

	public String getConnectionSocketNo() {
		return this.connectionSocketNo;
	}
	
	@Override
	public boolean start() {
		if (this.connectionSocketNo != null) {
			write(getDisconnectCmd());
			sleep(100);
		}
		return (write(getCmd()));
	}
	
	
	/**
	 * Object.wait needs the object's monitor, hence synchronized. A notify on this object ends the
	 * pause early, and any exception is swallowed.
	 */
	public synchronized void sleep(long millis) {
		try {
			Logger.v("getConnectionSocketNo", "Wait");
			this.wait(millis);
		} catch (Exception e) {
		}
	}

	@Override
	public void onDataArrived(String s) {
		// Replies go to callback with no null check, so a callback is required before data
		// arrives.
		Logger.v(LOG_TAG, "onDataArrived = " + s);

		if (s.startsWith("E2")) {
			callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.DEVICE_BUSY));
			return;
		}
		if (s.startsWith("E1")) {
			callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.DEVICE_REFUSED));
			return;
		}
		if (s.startsWith("V")) {
			if (!parseResult(s)) {
				callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.BAD_REPLY));
				return;
			}
			if (!isAvailableModel(model)) {
				if (!canChangeModel) {
					callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.MODEL_NOT_AVAILABLE));
					return;
				}
		    	modelChanged = true;
			}
			// Versions compare as major*100+minor: "V:01.02" gives 102, which fails against
			// maxVersion 101.
			if (version * 100 + minorVersion > maxVersion) {
				callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.VERSION_TOO_NEW));
				return;
			}
			// Only with an explicit model list does spark mode "P" go to onIgnoreMode instead of
			// onCompleted.
			if (isModeCheck() && sparkMode.equals("P")) {
				callback.onIgnoreMode(this);
				return;
			}
			callback.onCompleted(this);
			return;
		}
		callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.BAD_REPLY));
	}
	
	private boolean parseResult(String value) {
		// The ^ anchor makes find match only at the start of the reply, and trailing text is
		// allowed. Group 4, the letter after the model, is matched but not stored.
		Matcher matcher = resultPattern().matcher(value);
		if (matcher.find()) {
			try {
				version = Integer.valueOf(matcher.group(1));
				minorVersion = Integer.valueOf(matcher.group(2));
				model = matcher.group(3);
				sparkMode = matcher.group(5);
				programDate = matcher.group(6);
			} catch (NumberFormatException e) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}
	
	private boolean isAvailableModel(String value) {
		
		//When all models are available
		if (this.models[0] == null) {
			// With no list, any four-character model whose second character is 'y' is accepted.
			return ((value.matches(".[y]..")) ? true : false);
		}
		
		for (String model : models) {
			if (model.equals(value)) return true;
		}
		return false;
	}

	private boolean isModeCheck() {
		return (this.models[0] == null ? false : true);
	}
	
	private Pattern resultPattern() {
		return java.util.regex.Pattern.compile("^V:([0-9]{2})\\.([0-9]{2})([A-Za-z0-9]{4})([A-Za-z]{1})([\\sEP])([0-9]{8})");//V:01.01TL05EP20000000
	}
	
	private String getCmd() {
		StringBuffer buffer = new StringBuffer("v");
		// A new socket number is drawn on every start, so the disconnect in start always uses the
		// previous one.
		this.connectionSocketNo = RandomUtil.stringValue(99, 2);
		buffer.append(this.connectionSocketNo);
		buffer.append(" ");
		buffer.append("En0");
		buffer.append(" ");
		// The full request is "v", the socket number, a space, "En0", a space and 16 spaces.
		buffer.append(StringUtils.repeat(' ', 16));
		Logger.v(LOG_TAG, buffer.toString());
		return buffer.toString();
	}
	
	private String getDisconnectCmd() {
		return "q" + this.connectionSocketNo;
	}
}
