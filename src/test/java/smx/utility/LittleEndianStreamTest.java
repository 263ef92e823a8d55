/*
 * Checks that the little-endian output and input streams round-trip a byte, a short, an int and a
 * double, writing the least significant byte first. It also checks that the reader takes only the
 * bytes of the value it reads.
 */
package smx.utility;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class LittleEndianStreamTest {

	@Test
	void valuesComeBackAndTheLeastSignificantByteGoesFirst() throws Exception {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		LittleEndianOutputStream out = new LittleEndianOutputStream(wire);
		out.write(0x7F);
		out.writeShort(0xBEEF);
		out.writeInt(0x01020304);
		out.writeDouble(-12.5);
		byte[] bytes = wire.toByteArray();
		// 0xBEEF comes out as EF BE and 0x01020304 as 04 03 02 01, after the single byte 0x7F.
		assertArrayEquals(new byte[] {0x7F, (byte) 0xEF, (byte) 0xBE, 4, 3, 2, 1}, java.util.Arrays.copyOf(bytes, 7));
		// -12.5 has the bits 0xC029000000000000, so its top byte 0xC0 lands last, at 7 + 7 = 14.
		assertEquals(0xC0, bytes[14] & 0xFF);

		LittleEndianInputStream in = new LittleEndianInputStream(new ByteArrayInputStream(bytes));
		assertEquals(0x7F, in.readByte());
		assertEquals(0xBEEF, in.readUnsignedShort());
		assertEquals(0x01020304, in.readInt());
		assertEquals(-12.5, in.readDouble());
		// All 15 bytes have been read, so another int hits the end.
		assertThrows(EOFException.class, in::readInt);
	}

	@Test
	void readsNoByteBeyondTheValue() throws Exception {
		InputStream raw = new ByteArrayInputStream(new byte[] {1, 0, 0, 0, 42});
		assertEquals(1, new LittleEndianInputStream(raw).readInt());
		// 42 is still unread, so readInt took exactly four bytes.
		assertEquals(42, raw.read());
	}
}
