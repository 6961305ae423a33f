/*
 * Base for data sets exchanged with a device, holding the header metadata each set carries:
 * version, model name, title, comment, application name, and saved and write times. Subclasses
 * supply getDataType and the device encoding, and isValidDataType checks received data against it.
 */
package com.obtevia.enigma.io;

public abstract  class AbstractInOutData implements InOutData {
    private String inVersion;
    private String inModelName;
    private String inDataType;

    private String title;
    private String comment;
    private String applicationName;
    private String savedTime;                     // 保存した時刻文字列
    private String writeTime;

    private String modelName = "";
    private String model = "";

    private static final String APPLICATION_NAME = "andriod-enigma";

    @Override
    public String getModelName() {
        return modelName;
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public String getVersion() {
        return inVersion;
    }

    @Override
    public String getComment() {
        // Null title and comment read back as empty strings, so callers can call equals on them
        // without a null check.
        return comment != null ? comment:"";
    }

    @Override
    public String getTitle() {
        return title != null ? title:"";
    }

    @Override
    public void setVersion(String version) {
        inVersion = version;
    }

    @Override
    public void setModelName(String modelName) {
        inModelName = modelName;
        // Both fields take the name. The initial empty string in modelName is what getModelName
        // returns before any call.
        this.modelName = modelName;
    }

    @Override
    public void setModel(String model) {
        this.model = model;
    }

    @Override
    public void setDataType(String dataType) {
        inDataType = dataType;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public boolean isValidVersion() {
        return inVersion != null && inVersion.equals(getVersion());
    }

    @Override
    public boolean isValidModelName() {
        return true;
    }

    @Override
    public boolean isValidDataType() {
        // True only when the value given to setDataType equals the subclass's own getDataType. A
        // null value fails.
        return inDataType != null && inDataType.equals(getDataType());
    }

    @Override
    public String getApplicationName() {
        // Falls back to the built-in application name until one is set.
        return applicationName == null ? APPLICATION_NAME : applicationName;
    }

    @Override
    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    @Override
    public String getSavedTime() {
        return savedTime;
    }

    @Override
    public void setSavedTime(String formattedDate) {
        savedTime = formattedDate;
    }

    @Override
    public String getWriteTime() {
        return writeTime;
    }

    @Override
    public void setWriteTime(String writeTime) {
        this.writeTime = writeTime;
    }
}
