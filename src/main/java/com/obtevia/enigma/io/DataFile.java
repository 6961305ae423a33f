package com.obtevia.enigma.io;

/**
 * A saved data set by name. "default" (the data init resets to) has no display name.
 */
public class DataFile {
	private final String name;

	public DataFile(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return DataManager.DEFAULT_NAME.equals(name) ? "" : name;
	}
}
