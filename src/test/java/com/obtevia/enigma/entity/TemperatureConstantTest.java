/*
 * Each test writes the preferences first and builds a new TemperatureConstant after every change,
 * then checks readings against the thermistor B equation.
 */
package com.obtevia.enigma.entity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Thermistor readings to degrees with the constants the preferences hold (defaults: B 4100, 1500 ohm, AD max 4092). */
@RunWith(RobolectricTestRunner.class)
public class TemperatureConstantTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

	@Test
	public void readingsBecomeDegrees() {
		preferences.edit().putString("resistanceWhenThermistor25", "1500").apply();
		TemperatureConstant constant = new TemperatureConstant(context, "water");
		assertEquals(25f, constant.temperatureWithVolt(2046, true), 0.01f); // thermistor at its 25 degree resistance
		// A quarter of 4092 means R / (R + 1500) = 0.25, so R = 500; 1/T = 1/298.15 +
		// ln(500/1500)/4100 gives about 324.04 K, which is 50.89 degrees.
		assertEquals(50.89f, constant.temperatureWithVolt(1023, true), 0.01f); // 500 ohm
		assertEquals(1100f, constant.balanceVold(2000, 1000), 0.01f);
	}

	@Test
	public void constantsAndSmoothingRules() {
		// Nothing is stored yet in this test; without resistanceWhenThermistor25 the reading
		// converts to 0, as it does with B set to 0.
		assertEquals(0f, new TemperatureConstant(context, "water").temperatureWithVolt(2046, true), 0);
		preferences.edit().putString("resistanceWhenThermistor25", "1500").putString("thermistorB", "0").apply();
		assertEquals(0f, new TemperatureConstant(context, "water").temperatureWithVolt(2046, true), 0);
		preferences.edit().putString("thermistorB", "4100").putString("resistanceWhenEngineStop", "3000").apply();
		TemperatureConstant constant = new TemperatureConstant(context, "water");
		// Half scale against 3000 ohm makes R = 3000, twice the 25 degree value, so ln(2)/4100 is
		// added to 1/298.15 and T comes to 10.69 degrees; with the flag false, the same reading
		// gives 25.
		assertEquals(10.69f, constant.temperatureWithVolt(2046, true), 0.01f); // 3000 ohm series resistor
		assertEquals(25f, constant.temperatureWithVolt(2046, false), 0.01f);

		assertEquals(4095f, constant.balanceVold(5000, 0), 0);
		assertEquals(3000f, constant.balanceVold(3000, -1), 0);
		assertEquals(905f, constant.balanceVold(10, 1000), 0.01f);
		assertEquals(4095f, constant.balanceVold(4000, 5000), 0); // the result is clamped too
	}
}
