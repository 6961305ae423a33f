package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtevia.android.net.BluetoothConnection;
import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.ecu.EcuStandIn;
import com.obtevia.ecu.EcuStandIn.Fault;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceReader;
import com.obtevia.enigma.device.DeviceTransmitCallback;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.DeviceVerifyer;
import com.obtevia.enigma.device.DeviceWriter;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.model.InjectionTimingModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The protocol rules of the device classes, driven over a link to the ECU stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcuShadow.class)
public class DeviceProtocolTest implements DeviceTransmitCallback {
	private EcuStandIn ecu;
	private BluetoothConnection link;
	private SocketStringTransmit transmit;
	private String socketNo;
	/**
	 * Null until a callback fires, which is what run waits for; an error is kept as "error " plus
	 * its code, so the tables below can compare outcomes as plain strings.
	 */
	private String outcome;

	@Override
	public void onCompleted(AbstractDeviceTransmit t) {
		outcome = "done";
	}

	@Override
	public void onInCompleted(AbstractDeviceTransmit t) {
		outcome = "mismatch";
	}

	@Override
	public void onErrored(AbstractDeviceTransmit t, DeviceTransmitError e) {
		outcome = "error " + e.getCode();
	}

	@Override
	public void onStatus(AbstractDeviceTransmit t, int progress) {
	}

	@Override
	public void onIgnoreMode(AbstractDeviceTransmit t) {
		outcome = "mode P";
	}

	@After
	public void tearDown() {
		link.disconnect();
	}

	private void attach(EcuStandIn standIn) {
		if (link != null) link.disconnect();
		ecu = EcuShadow.ecu = standIn;
		link = new BluetoothConnection(TestSupport.bondDevice("ECU"));
		assertTrue(link.open());
		transmit = new SocketStringTransmit(link);
	}

	/** Starts t with fault injected times into the replies to request, and gives its outcome. */
	private String run(AbstractDeviceTransmit t, char request, Fault fault, int times) {
		// Clearing the log first makes count see only this run's requests.
		ecu.requests.clear();
		ecu.injectFault(request, fault, times);
		outcome = null;
		t.start();
		// Fails the test if no callback has arrived within 3 s.
		assertTrue(TestSupport.idleUntil(() -> outcome != null, 3000));
		return outcome;
	}

	private String handshake(String[] models, char request, Fault fault, int times) {
		RequestConnection connection = new RequestConnection(transmit, this, null, models, AbstractActivity.MAX_VERSION);
		String result = run(connection, request, fault, times);
		// Read after the run and kept for later transmits; the "v" request carries it right after
		// its letter, as in "v" + socketNo matching the request's first three characters.
		socketNo = connection.getConnectionSocketNo();
		return result;
	}

	private long count(String prefix) {
		return new ArrayList<>(ecu.requests).stream().filter(r -> r.startsWith(prefix)).count();
	}

	private InjectionTimingModel connectedWithMap() {
		// Map selection is off and the mode is 'E', so the handshake below succeeds with the model
		// list {null}.
		attach(new EcuStandIn("Ty05", "01.01", 'E', false));
		handshake(new String[] {null}, 'v', null, 0);
		InjectionTimingModel model = new InjectionTimingModel(RuntimeEnvironment.getApplication(), null);
		EcuJobsTest.put(ecu, model);
		return model;
	}

	@Test
	public void handshakeChecks() {
		String[] all = {null};
		attach(new EcuStandIn("Ty05", "01.99", 'P', false));
		// Without a model list any ".y.." model is taken, the spark mode unchecked; 1.99 is the newest.
		assertEquals("done", handshake(all, 'v', null, 0));
		assertEquals("v" + socketNo, ecu.requests.get(0).substring(0, 3));
		assertEquals("error 4", handshake(all, 'v', Fault.E1, 1));
		assertEquals("error 3", handshake(all, 'v', Fault.E2, 1));
		assertEquals("error 2", handshake(all, 'v', Fault.ADDRESS, 1)); // "V:010..." does not parse
		assertEquals("error 5", handshake(new String[] {"TL05"}, 'v', null, 0));
		attach(new EcuStandIn("TL05", "01.01", 'E', false));
		assertEquals("done", handshake(new String[] {"TL05"}, 'v', null, 0));
	}

	@Test
	public void readerAndVerifierRetryABlockThreeTimesThenReport() {
		InjectionTimingModel model = connectedWithMap();
		// Each row is fault, times injected, expected outcome and expected count of "r" requests.
		// Three bad checksums still end in "done" after 32 + 3 reads, the clean pass plus three
		// repeats; a fourth makes it "error 11" after 4 reads, so one block is asked at most four
		// times.
		Object[][] cases = {{Fault.CHECKSUM, 3, "done", 32 + 3}, {Fault.CHECKSUM, 4, "error 11", 4}, {Fault.ADDRESS, 4, "error 7", 4},
				{Fault.LENGTH, 4, "error 8", 4}, {Fault.E1, 1, "error 4", 1}, {Fault.E2, 1, "error 3", 1}};
		// Reader and verifier are run through the same table and must give the same outcomes and
		// counts.
		for (boolean verify : new boolean[] {false, true}) {
			for (Object[] c : cases) {
				AbstractDeviceTransmit t;
				if (verify) {
					DeviceVerifyer v = new DeviceVerifyer(transmit, this, socketNo);
					v.setDeviceData(model, false);
					t = v;
				} else {
					DeviceReader r = new DeviceReader(transmit, this, socketNo);
					r.setDeviceData(model);
					t = r;
				}
				assertEquals(verify + " " + c[0], c[2], run(t, 'r', (Fault) c[0], (Integer) c[1]));
				assertEquals((long) (Integer) c[3], count("r"));
			}
		}
		// A block that differs is not asked again: the verify ends at once.
		ecu.writeByte(0x4800 + 0x40, 0x12);
		DeviceVerifyer v = new DeviceVerifyer(transmit, this, socketNo);
		v.setDeviceData(model, false);
		assertEquals("mismatch", run(v, 'r', null, 0));
		assertEquals(3, count("r"));
	}

	@Test
	public void writerRestartsThreeTimesThenReports() {
		InjectionTimingModel model = connectedWithMap();
		model.setOpenCam(321);
		// Each row is the request letter to fault, the fault, times injected, expected outcome and
		// expected count of "i" requests. Three checksum faults on 'b' mean four starts, so four
		// "i" requests, then "done".
		Object[][] cases = {{'b', Fault.CHECKSUM, 3, "done", 4}, {'b', Fault.CHECKSUM, 4, "error 11", 4},
				{'b', Fault.ADDRESS, 4, "error 8", 4}, {'i', Fault.LENGTH, 4, "error 8", 4}, {'w', Fault.ADDRESS, 4, "error 8", 4},
				{'b', Fault.E2, 1, "error 3", 1}, {'i', Fault.E1, 1, "error 4", 1}};
		for (Object[] c : cases) {
			DeviceWriter w = new DeviceWriter(transmit, this, socketNo);
			w.setDeviceData(model);
			assertEquals(c[0] + " " + c[1], c[3], run(w, (Character) c[0], (Fault) c[1], (Integer) c[2]));
			assertEquals((long) (Integer) c[4], count("i")); // each retry starts again from the first block
			// The open cam is stored high byte first: 321 is 0x01 then 0x41.
			if (c[3].equals("done")) assertEquals(321, ecu.readByte(0x4800) << 8 | ecu.readByte(0x4801));
		}
	}
}
