package com.obtevia.enigma.entity;

/**
 * One dwell point: an engine speed and its percent.
 */
public class DwellData {
	public int engineSpeed;
	public int percent;

	public DwellData(int engineSpeed) {
		this.engineSpeed = engineSpeed;
	}

	@Override
	public String toString() {
		return engineSpeed + ":" + percent;
	}
}
