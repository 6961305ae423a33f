/*
 * Converts a thermistor reading from an analog-to-digital converter into degrees Celsius. It first
 * solves a voltage divider for the thermistor resistance, then applies the beta-parameter
 * equation. The constructor loads every parameter from the default shared preferences, so an
 * instance keeps the settings it was built with. balanceVold separately smooths a stream of raw
 * readings.
 */
package com.obtevia.enigma.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class TemperatureConstant {

    public final static int NO_TEMPERATURE = 0;
    public final static int WATER_TEMPERATURE = 1;
    public final static int OIL_TEMPERATURE = 2;
    public final static int ENGINE_TEMPERATURE = 3;

    public final static int DIRECT_WATER_TEMPERATURE = 4;
    public final static int DIRECT_OIL_TEMPERATURE = 5;
    public final static int DIRECT_ENGINE_TEMPERATURE = 6;

    final static float MAX_VOLT = 4095;
    final static float MIN_VOLT = 50;

    // サーミスタ関係定数
    public float thermistorB;            // サーミスターの定数。データシートに価が書いているので使う
    public float absoluteTempareture;
    // 基準温度0℃であるケルビン温度との差。
    public float resistanceWhenThermistor25;    // 基準時抵抗。サーミスター温度25℃のときの抵抗値。
    //データシートに表があるので参照

    public float resistanceBetweenSourceAndThermistor;
    public float resistanceWhenEngineStop;
    public float vMaxAfterADConversion;

    static final String LOG_TAG = "TemperatureConstant";
    private String name;
    protected Context context;

    public TemperatureConstant(Context context, String name) {
        this.context = context;
        this.name = name;
        setPropertiesWithSharedPreferences(context);
    }

    public float temperatureWithVolt(float v, boolean engineStop) {

        // An unset thermistor gives 0 instead of a computed value. The resistanceWhenThermistor25
        // preference defaults to "000", which parses to 0, so conversion stays off until it is
        // configured.
        if ((resistanceWhenThermistor25 <= 0) || (thermistorB <= 0)) {
            return 0;
        }

        // The series resistor is resistanceWhenEngineStop only when engineStop is true and that
        // value is positive. Otherwise it is resistanceBetweenSourceAndThermistor, so the default
        // of -1 selects the latter.
        float r1 = engineStop && (resistanceWhenEngineStop > 0) ? resistanceWhenEngineStop : resistanceBetweenSourceAndThermistor;
        // Divider solved for the thermistor side: v = vMax·r2/(r1+r2) gives r2 = r1/(vMax/v − 1).
        // With r1 = 1500, vMax = 4092 and v = 2046, r2 = 1500. A v equal to vMax makes r2
        // infinite, and a v above it makes r2 negative.
        float r2 = r1 / (vMaxAfterADConversion / v - 1);

        // Beta equation 1/T = ln(R/R25)/B + 1/T25 in kelvin, shifted back to Celsius. Continuing
        // with R25 = 1500: ln(1) = 0, so T = absoluteTempareture + 25 and the result is 25 °C.
        float celsius = 1 / (1 / thermistorB * (float) Math.
                log(r2 / resistanceWhenThermistor25) + 1 / (absoluteTempareture + 25)
        ) - absoluteTempareture;

        return celsius;
    }

    private void setPropertiesWithSharedPreferences(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.
                getDefaultSharedPreferences(context);

        resistanceWhenThermistor25 = Float.parseFloat(sharedPreferences.getString("resistanceWhenThermistor25", "000"));
        thermistorB = Float.parseFloat(sharedPreferences.getString("thermistorB", "" + 4100));
        absoluteTempareture = Float.parseFloat(sharedPreferences.getString("absoluteTempareture", "" + 273.15));
        resistanceBetweenSourceAndThermistor = Float.parseFloat(sharedPreferences.getString("resistanceBetweenSourceAndThermistor", "" + 1500));
        vMaxAfterADConversion = Float.parseFloat(sharedPreferences.getString("vMaxAfterADConversion", "" + 4092));
        // The -1 default leaves the engine-stop resistor unused, because temperatureWithVolt only
        // takes it when it is positive.
        resistanceWhenEngineStop = Float.parseFloat(sharedPreferences.getString("resistanceWhenEngineStop", "" + -1));
    }

    /**
     * Five keys are required and throw JSONException when absent. resistanceWhenEngineStop alone
     * is optional and falls back to -1, matching the preference default.
     */
    private void setPropertiesWithJson(JSONObject json) throws JSONException {
        resistanceWhenThermistor25 = (float)json.getDouble("resistanceWhenThermistor25");
        thermistorB = (float)json.getDouble("thermistorB");
        absoluteTempareture = (float)json.getDouble("absoluteTempareture");
        resistanceBetweenSourceAndThermistor = (float)json.getDouble("resistanceBetweenSourceAndThermistor");
        vMaxAfterADConversion = (float)json.getDouble("vMaxAfterADConversion");
        if (json.has("resistanceWhenEngineStop")) {
            resistanceWhenEngineStop = (float)json.getDouble("resistanceWhenEngineStop");
        } else {
            resistanceWhenEngineStop = -1;
        }
    }

    private JSONObject readJsonObject() throws IOException, JSONException {
        AssetManager assetManager = context.getResources().getAssets();
        JSONObject jsonObject;
        BufferedReader in = null;
        try {
            char[] buff = new char[256];
            StringBuffer sb = new StringBuffer();
            int readSize;
            // The asset is the instance name plus ".json". It is read in 256-character chunks
            // until read returns no data, then parsed in one piece; the finally block closes the
            // reader even when parsing fails.
            InputStream is = assetManager.open(filename());
            in = new BufferedReader(new InputStreamReader(is));
            while (true) {
                readSize = in.read(buff);
                if (readSize > 0) {
                    sb.append(buff, 0, readSize);
                } else {
                    break;
                }
            }
            jsonObject = new JSONObject(sb.toString());
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return jsonObject;
    }

    private String filename() {
        return name + ".json";
    }

    /**
     * Clamps the new reading to [MIN_VOLT, MAX_VOLT], moves 10% of the way from the previous value
     * toward it, and clamps again. With newVolt 1000 and lastVolt 2000 the result is 2000 + 0.1 ×
     * (1000 − 2000) = 1900.
     */
    public float balanceVold(float newVolt, float lastVolt) {

        float vold = newVolt < MIN_VOLT ? MIN_VOLT : newVolt > MAX_VOLT ? MAX_VOLT : newVolt;
        // A lastVolt of zero or less means no history, so the first reading passes through clamped
        // but not smoothed.
        float base = (lastVolt > 0) ? lastVolt : vold;
        float balancedVold = base + 0.1f * (vold - base);
        vold = balancedVold < MIN_VOLT ? MIN_VOLT : balancedVold > MAX_VOLT ? MAX_VOLT : balancedVold;
        return vold;
    }
}
