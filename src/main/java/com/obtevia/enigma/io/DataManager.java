package com.obtevia.enigma.io;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.ZipUtil;
import com.obtevia.enigma.device.entity.DeviceIOData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Saved data sets of one data type: files <files>/data/<type>/<name>.dat holding JSON with the
 * InOutData header fields and "image", the DeviceIOData image below getPropertyAddress() as hex,
 * one string per 32 bytes. The current name of each type is kept in SharedPreferences.
 */
public abstract class DataManager {
	public static final String DEFAULT_NAME = "default";
	private static final String PREFERENCES = "DataManager";
	private static final String SUFFIX = ".dat";
	private static final int LINE_BYTES = 32;

	private Context context;
	private BaseApplication application;

	public DataManager() {
	}

	public DataManager(Context context, BaseApplication application) {
		this.context = context;
		this.application = application;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setApplication(BaseApplication application) {
		this.application = application;
	}

	/** The getDataType() of the data this manager stores. */
	public abstract String getDataType();

	public DataFile getCurrentDataFile() {
		return new DataFile(preferences().getString(getDataType(), DEFAULT_NAME));
	}

	/**
	 * Selects the data set that load and save use; the name must be usable as a file name.
	 * Selecting "default" drops its edits: it loads again as init data (see load).
	 */
	public void setCurrentDataName(String name) throws IOException {
		if (name == null || name.length() == 0 || name.contains("/") || name.startsWith(".")) {
			throw new IOException("invalid data name: " + name);
		}
		preferences().edit().putString(getDataType(), name).commit();
		if (DEFAULT_NAME.equals(name)) dataFile(DEFAULT_NAME).delete();
	}

	/**
	 * Reads the current data set into data. A missing "default" is first copied from the init data
	 * (default.init, which the first load writes from data as it is).
	 */
	public void load(InOutData data) throws IOException {
		File file = dataFile(getCurrentDataFile().getName());
		if (!file.exists() && DEFAULT_NAME.equals(getCurrentDataFile().getName())) {
			File init = initFile();
			if (!init.exists()) write(data, init);
			copy(init, file);
		}
		JSONObject json = read(file);
		DeviceIOData image = (DeviceIOData) data;
		try {
			JSONArray lines = json.getJSONArray("image");
			for (int i = 0; i < lines.length(); i++) {
				if (!image.setStringWithOffset(lines.getString(i), i * LINE_BYTES)) {
					throw new IOException("bad image in " + file);
				}
			}
		} catch (JSONException e) {
			throw new IOException("bad image in " + file, e);
		}
		data.setVersion(json.optString("version", null));
		data.setModelName(json.optString("modelName", null));
		data.setModel(json.optString("model", ""));
		data.setDataType(json.optString("dataType", null));
		data.setTitle(json.optString("title", null));
		data.setComment(json.optString("comment", null));
		data.setApplicationName(json.optString("applicationName", null));
		data.setSavedTime(json.optString("savedTime", null));
		data.setWriteTime(json.optString("writeTime", null));
	}

	/** Writes data under the current name. */
	public void save(InOutData data) throws IOException {
		write(data, dataFile(getCurrentDataFile().getName()));
	}

	/** The saved names of this type. */
	public String[] dataList() {
		return names(new File(context.getFilesDir(), "data/" + getDataType()), false);
	}

	/** The titles in <files>/<dir> whose data type is this manager's. */
	public String[] extractList(String dir) {
		return names(new File(context.getFilesDir(), dir), true);
	}

	/** Copies <files>/<dir>/<title>.dat, which must be of this type, into the init data. */
	public void copyDataFromExtract(String dir, String title) throws IOException {
		File source = new File(new File(context.getFilesDir(), dir), title + SUFFIX);
		read(source);
		copy(source, initFile());
	}

	private File initFile() {
		return new File(context.getFilesDir(), "data/" + getDataType() + "/" + DEFAULT_NAME + ".init");
	}

	private static void copy(File source, File target) throws IOException {
		target.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(target)) {
			out.write(ZipUtil.readText(new FileInputStream(source)).getBytes("UTF-8"));
		}
	}

	private SharedPreferences preferences() {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private File dataFile(String name) {
		return new File(context.getFilesDir(), "data/" + getDataType() + "/" + name + SUFFIX);
	}

	private String[] names(File dir, boolean checkType) {
		List<String> names = new ArrayList<String>();
		String[] files = dir.list();
		for (String file : files == null ? new String[0] : files) {
			if (!file.endsWith(SUFFIX)) continue;
			if (checkType) {
				try {
					read(new File(dir, file));
				} catch (IOException e) {
					continue;
				}
			}
			names.add(file.substring(0, file.length() - SUFFIX.length()));
		}
		String[] result = names.toArray(new String[names.size()]);
		Arrays.sort(result);
		return result;
	}

	/** The JSON of a data set of this type; IOException when unreadable or of another type. */
	private JSONObject read(File file) throws IOException {
		try {
			JSONObject json = new JSONObject(ZipUtil.readText(new FileInputStream(file)));
			if (!getDataType().equals(json.optString("dataType"))) {
				throw new IOException(file + " is not " + getDataType());
			}
			return json;
		} catch (JSONException e) {
			throw new IOException("unreadable " + file, e);
		}
	}

	private void write(InOutData data, File file) throws IOException {
		DeviceIOData image = (DeviceIOData) data;
		try {
			JSONArray lines = new JSONArray();
			for (int offset = 0; offset < image.getPropertyAddress(); offset += LINE_BYTES) {
				lines.put(image.getStringWithOffset(offset, LINE_BYTES));
			}
			JSONObject json = new JSONObject()
					.put("version", data.getVersion())
					.put("modelName", data.getModelName())
					.put("model", data.getModel())
					.put("dataType", data.getDataType())
					.put("title", data.getTitle())
					.put("comment", data.getComment())
					.put("applicationName", data.getApplicationName())
					.put("savedTime", data.getSavedTime())
					.put("writeTime", data.getWriteTime())
					.put("image", lines);
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				out.write(json.toString(1).getBytes("UTF-8"));
			}
		} catch (JSONException e) {
			throw new IOException("cannot write " + file, e);
		}
	}
}
