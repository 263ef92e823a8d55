/*
 * Mirrors LittleEndianInputStream for output. Multi-byte values are split into bytes lowest first,
 * and floats and doubles are written as their raw bit patterns, so values written here read back
 * through that class. write and writeByte pass on only the low eight bits, as OutputStream.write
 * defines.
 */
package smx.utility;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * DataOutput that writes the least significant byte first. Every byte goes
 * straight to the stream beneath: nothing is buffered here.
 */
public class LittleEndianOutputStream extends FilterOutputStream implements DataOutput {

	public LittleEndianOutputStream(OutputStream out) {
		super(out);
	}

	public void write(int b) throws IOException {
		out.write(b);
	}

	/**
	 * Overrides FilterOutputStream's version, which writes one byte at a time, and passes the
	 * whole range to the stream beneath in a single call.
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	public void writeBoolean(boolean v) throws IOException {
		out.write(v ? 1 : 0);
	}

	public void writeByte(int v) throws IOException {
		out.write(v);
	}

	public void writeShort(int v) throws IOException {
		writeLittleEndian(v, 2);
	}

	public void writeChar(int v) throws IOException {
		writeLittleEndian(v, 2);
	}

	public void writeInt(int v) throws IOException {
		writeLittleEndian(v, 4);
	}

	public void writeLong(long v) throws IOException {
		writeLittleEndian(v, 8);
	}

	public void writeFloat(float v) throws IOException {
		writeInt(Float.floatToIntBits(v));
	}

	public void writeDouble(double v) throws IOException {
		writeLong(Double.doubleToLongBits(v));
	}

	/**
	 * Truncates each char to its low byte, as DataOutput.writeBytes specifies.
	 */
	public void writeBytes(String s) throws IOException {
		for (int i = 0; i < s.length(); i++) {
			out.write(s.charAt(i));
		}
	}

	public void writeChars(String s) throws IOException {
		for (int i = 0; i < s.length(); i++) {
			writeChar(s.charAt(i));
		}
	}

	/** Modified UTF-8 as DataOutput defines it, with the length least significant byte first. */
	public void writeUTF(String s) throws IOException {
		// DataOutputStream's encoding starts with a two-byte big-endian length. That prefix is
		// rewritten little-endian and the rest is copied as is: "ab" encodes to 00 02 61 62 and
		// goes out as 02 00 61 62. An encoding longer than 65535 bytes makes DataOutputStream
		// throw before anything is written here.
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		new DataOutputStream(encoded).writeUTF(s);
		byte[] bytes = encoded.toByteArray();
		writeShort(bytes.length - 2);
		out.write(bytes, 2, bytes.length - 2);
	}

	private void writeLittleEndian(long v, int bytes) throws IOException {
		for (int i = 0; i < bytes; i++) {
			// Unsigned shift then mask takes byte i, so v = 0x1234 with 2 bytes writes 0x34 then
			// 0x12.
			out.write((int) (v >>> (8 * i)) & 0xFF);
		}
	}
}
