package com.obtevia.enigma.entity;

/**
 * One selectable model: its 4-character code (null for the default entry), type, maker and name.
 */
public class modelList {
	public String model;
	public String type;
	public String maker;
	public String name;

	public modelList(String model, String type, String maker, String name) {
		this.model = model;
		this.type = type;
		this.maker = maker;
		this.name = name;
	}
}
