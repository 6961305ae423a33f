package com.obtevia.enigma.device.entity;

/**
 * The device's modes: the one running now, the one stored in EEPROM, and the one to change to.
 */
public class ModeAttribute {
	public int nowMode;
	public int eepromMode;
	public int changeMode;
}
