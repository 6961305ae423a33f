package com.obtevia.enigma.model;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.entity.CollectionData;

/**
 * Injection timing: by engine speed (0 to 10000 rpm in steps of 500) the delay of the injection
 * after the intake opens, in microseconds, with the open and close cam angles in tenths of a
 * degree. Device words: open cam at byte 0, close cam at byte 2, the table from byte 32. EEPROM map
 * 0 at 0x4800, map 1 at 0x4C00.
 */
public class InjectionTimingModel extends CollectionDataModel {
	private static final int WORD_TABLE = 16;

	private int openCam = 200;
	private int closeCam = 500;

	public InjectionTimingModel(Context context, BaseApplication application) {
		super(0, 500, 21, 0x4800, 0x4C00);
		// 500 us at every speed by default.
		for (CollectionData data : getCollections()) {
			data.value = 500;
		}
	}

	public static int getYMax() {
		return 20000;
	}

	public static int getYMin() {
		return 0;
	}

	public static int getOpenCamMax() {
		return 600;
	}

	public static int getOpenCamMin() {
		return 0;
	}

	public static int getCloseCamMax() {
		return 900;
	}

	public static int getCloseCamMin() {
		return 0;
	}

	public int getOpenCam() {
		return openCam;
	}

	public void setOpenCam(int openCam) {
		this.openCam = openCam;
	}

	public int getCloseCam() {
		return closeCam;
	}

	public void setCloseCam(int closeCam) {
		this.closeCam = closeCam;
	}

	@Override
	protected int getWord(int index) {
		if (index == 0) {
			return openCam;
		} else if (index == 1) {
			return closeCam;
		}
		return index >= WORD_TABLE ? super.getWord(index - WORD_TABLE) : 0;
	}

	@Override
	protected void setWord(int value, int index) {
		if (index == 0) {
			openCam = value;
		} else if (index == 1) {
			closeCam = value;
		} else if (index >= WORD_TABLE) {
			super.setWord(value, index - WORD_TABLE);
		}
	}

	@Override
	public String getDataType() {
		return "INJECTIONTIMING";
	}
}
