package com.obtevia.enigma.device.entity;

import com.obtevia.enigma.io.InOutData;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The header a map carries on the device: version, model name, data type, saved time, title and
 * comment as fixed-size UTF-8 fields of a 512-byte image, padded with zero bytes. toBytes() and
 * fromBytes() move the fields to and from the image; getBytes and setBytes move the image as hex
 * text, two characters a byte.
 */
public class DeviceDataProperty {
	static final int SIZE = 512;
	/** Field sizes in image order: version, modelName, dataType, savedTime, title, comment. */
	private static final int[] FIELD_SIZES = {16, 16, 32, 32, 128, 288};

	public String version;
	public String modelName;
	public String dataType;
	public String title;
	public String comment;
	public String savedTime;

	private final byte[] image = new byte[SIZE];

	/** A field too long for its place is cut at a character boundary. */
	public void toBytes() {
		String[] fields = {version, modelName, dataType, savedTime, title, comment};
		Arrays.fill(image, (byte) 0);
		int offset = 0;
		for (int i = 0; i < fields.length; i++) {
			byte[] b = (fields[i] == null ? "" : fields[i]).getBytes(StandardCharsets.UTF_8);
			int n = Math.min(b.length, FIELD_SIZES[i]);
			while (n < b.length && n > 0 && (b[n] & 0xC0) == 0x80) n--;
			System.arraycopy(b, 0, image, offset, n);
			offset += FIELD_SIZES[i];
		}
	}

	/** Each field ends at its first zero byte, or 0xFF as in erased EEPROM. */
	public void fromBytes() {
		String[] fields = new String[FIELD_SIZES.length];
		int offset = 0;
		for (int i = 0; i < fields.length; i++) {
			int n = 0;
			while (n < FIELD_SIZES[i] && image[offset + n] != 0 && image[offset + n] != (byte) 0xFF) n++;
			fields[i] = new String(image, offset, n, StandardCharsets.UTF_8);
			offset += FIELD_SIZES[i];
		}
		version = fields[0];
		modelName = fields[1];
		dataType = fields[2];
		savedTime = fields[3];
		title = fields[4];
		comment = fields[5];
	}

	/** count image bytes from offset as 2 * count hex characters. */
	public byte[] getBytes(int offset, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + count; i++) {
			sb.append(String.format("%02X", image[i] & 0xFF));
		}
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Stores count image bytes from offset, given as 2 * count hex characters. */
	public void setBytes(byte[] value, int offset, int count) {
		for (int i = 0; i < count; i++) {
			image[offset + i] = (byte) (Character.digit(value[2 * i], 16) << 4 | Character.digit(value[2 * i + 1], 16));
		}
	}

	/** Takes the header of data, with savedTime, into the image. */
	public void fromData(InOutData data, String savedTime) {
		version = data.getVersion();
		modelName = data.getModelName();
		dataType = data.getDataType();
		title = data.getTitle();
		comment = data.getComment();
		this.savedTime = savedTime;
		toBytes();
	}

	/** Gives the header in the image to data. */
	public void toData(InOutData data) {
		fromBytes();
		data.setVersion(version);
		data.setModelName(modelName);
		data.setDataType(dataType);
		data.setTitle(title);
		data.setComment(comment);
		data.setSavedTime(savedTime);
	}

	/** True when the header in the image is that of data; null counts as "". */
	public boolean matches(InOutData data) {
		fromBytes();
		return same(data.getVersion(), version) && same(data.getModelName(), modelName)
				&& same(data.getDataType(), dataType) && same(data.getTitle(), title)
				&& same(data.getComment(), comment) && same(data.getSavedTime(), savedTime);
	}

	private static boolean same(String a, String b) {
		return (a == null ? "" : a).equals(b == null ? "" : b);
	}
}
