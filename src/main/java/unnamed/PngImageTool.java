/*
 * Rewrites the palette of an in-memory PNG. Each public method copies the bytes, locates the PLTE
 * chunk with findChunk, edits its RGB triples in place, then recomputes the chunk's CRC-32 over
 * the type tag plus the data. The CRC is written big-endian right after the data. When findChunk
 * finds no PLTE before IDAT, the unmodified copy is returned. crcTable is filled once by the
 * static block and read only by crc32.
 */
package unnamed;

public final class PngImageTool
{
	/**
	 * Holds one CRC-32 remainder for each possible byte value.
	 */
	private static int[] crcTable = new int[256];
	
	static
	{
		// Each entry is its byte run through eight shift steps, XORing with the reflected
		// polynomial 0xEDB88320 whenever the low bit is set.
		for (int i = 0; i < 256; i++)
		{
			int c = i;
			for(int k = 0; k < 8; k++) {
				if((c & 1) == 1) {
					c = 0xEDB88320 ^ (c >>> 1);
				}else {
					c = c >>> 1;
				}
				// This is stored on every inner step, but the value left after the eighth step is
				// what remains.
				PngImageTool.crcTable[i] = c;
			}
		}
	}
	/**
	 * With a single target, the last-target fallback in replaceColors maps every listed source
	 * color to toColor.
	 */
	public static byte[] replaceColor(byte[] data, int[] fromColors, int toColor)
	{
		return replaceColors(data, fromColors, new int[] {toColor});
	}
	/**
	 * Returns null when data or toColors is null. If fromColors is null, every palette entry is
	 * painted with toColors[0].
	 */
	public static byte[] replaceColors(byte[] data, int[] fromColors, int[] toColors) {
		if ((data == null) || (toColors == null))
			return null;
		if (data == null)
			return null;
		byte[] copy = new byte[data.length];
		System.arraycopy(data, 0, copy, 0, data.length);
		int[] chunk;
		if ((chunk = findChunk(copy)) != null)
		{
			// Steps one RGB triple at a time, and chunk[1] is a byte count; for example, a 6-byte
			// palette yields two entries.
			for (int i = chunk[0]; i < chunk[0] + chunk[1]; i += 3)
			{
				byte r, g, b;
				if (fromColors != null)
					for (int j = 0; j < fromColors.length; j++)
					{
						byte tr = (byte)((fromColors[j] >> 16) &  0xFF);
						byte tg = (byte)((fromColors[j] >> 8) & 0xFF);
						byte tb = (byte)(fromColors[j] & 0xFF);
						// Source j maps to target j; sources beyond the end of toColors use the
						// last target.
						if (j < toColors.length)
						{
							r = (byte)((toColors[j] >> 16) & 0xFF);
							g = (byte)((toColors[j] >> 8) & 0xFF);
							b = (byte)(toColors[j] & 0xFF);
						}else {
							r = (byte)((toColors[toColors.length - 1] >> 16) & 0xFF);
							g = (byte)((toColors[toColors.length - 1] >> 8) & 0xFF);
							b = (byte)(toColors[toColors.length - 1] & 0xFF);
						}
						// The first matching source wins, and the break keeps a replaced entry
						// from being matched again against later sources.
						if ((copy[i] == tr) && (copy[(i + 1)] == tg) && (copy[(i + 2)] == tb))
						{
							copy[i] = r;
							copy[(i + 1)] = g;
							copy[(i + 2)] = b;
							break;
						}
					}
				else
				{
					r = (byte)(toColors[0] >> 16);
					g = (byte)(toColors[0] >> 8);
					b = (byte)toColors[0];
					copy[i] = r;
					copy[(i + 1)] = g;
					copy[(i + 2)] = b;
				}
			}
			// The CRC covers the 4-byte type tag plus the data. For example, data at 41 with
			// length 9 checks bytes 37..49, then writes the CRC to 50..53 with the high byte
			// first.
			int checkcode = crc32(copy, chunk[0] - 4, chunk[1] + 4);
			copy[(chunk[0] - 1 + chunk[1] + 4)] = (byte)checkcode;
			copy[(chunk[0] - 1 + chunk[1] + 3)] = (byte)(checkcode >>> 8);
			copy[(chunk[0] - 1 + chunk[1] + 2)] = (byte)(checkcode >>> 16);
			copy[(chunk[0] - 1 + chunk[1] + 1)] = (byte)(checkcode >> 24);
			return copy;
		}
		return copy;
	}
	/**
	 * Scales every channel by percent / 100 with integer division, so 200 at 50 becomes 100. A
	 * percent above 100 leaves both the palette and the CRC untouched.
	 */
	public static byte[] adjustBrightness(byte[] data, int percent)
	{
		if (data == null)
			return null;
		byte[] copy = new byte[data.length];
		System.arraycopy(data, 0, copy, 0, data.length);
		int[] chunk;
		if ((chunk = findChunk(copy)) != null)
		{
			for (int i = chunk[0]; i < chunk[0] + chunk[1]; i += 3)
			{
				short r, g, b;
				// Masking with 0xFF reads the signed byte as 0..255 before it is multiplied.
				r = (short)(copy[i] & 0xFF);
				g = (short)(copy[(i + 1)] & 0xFF);
				b = (short)(copy[(i + 2)] & 0xFF);
				if (percent <= 100)
				{
					copy[i] = (byte)(r * percent / 100);
					copy[(i + 1)] = (byte)(g * percent / 100);
					copy[(i + 2)] = (byte)(b * percent / 100);
					
				}
			}
			if(percent <= 100)
			{
				int i = crc32(copy, chunk[0] - 4, chunk[1] + 4);
				copy[(chunk[0] - 1 + chunk[1] + 4)] = (byte)i;
				copy[(chunk[0] - 1 + chunk[1] + 3)] = (byte)(i >>> 8);
				copy[(chunk[0] - 1 + chunk[1] + 2)] = (byte)(i >>> 16);
				copy[(chunk[0] - 1 + chunk[1] + 1)] = (byte)(i >> 24);
			}
			return copy;
		}
		return copy;
	}
	// 查找PLTE块，返回{数据起始位置, 数据长度}；先遇到IDAT则返回null
	private static int[] findChunk(byte[] data)
	{
		if (data == null)
			return null;
		String[] plteTag = { "50", "4c", "54", "45" };
		String[] idatTag = { "49", "44", "41", "54" };
		int cnt = 0;
		int i = 0;
		int length = 0;
		String curr = null;
		for (; i < data.length; i++) {
			// A negative byte gives an eight-digit string such as "ffffff89", so only bytes
			// 0x00..0x7F can equal the two-digit lowercase tags.
			curr = Integer.toHexString(data[i]);
			// cnt counts consecutive matched tag bytes and is shared by both tags; a mismatch
			// resets it to 0.
			if (curr.equals(plteTag[cnt])) {
				cnt++;
				if (cnt >= 4) {
					// The big-endian chunk length sits in the four bytes before the tag, whose
					// first byte is at i-3, so the length is read from i-7..i-4.
					length = (data[(i - 3 - 4)] & 0xFF) << 24;
					length += ((data[(i - 3 - 3)] & 0xFF) << 16);
					length += ((data[(i - 3 - 2)] & 0xFF) << 8);
					length += (data[(i - 3 - 1)] & 0xFF);
					return new int[] { i + 1, length };
				}
			}
			else if (curr.equals(idatTag[cnt])) {
				cnt++;
				if (cnt >= 4) {
					break;
				}
			}
			else if (cnt != 0)
			{
				cnt = 0;
			}
		}
		return null;
	}
	/**
	 * Replaces each entry with the gray (3r + 6g + b) / 10; for example, (100, 200, 50) gives 1550
	 * / 10 = 155 in all three channels.
	 */
	public static byte[] toGrayscale(byte[] data, int[] colors)
	{
		if (data == null)
			return null;
		byte[] copy = new byte[data.length];
		System.arraycopy(data, 0, copy, 0, data.length);
		int[] chunk;
		if ((chunk = findChunk(copy)) != null)
		{
			for (int i = chunk[0]; i < chunk[0] + chunk[1]; i += 3)
			{
				short r, g, b;
				short tmpVal;
				r = (short)(copy[i] & 0xFF);
				g = (short)(copy[(i + 1)] & 0xFF);
				b = (short)(copy[(i + 2)] & 0xFF);
				tmpVal = (short)((r * 3 + g * 6 + b) / 10);
				copy[i] = (byte)tmpVal;
				copy[(i + 1)] = (byte)tmpVal;
				copy[(i + 2)] = (byte)tmpVal;
			}
			// chunk[0] + chunk[1] is the first byte after the data, the same CRC position the
			// other methods write to.
			int checkcode = crc32(copy, chunk[0] - 4, chunk[1] + 4);
			copy[(chunk[0] + chunk[1] + 3)] = (byte)checkcode;
			copy[(chunk[0] + chunk[1] + 2)] = (byte)(checkcode >>> 8);
			copy[(chunk[0] + chunk[1] + 1)] = (byte)(checkcode >>> 16);
			copy[(chunk[0] + chunk[1])] = (byte)(checkcode >> 24);
			return copy;
		}
		return copy;
	}
	/**
	 * Starts from all ones and inverts at the end, as PNG's CRC-32 requires.
	 */
	private static int crc32(byte[] data, int offset, int length)
	{
		int c = -1;
		for (int i = 0; i < length; i++) {
			// >>> binds tighter than ^, so this is the table entry XOR (c >>> 8), indexed by the
			// low byte of c XOR the data byte.
			c = crcTable[((c ^ data[(offset + i)]) & 0xFF)] ^ c >>> 8;
		}
		return c ^ 0xFFFFFFFF;
	}
}
