package com.obtevia.enigma;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.obtevia.ecu.EcuStandIn;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** Shadow of BluetoothDevice (@Config(shadows = EcuShadow.class)) whose RFCOMM sockets reach ecu. */
@Implements(BluetoothDevice.class)
public class EcuShadow extends ShadowBluetoothDevice {
	/** The ECU that sockets created from now on talk to; tests set it. */
	public static EcuStandIn ecu;

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		super.createRfcommSocketToServiceRecord(uuid); // checks BLUETOOTH_CONNECT
		// A new socket each time: the plain shadow hands out one shared socket, dead once closed.
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket s = Shadow.extract(socket);
		if (ecu != null) ecu.attach(s.getOutputStreamSink(), s.getInputStreamFeeder());
		return socket;
	}
}
