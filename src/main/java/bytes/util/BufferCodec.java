/*
 * Converts between big-endian ByteBuffer bytes and int or long values, alongside a 96-entry byte
 * table. Reads use absolute positions and leave the buffer position unchanged. Writes are relative
 * puts that advance the position by 4 or 8 bytes.
 */
package bytes.util;

import java.nio.ByteBuffer;

public abstract class BufferCodec
{
	// Decoding lookup table.
	public static final byte[] decodeTable = (
		new byte[]
		{
			   0,  68,   0,  84,  83,  82,  72,   0,
			  75,  76,  70,  65,   0,  63,  62,  69,
			   0,   1,   2,   3,   4,   5,   6,   7,
			   8,   9,  64,   0,  73,  66,  74,  71,
			  81,  36,  37,  38,  39,  40,  41,  42,
			  43,  44,  45,  46,  47,  48,  49,  50,
			  51,  52,  53,  54,  55,  56,  57,  58,
			  59,  60,  61,  77,   0,  78,  67,   0,
			   0,  10,  11,  12,  13,  14,  15,  16,
			  17,  18,  19,  20,  21,  22,  23,  24,
			  25,  26,  27,  28,  29,  30,  31,  32,
			  33,  34,  35,  79,   0,  80,   0,   0,
		}
	);

	/**
	 * Masking each byte with 0xff before the shift stops sign extension from filling the high
	 * bits. Bytes pos through pos+7 must lie below the limit, or get throws
	 * IndexOutOfBoundsException.
	 */
	public static long readLong(final ByteBuffer buf, final int pos)
	{
		return (
			((long) (buf.get(pos) & 0xff) << 56) |
			((long) (buf.get(pos + 1) & 0xff) << 48) |
			((long) (buf.get(pos + 2) & 0xff) << 40) |
			((long) (buf.get(pos + 3) & 0xff) << 32) |
			((long) (buf.get(pos + 4) & 0xff) << 24) |
			((long) (buf.get(pos + 5) & 0xff) << 16) |
			((long) (buf.get(pos + 6) & 0xff) << 8) |
			buf.get(pos + 7) & 0xff
		);
	}

	public static int readInt(final ByteBuffer buf, final int pos)
	{
		// For example, bytes 00 00 01 02 at pos give 258, and a 0xff byte at pos gives a negative
		// int.
		return (
			((buf.get(pos) & 0xff) << 24) |
			((buf.get(pos + 1) & 0xff) << 16) |
			((buf.get(pos + 2) & 0xff) << 8) |
			(buf.get(pos + 3) & 0xff)
		);
	}

	public static void writeInt(final ByteBuffer buf, final int value)
	{
		// The shift and mask write the high byte first, in the same order readInt reads them.
		buf.put((byte) (value >>> 24 & 0xff));
		buf.put((byte) (value >>> 16 & 0xff));
		buf.put((byte) (value >>> 8 & 0xff));
		buf.put((byte) (value & 0xff));
	}

	public static void writeLong(final ByteBuffer buf, final long value)
	{
		buf.put((byte) (value >>> 56 & 0xff));
		buf.put((byte) (value >>> 48 & 0xff));
		buf.put((byte) (value >>> 40 & 0xff));
		buf.put((byte) (value >>> 32 & 0xff));
		buf.put((byte) (value >>> 24 & 0xff));
		buf.put((byte) (value >>> 16 & 0xff));
		buf.put((byte) (value >>> 8 & 0xff));
		buf.put((byte) (value & 0xff));
	}

}
