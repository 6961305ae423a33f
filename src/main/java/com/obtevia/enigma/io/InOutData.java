package com.obtevia.enigma.io;

/**
 * The header of a data set: who wrote it, for which model and type, its title, comment and times.
 */
public interface InOutData {
	String getDataType();

	String getModelName();

	String getModel();

	String getVersion();

	String getComment();

	String getTitle();

	void setVersion(String version);

	void setModelName(String modelName);

	void setModel(String model);

	void setDataType(String dataType);

	void setTitle(String title);

	void setComment(String comment);

	boolean isValidVersion();

	boolean isValidModelName();

	boolean isValidDataType();

	String getApplicationName();

	void setApplicationName(String applicationName);

	String getSavedTime();

	void setSavedTime(String savedTime);

	String getWriteTime();

	void setWriteTime(String writeTime);
}
