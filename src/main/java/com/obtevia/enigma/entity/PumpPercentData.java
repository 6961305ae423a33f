package com.obtevia.enigma.entity;

/**
 * One pump percent point: an engine speed and its percent.
 */
public class PumpPercentData {
	public int engineSpeed;
	public int percent;

	public PumpPercentData(int engineSpeed) {
		this.engineSpeed = engineSpeed;
	}

	@Override
	public String toString() {
		return engineSpeed + ":" + percent;
	}
}
