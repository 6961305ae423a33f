package com.obtevia.enigma.device.entity;

/**
 * The function settings, which the device keeps in its parameter block; FunctionWriter writes them.
 * The table has count words from 0x2000.
 */
public class FunctionParameters extends DeviceParameters {
	public FunctionParameters(int count) {
		super(count);
	}
}
