/*
 * Stand-in for the ECU device (engine control unit) that the app talks to over Bluetooth: it
 * answers the app's request lines from an in-memory EEPROM, for tests.
 */
package com.obtevia.ecu;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Requests are a letter, the two-digit socket number, then ":" and data where there is data. "v"
 * takes a new socket number (reply "V:" + version + model + "E" + spark mode + date); any other
 * request with another number gets "E1", and "q" drops the number without a reply. "r" + address
 * gets "R" + address + ":" + 32 bytes in hex + the 4-hex sum of the 70 characters before it. "i" +
 * address loads the 2 KiB buffer from the EEPROM ("I" + address); "b" + offset:count:hex stores
 * count bytes in the buffer ("B" + offset + ":" + 4-hex character sum of the request); "w" +
 * address stores the buffer up to the last byte written since "i" ("W" + address). "m" gets
 * "M" + mode now + "," + stored mode, and "m" + mode sets both first. "s" gets "S" + status; "p"
 * gets "P" + the PARAMETER_WORDS parameter words from EEPROM 0x2000 (word 0: map select).
 * Numbers are 4 upper-case hex digits.
 */
public class EcuStandIn {
	public enum Fault { E1, E2, CHECKSUM, ADDRESS, LENGTH }

	public static final int PARAMETER_ADDRESS = 0x2000;
	public static final int PARAMETER_WORDS = 16;
	static final String DATE = "20200101";

	private final String model;
	private final String version;
	private final char sparkMode;
	private final byte[] eeprom = new byte[0x10000];
	private final byte[] buffer = new byte[0x800];
	private int bufferUsed;
	private String socketNo;
	private Thread thread;
	private final Map<Character, Deque<Fault>> faults = new HashMap<>();

	public volatile int nowMode;
	public volatile int eepromMode;
	public volatile int status;
	/** Every request line received, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	/** version e.g. "01.01", model 4 characters, sparkMode ' ', 'E' or 'P'. */
	public EcuStandIn(String model, String version, char sparkMode, boolean mapSelect) {
		this.model = model;
		this.version = version;
		this.sparkMode = sparkMode;
		Arrays.fill(eeprom, (byte) 0xFF);
		writeByte(PARAMETER_ADDRESS, 0);
		writeByte(PARAMETER_ADDRESS + 1, mapSelect ? 1 : 0);
	}

	/** Answers the lines read from fromApp on toApp, on a new daemon thread (ending the last one). */
	public synchronized void attach(InputStream fromApp, OutputStream toApp) {
		if (thread != null) thread.interrupt();
		thread = new Thread(() -> serve(fromApp, toApp), "EcuStandIn");
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized int readByte(int address) {
		return eeprom[address] & 0xFF;
	}

	public synchronized void writeByte(int address, int value) {
		eeprom[address] = (byte) value;
	}

	public byte[] eeprom() {
		return eeprom;
	}

	/** The next times replies to request letter request are spoilt by fault. */
	public synchronized void injectFault(char request, Fault fault, int times) {
		Deque<Fault> d = faults.computeIfAbsent(request, k -> new ArrayDeque<>());
		for (int i = 0; i < times; i++) d.add(fault);
	}

	private void serve(InputStream in, OutputStream out) {
		StringBuilder line = new StringBuilder();
		while (!Thread.currentThread().isInterrupted()) {
			int c;
			try {
				c = in.read();
			} catch (InterruptedIOException e) {
				return;
			} catch (IOException e) {
				// The app's writing thread has ended; wait for the next writer.
				try {
					Thread.sleep(20);
				} catch (InterruptedException ie) {
					return;
				}
				continue;
			}
			if (c < 0) return;
			if (c == '\r') continue;
			if (c != '\n') {
				line.append((char) c);
				continue;
			}
			String reply = answer(line.toString());
			line.setLength(0);
			if (reply == null) continue;
			try {
				out.write((reply + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			} catch (IOException e) {
				return;
			}
		}
	}

	synchronized String answer(String line) {
		requests.add(line);
		if (line.length() < 3) return "E1";
		char request = line.charAt(0);
		String socket = line.substring(1, 3);
		String data = line.length() > 3 && line.charAt(3) == ':' ? line.substring(4) : "";
		if (request == 'v') {
			socketNo = socket;
			return spoil(request, "V:" + version + model + "E" + sparkMode + DATE);
		}
		if (!socket.equals(socketNo)) return request == 'q' ? null : "E1";
		try {
			switch (request) {
			case 'q':
				socketNo = null;
				return null;
			case 'r': {
				int address = hex(data, 0, 4);
				StringBuilder sb = new StringBuilder("R").append(hex4(address)).append(':');
				for (int i = 0; i < 32; i++) sb.append(String.format("%02X", eeprom[(address + i) & 0xFFFF] & 0xFF));
				return spoil(request, sb.append(hex4(sum(sb))).toString());
			}
			case 'i': {
				int address = hex(data, 0, 4);
				for (int i = 0; i < buffer.length; i++) buffer[i] = eeprom[(address + i) & 0xFFFF];
				bufferUsed = 0;
				return spoil(request, "I" + hex4(address));
			}
			case 'b': {
				int offset = hex(data, 0, 4);
				int count = hex(data, 5, 2);
				if (data.length() != 8 + 2 * count || offset + count > buffer.length) return "E1";
				for (int i = 0; i < count; i++) buffer[offset + i] = (byte) hex(data, 8 + 2 * i, 2);
				bufferUsed = Math.max(bufferUsed, offset + count);
				return spoil(request, "B" + hex4(offset) + ":" + hex4(sum(line)));
			}
			case 'w': {
				int address = hex(data, 0, 4);
				for (int i = 0; i < bufferUsed; i++) eeprom[(address + i) & 0xFFFF] = buffer[i];
				return spoil(request, "W" + hex4(address));
			}
			case 'm':
				if (!data.isEmpty()) nowMode = eepromMode = hex(data, 0, 4);
				return spoil(request, "M" + hex4(nowMode) + "," + hex4(eepromMode));
			case 's':
				return spoil(request, "S" + hex4(status));
			case 'p': {
				StringBuilder sb = new StringBuilder("P");
				for (int i = 0; i < 2 * PARAMETER_WORDS; i++) sb.append(String.format("%02X", eeprom[PARAMETER_ADDRESS + i] & 0xFF));
				return spoil(request, sb.toString());
			}
			default:
				return "E1";
			}
		} catch (RuntimeException e) {
			return "E1";
		}
	}

	private String spoil(char request, String reply) {
		Deque<Fault> d = faults.get(request);
		Fault fault = d == null ? null : d.poll();
		if (fault == null) return reply;
		switch (fault) {
		case E1:
			return "E1";
		case E2:
			return "E2";
		case CHECKSUM:
			return reply.substring(0, reply.length() - 1) + flip(reply.charAt(reply.length() - 1));
		case ADDRESS:
			return reply.substring(0, 4) + flip(reply.charAt(4)) + reply.substring(5);
		default:
			return reply + "0";
		}
	}

	private static char flip(char c) {
		return c == '0' ? '1' : '0';
	}

	private static int hex(String s, int offset, int length) {
		return Integer.parseInt(s.substring(offset, offset + length), 16);
	}

	private static String hex4(int value) {
		return String.format("%04X", value & 0xFFFF);
	}

	private static int sum(CharSequence s) {
		int total = 0;
		for (int i = 0; i < s.length(); i++) total += s.charAt(i);
		return total % 0x10000;
	}
}
