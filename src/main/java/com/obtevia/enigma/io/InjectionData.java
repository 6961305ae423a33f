package com.obtevia.enigma.io;

/**
 * An injection map as throttle rows by engine-speed columns, with its dwell and temperature
 * tables, and the device index of its cells.
 */
public interface InjectionData {
	void setInjection(int value, int tps, int engineRPM);

	int getInjecton(int tps, int engineRPM);

	int getInjectionWithIndex(int index);

	void setInjectionWithIndex(int value, int index);

	int getCount();

	int maxInjection();

	int minInjection();

	float dwellPointAdjust();

	float pointAdjust();

	int scaleOfEngineSpeed();

	int maxEngineSpeed();

	int minEngineSpeed();

	int maxThrottlePosition();

	int minThrottlePosition();

	int scaleOfThrottlePosition();

	int getDwellWithIndex(int index);

	void setDwellWithIndex(int value, int index);

	boolean hasDwell();

	int getTempCount();

	int getTempWithIndex(int index);

	void setTempWithIndex(int value, int index);

	boolean hasTemp();
}
