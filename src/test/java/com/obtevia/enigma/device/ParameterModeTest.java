/*
 * Before each test, connect installs a new EcuStandIn in EcuShadow.ecu and opens a
 * BluetoothConnection to the device TestSupport bonded. It wraps the link in a
 * SocketStringTransmit and runs RequestConnection to get the socket number that every later reader
 * and writer needs. run starts one transfer and waits for the first outcome the shared callback
 * records. The tests then check the ECU's memory word by word, its request log, and the error
 * codes reported after faults injected into its replies.
 */
package com.obtevia.enigma.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtevia.android.net.BluetoothConnection;
import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.ecu.EcuStandIn;
import com.obtevia.ecu.EcuStandIn.Fault;
import com.obtevia.enigma.EcuShadow;
import com.obtevia.enigma.TestSupport;
import com.obtevia.enigma.device.entity.DeviceParameters;
import com.obtevia.enigma.device.entity.FunctionParameters;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Parameter, function and mode transfers with the ECU stand-in, over a link opened as the app opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcuShadow.class)
public class ParameterModeTest {
	private EcuStandIn ecu;
	private BluetoothConnection connection;
	private SocketStringTransmit transmit;
	private String socketNo;
	/**
	 * Outcomes are kept in arrival order; run clears the list before each transfer, so index 0 is
	 * that transfer's first outcome.
	 */
	private final List<String> events = new ArrayList<>();
	private final DeviceTransmitCallback callback = new DeviceTransmitCallback() {
		public void onCompleted(AbstractDeviceTransmit t) { events.add("done"); }
		public void onInCompleted(AbstractDeviceTransmit t) { events.add("in"); }
		public void onErrored(AbstractDeviceTransmit t, DeviceTransmitError e) { events.add("error " + e.getCode()); }
		public void onStatus(AbstractDeviceTransmit t, int progress) { }
		public void onIgnoreMode(AbstractDeviceTransmit t) { events.add("ignore"); }
	};

	@Before
	public void connect() {
		// A fresh EcuStandIn per test keeps memory, modes and pending faults from carrying over
		// between tests.
		ecu = EcuShadow.ecu = new EcuStandIn("TL05", "01.01", 'E', true);
		connection = new BluetoothConnection(TestSupport.bondDevice("ENIGMA"));
		assertTrue(connection.open());
		transmit = new SocketStringTransmit(connection);
		// The model list holds the same name the EcuStandIn was built with; the socket number is
		// read only after the request reported done.
		RequestConnection request = new RequestConnection(transmit, callback, null, new String[] {"TL05"}, 101);
		assertEquals("done", run(request));
		socketNo = request.getConnectionSocketNo();
	}

	@After
	public void disconnect() {
		connection.disconnect();
		EcuShadow.ecu = null;
	}

	/** Starts t and returns its first outcome ("" when none comes within 10 s). */
	private String run(AbstractDeviceTransmit t) {
		events.clear();
		t.start();
		TestSupport.idleUntil(() -> !events.isEmpty(), 10000);
		return events.isEmpty() ? "" : events.get(0);
	}

	private int word(int address) {
		// The word is big-endian: the byte at address is the high one, so bytes 0xA0 and 0x0F read
		// as 0xA00F.
		return ecu.readByte(address) << 8 | ecu.readByte(address + 1);
	}

	/** Writes a table of count words count + i. */
	private String writeTable(int count) {
		// Each word equals count plus its index, so it shows both the table size and its position;
		// writeTable(700) puts 1371 at index 671.
		FunctionParameters table = new FunctionParameters(count);
		for (int i = 0; i < count; i++) table.setValueWithIndex(i, count + i);
		FunctionWriter writer = new FunctionWriter(transmit, callback, socketNo);
		writer.setParameters(table);
		return run(writer);
	}

