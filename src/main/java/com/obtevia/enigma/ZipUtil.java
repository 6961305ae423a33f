package com.obtevia.enigma;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A purchased model's data: the asset "<model>.zip" unpacked into the files folder (its
 * template/templateList.json and template sets), and the template list read back.
 */
public class ZipUtil {
	private static final String LOG_TAG = "ZipUtil";

	/** Unpacks the asset zip of the model; returns the paths it wrote, null when it has none. */
	public static List<String> extract(Context context, String model) {
		List<String> files = new ArrayList<String>();
		byte[] buffer = new byte[8192];
		try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(model + ".zip"))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				File file = new File(context.getFilesDir(), entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					for (int n; (n = zip.read(buffer)) > 0; ) out.write(buffer, 0, n);
				}
				files.add(entry.getName());
			}
		} catch (IOException e) {
			Logger.e(LOG_TAG, "cannot extract " + model, e);
			return null;
		}
		return files;
	}

	/** Deletes what extract wrote for the model (files, then emptied folders). */
	public static void deleteZipContainFile(Context context, String model) {
		List<String> names = new ArrayList<String>();
		try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(model + ".zip"))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) names.add(entry.getName());
		} catch (IOException e) {
			Logger.e(LOG_TAG, "cannot read " + model, e);
		}
		Collections.sort(names, Collections.reverseOrder());
		for (String name : names) {
			File file = new File(context.getFilesDir(), name);
			file.delete();
			File parent = file.getParentFile();
			if (!parent.equals(context.getFilesDir())) parent.delete();
		}
	}

	/** The template sets listed under kind in the JSON file, each as its string fields; null when unreadable. */
	public static ArrayList<Map<String, String>> getTemplateData(String jsonPath, String kind) {
		try {
			JSONArray array = new JSONObject(readText(new FileInputStream(jsonPath))).getJSONArray(kind);
			ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
					String key = keys.next();
					map.put(key, o.getString(key));
				}
				list.add(map);
			}
			return list;
		} catch (IOException | JSONException e) {
			return null;
		}
	}

	/** Reads the stream to its end as UTF-8 and closes it. */
	public static String readText(InputStream in) throws IOException {
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = input.read(buffer)) > 0; ) out.write(buffer, 0, n);
			return out.toString("UTF-8");
		}
	}
}
