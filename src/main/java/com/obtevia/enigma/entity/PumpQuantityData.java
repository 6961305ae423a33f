package com.obtevia.enigma.entity;

/**
 * One pump quantity point: its parameter (engine speed in hundreds, or throttle position) and its quantity.
 */
public class PumpQuantityData {
	public int param;
	public int quantity;

	public PumpQuantityData(int param) {
		this.param = param;
	}

	@Override
	public String toString() {
		return param + ":" + quantity;
	}
}