	@Test
	public void parametersFunctionsAndModesReachTheEcu() {
		DeviceParameters parameters = new DeviceParameters();
		for (int i = 0; i < 16; i++) parameters.setValueWithIndex(i, i == 0 ? 0 : 0xA000 + i);
		ParameterWriter parameterWriter = new ParameterWriter(transmit, callback, socketNo);
		parameterWriter.setParameters(parameters);
		assertEquals("done", run(parameterWriter));
		assertEquals(0, word(0x2000));
		assertEquals(0xA00F, word(0x2000 + 2 * 15));
		ParameterReader reader = new ParameterReader(transmit, callback, socketNo);
		reader.setParameters(new DeviceParameters());
		assertEquals("done", run(reader));
		assertFalse(reader.getParameters().isMapSelect());

		// 700 words: 672 in the first area, the rest from 0x0800 (EEPROM 0x2800).
		assertEquals("done", writeTable(700));
		assertEquals(700, word(0x2000));
		assertEquals(700 + 671, word(0x2000 + 2 * 671));
		// Index 672 opens the second area; indices 672 to 699 make 28 words there, so the last one
		// sits at 0x2800 + 2 * 27.
		assertEquals(700 + 672, word(0x2800));
		assertEquals(700 + 699, word(0x2800 + 2 * 27));
		assertEquals(0xFFFF, word(0x2800 + 2 * 28)); // padding

		ecu.nowMode = 1;
		ecu.eepromMode = 3;
		ModeReader modeReader = new ModeReader(transmit, callback, socketNo);
		assertEquals("done", run(modeReader));
		assertEquals(1, modeReader.getModeAttribute().nowMode);
		assertEquals(3, modeReader.getModeAttribute().eepromMode);
		ModeWriter modeWriter = new ModeWriter(transmit, callback, socketNo);
		modeWriter.setChangeMode(2);
		assertEquals("done", run(modeWriter));
		assertEquals(2, modeWriter.getModeAttribute().nowMode);
		assertEquals(2, modeWriter.getModeAttribute().eepromMode);
		assertEquals(2, ecu.eepromMode);
	}

	@Test
	public void areasEndWhereTheValuesEnd() {
		assertEquals("done", writeTable(672));
		// 672 words fill the first area exactly, so no i request for 0x2800 is made and that area
		// keeps 0xFFFF.
		assertFalse(ecu.requests.contains("i" + socketNo + ":2800"));
		assertEquals(0xFFFF, word(0x2800));
		// 1344 words fill both areas; the word after the last is still 0xFFFF, and the final
		// logged request is a w for 0x2800.
		assertEquals("done", writeTable(1344));
		assertEquals(1344, word(0x2000));
		assertEquals(1344 + 1343, word(0x2800 + 2 * 671));
		assertEquals(0xFFFF, word(0x2800 + 2 * 672));
		assertEquals("w" + socketNo + ":2800", ecu.requests.get(ecu.requests.size() - 1));
	}

	@Test
	public void wrongRepliesAreRetriedFromTheStartThenReported() {
		ecu.injectFault('b', Fault.CHECKSUM, 1);
		ecu.injectFault('w', Fault.ADDRESS, 1);
		ecu.injectFault('i', Fault.LENGTH, 1);
		assertEquals("done", writeTable(700));
		assertEquals(700 + 699, word(0x2800 + 2 * 27));
		// Each of the three single faults restarts the whole transfer, so the request for 0x2000
		// is logged four times: the first try plus three restarts.
		assertEquals(4, ecu.requests.stream().filter(r -> r.equals("i" + socketNo + ":2000")).count());

		// Four faults in a row outlast the retries, and each fault and request kind yields the
		// code asserted here; an E2 or E1 reply is reported after a single fault.
		ecu.injectFault('b', Fault.CHECKSUM, 4);
		assertEquals("error 11", writeTable(16));
		ecu.injectFault('b', Fault.ADDRESS, 4);
		assertEquals("error 7", writeTable(16));
		ecu.injectFault('i', Fault.ADDRESS, 4);
		assertEquals("error 2", writeTable(16));
		ecu.injectFault('w', Fault.LENGTH, 4);
		assertEquals("error 8", writeTable(16));
		ecu.injectFault('b', Fault.E2, 1);
		assertEquals("error 3", writeTable(16));
		ecu.injectFault('i', Fault.E1, 1);
		assertEquals("error 4", writeTable(16));
	}

	@Test
	public void modeRepliesAreCheckedAndRetried() {
		ModeWriter writer = new ModeWriter(transmit, callback, socketNo);
		writer.setChangeMode(5);
		// Three length faults are retried through but four are not, the same limit the table
		// transfers show.
		ecu.injectFault('m', Fault.LENGTH, 3);
		assertEquals("done", run(writer));
		assertEquals(5, writer.getModeAttribute().eepromMode);
		ecu.injectFault('m', Fault.LENGTH, 4);
		assertEquals("error 8", run(writer));
		ecu.injectFault('m', Fault.E2, 1);
		assertEquals("error 3", run(writer));
		// A reply shorter than the request is retried like any other wrong one.
		events.clear();
		// The reply goes straight to the writer, whose last run ended with an error; the retry it
		// starts completes with a single done.
		writer.onDataArrived("M1");
		TestSupport.idleUntil(() -> !events.isEmpty(), 10000);
		assertEquals(List.of("done"), events);

		ModeReader reader = new ModeReader(transmit, callback, socketNo);
		ecu.injectFault('m', Fault.E2, 1);
		assertEquals("error 3", run(reader));
		ecu.injectFault('m', Fault.E1, 1);
		assertEquals("error 4", run(reader));
	}
}
