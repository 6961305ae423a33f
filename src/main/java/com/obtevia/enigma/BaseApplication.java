package com.obtevia.enigma;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtevia.enigma.entity.modelList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The application: the selected model and the models of the asset models.json (an array of
 * {model, type, maker, name}; the entry without a model is the default, which serves all models).
 * A model counts as purchased while ListSelectActivity lists it under "purchasedModel", i.e. its
 * zip has been extracted.
 */
public class BaseApplication extends Application {
	private static final String KEY_MODEL = "model";
	private static final String KEY_PURCHASED = "purchasedModel";

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	/** The selected model code, null for the default entry. */
	public String getModel() {
		return prefs().getString(KEY_MODEL, null);
	}

	public void setModel(String model) {
		prefs().edit().putString(KEY_MODEL, model).commit();
	}

	/** The default entry first, then the purchased models. */
	public modelList[] listModel() {
		List<String> purchased = Arrays.asList(prefs().getString(KEY_PURCHASED, "").split(","));
		List<modelList> list = new ArrayList<modelList>();
		for (modelList m : readModels()) {
			if (m.model == null || purchased.contains(m.model)) list.add(m);
		}
		return list.toArray(new modelList[list.size()]);
	}

	/** Every model that can be bought; its SKU is its model code. */
	public PurchaseList[] listPurchase() {
		List<PurchaseList> list = new ArrayList<PurchaseList>();
		for (modelList m : readModels()) {
			if (m.model == null) continue;
			PurchaseList p = new PurchaseList();
			p.PurchaseId = m.model;
			p.Name = m.type + " for " + m.maker + " " + m.name;
			list.add(p);
		}
		return list.toArray(new PurchaseList[list.size()]);
	}

	/** True when more than the default entry can be selected. */
	public boolean isMultiModel() {
		return listModel().length > 1;
	}

	/** True when an extracted model zip has put template sets into the files folder. */
	public boolean hasTemplate() {
		return new File(getFilesDir(), "template/templateList.json").exists();
	}

	public String getDataVersion() {
		return "01.01";
	}

	public int getMaxInjectionSub() {
		return 2000;
	}

	public int getMinInjectionSub() {
		return -2000;
	}

	public int maxEngineRPM() {
		return 10000;
	}

	public int getMinInjectionSubForColor() {
		return -2500;
	}

	public int getMaxInjectionSubForColor() {
		return 2500;
	}

	private List<modelList> readModels() {
		List<modelList> list = new ArrayList<modelList>();
		try {
			JSONArray array = new JSONArray(ZipUtil.readText(getAssets().open("models.json")));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				list.add(new modelList(o.isNull("model") ? null : o.getString("model"),
						o.optString("type"), o.optString("maker"), o.getString("name")));
			}
		} catch (IOException | JSONException e) {
			Logger.e("BaseApplication", "cannot read models.json", e);
		}
		return list;
	}
}
