/*
 * Implements DataInput over any InputStream and assembles multi-byte values least significant byte
 * first. Every primitive read goes through readUnsignedByte, which throws EOFException at end of
 * stream, so a value cut short fails instead of coming back partial. Floats and doubles reuse the
 * integer readers and reinterpret the bits. readUTF hands this stream to DataInputStream's static
 * decoder, which reads the length prefix with this class's readUnsignedShort, so the prefix is
 * little-endian too.
 */
package smx.utility;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * DataInput that reads the least significant byte first. It reads no byte
 * ahead of the value asked for, so the stream beneath stays usable.
 */
public class LittleEndianInputStream extends FilterInputStream implements DataInput {

	public LittleEndianInputStream(InputStream in) {
		super(in);
	}

	public void readFully(byte[] b) throws IOException {
		readFully(b, 0, b.length);
	}

	/**
	 * Loops because one read may return fewer bytes than asked for. Only end of stream, a negative
	 * count, stops it early, with EOFException.
	 */
	public void readFully(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = in.read(b, off, len);
			if (n < 0) {
				throw new EOFException();
			}
			off += n;
			len -= n;
		}
	}

	public int skipBytes(int n) throws IOException {
		int skipped = 0;
		while (skipped < n && in.read() >= 0) {
			skipped++;
		}
		return skipped;
	}

	public boolean readBoolean() throws IOException {
		return readUnsignedByte() != 0;
	}

	public byte readByte() throws IOException {
		return (byte) readUnsignedByte();
	}

	public int readUnsignedByte() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

	public short readShort() throws IOException {
		return (short) readUnsignedShort();
	}

	public int readUnsignedShort() throws IOException {
		return (int) readLittleEndian(2);
	}

	public char readChar() throws IOException {
		return (char) readUnsignedShort();
	}

	public int readInt() throws IOException {
		return (int) readLittleEndian(4);
	}

	public long readLong() throws IOException {
		return readLittleEndian(8);
	}

	public float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	/** Reads up to a line feed; a carriage return is dropped. */
	public String readLine() throws IOException {
		StringBuilder line = new StringBuilder();
		// Returns null only when the stream ends before any character. An empty line returns an
		// empty string. Each byte maps to one char, with no charset decoding.
		int c = in.read();
		if (c < 0) {
			return null;
		}
		while (c >= 0 && c != '\n') {
			if (c != '\r') {
				line.append((char) c);
			}
			c = in.read();
		}
		return line.toString();
	}

	public String readUTF() throws IOException {
		return DataInputStream.readUTF(this);
	}

	private long readLittleEndian(int bytes) throws IOException {
		long value = 0;
		for (int i = 0; i < bytes; i++) {
			// Byte i lands at bit 8*i, so bytes 0x34 then 0x12 give 0x1234. The long cast keeps
			// shifts of 32 or more from wrapping.
			value |= ((long) readUnsignedByte()) << (8 * i);
		}
		return value;
	}
}
