/*
 * Table row r is storage row 20 - r. The device sees storage row s, column c at index s * 32 + c,
 * holding twice the table value, and slots 20 to 31 of each row are padding. The initializer's
 * listener records a row,column string for each change event, which shows which cells the running
 * marker repaints.
 */
package com.obtevia.enigma.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.obtevia.android.opengl.DrawingColor;
import com.obtevia.enigma.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The injection map model as the table, the chart and the device see it, through FuelDataModel (21 rows by 20 columns). */
@RunWith(RobolectricTestRunner.class)
public class InjectionMapModelTest {
	private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
	private final FuelDataModel model = new FuelDataModel(app, app);
	private final List<String> events = new ArrayList<>();

	{
		model.addTableModelListener(e -> events.add(e.row + "," + e.column));
	}

	@Test
	public void cellsEditedInTheTableReachTheDeviceAndTheRunningCellIsShown() {
		assertEquals("100%", model.getRowName(0));
		model.setValueAt("150", 0, 3);
		assertEquals(150, model.getValueAt(0, 3));
		assertEquals(150, model.getInjecton(100, 1500));
		// Table row 0 is storage row 20, so index 20 * 32 + 3 holds the cell doubled: 150 becomes
		// 300.
		assertEquals(300, model.getInjectionWithIndex(20 * 32 + 3));
		model.setInjectionWithIndex(-41, 5);
		// Index 5 is storage row 0, which is table row 20; the device value -41 is halved toward
		// zero to -20.
		assertEquals(-20, model.getValueAt(20, 5));
		assertNull(model.validate("2000"));
		assertEquals("Enter a value from -2000 to 2000.", model.validate("2001"));

		events.clear();
		model.setRunningAt(100, 1500);
		assertTrue(model.isRunningAt(0, 3));
		assertEquals(List.of("0,3"), events);
		events.clear();
		model.setRunningAt(50, 12000); // above the top column: the last one
		assertTrue(model.isRunningAt(10, 19));
		// This index counts 20 cells a row, unlike the 32-slot device index: 10 * 20 + 19 = 219.
		assertEquals(10 * 20 + 19, model.indexWithEngnieSpeedAndTPS(12000, 50));
		assertFalse(model.isRunningAt(0, 3));
		// Moving the marker reports the new cell first, then the old one.
		assertEquals(List.of("10,19", "0,3"), events);
		events.clear();
		model.setRunningAt(50, 9500);
		assertTrue(events.isEmpty());
		model.clearRunning();
		assertEquals(List.of("10,19"), events);
		assertFalse(model.isRunningAt(10, 19));
		model.clearRunning();
		assertEquals(1, events.size());
	}

	@Test
	public void validateAndAdjustKeepTheLimits() {
		// A null result means accepted: an empty field and a lone minus pass as partial input.
		assertNull(model.validate(""));
		assertNull(model.validate("-"));
		assertNull(model.validate(-2000));
		assertEquals("Enter a value from -2000 to 2000.", model.validate("-2001"));
		assertEquals("Enter a value from -2000 to 2000.", model.validate("1x"));
		assertEquals(2000, model.adjustValue("2500", 0, 0));
		assertEquals(-2000, model.adjustValue(-3000, 0, 0));
		Object inRange = "12";
		// An in-range value comes back as the same object, and an unparseable one is returned
		// unchanged.
		assertSame(inRange, model.adjustValue(inRange, 0, 0));
		assertEquals("x", model.adjustValue("x", 0, 0));
		model.setValueAt("12.7", 1, 1);
		assertEquals(12, model.getValueAt(1, 1));
		model.setValueAt("x", 1, 1);
		assertEquals(0, model.getValueAt(1, 1));
		assertEquals("", model.getValueAt(-1, 0)); // storage row 21
	}

	@Test
	public void deviceIndexKeeps32SlotsARow() {
		assertEquals(21 * 32, model.getCount());
		model.setValueAt(7, 20, 19); // storage row 0, last column
		model.setValueAt(9, 19, 0); // storage row 1, first column
		assertEquals(14, model.getInjectionWithIndex(19));
		// Slots 20 to 31 of each storage row lie past column 19 and read as 0.
		for (int i = 20; i < 32; i++) assertEquals(0, model.getInjectionWithIndex(i));
		assertEquals(18, model.getInjectionWithIndex(32));
		// Writing a padding slot reaches no cell, so (19, 0) keeps 9, while index 33, storage row
		// 1 column 1, takes 21 halved to 10.
		model.setInjectionWithIndex(100, 31);
		assertEquals(9, model.getValueAt(19, 0));
		model.setInjectionWithIndex(21, 33);
		assertEquals(10, model.getValueAt(19, 1));
	}

	@Test
	public void coloursFollowTheValue() {
		model.setValueAt(2500, 0, 0);
		model.setValueAt(-2500, 0, 1);
		model.setValueAt("0", 0, 2);
		// 2500 shows red, -2500 blue and 0 green, and the colour follows a cell when its value
		// changes.
		assertEquals(0xFFFF0000, (int) model.colorFor(0, 0));
		assertEquals(0xFF0000FF, (int) model.colorFor(0, 1));
		assertEquals(0xFF00FF00, (int) model.colorFor(0, 2));
		model.setValueAt(-2500, 0, 0);
		assertEquals(0xFF0000FF, (int) model.colorFor(0, 0));
		DrawingColor c = model.colorForY(2500);
		assertEquals(1f, c.r, 0);
		assertEquals(0f, c.g + c.b, 0);
		assertEquals(Color.argb(0xff, 0x00, 0x33, 0xcc), (int) model.activeCellColor(0, 2));
		assertEquals(Color.argb(0xff, 0xcc, 0x33, 0x00), (int) model.activeCellColor(0, 1));
	}
}
