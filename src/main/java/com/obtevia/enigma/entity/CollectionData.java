package com.obtevia.enigma.entity;

/**
 * Engine speed, temperature or another parameter with its value.
 */
public class CollectionData {
	public int param;
	public int value;

	public CollectionData(int param) {
		this.param = param;
	}

	@Override
	public String toString() {
		return param + ":" + value;
	}
}
