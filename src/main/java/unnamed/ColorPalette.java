package unnamed;

/**
 * Seven colors packed as 0xRRGGBB integers in a public static table.
 */
public final class ColorPalette
{
	public static final int[] colors = { 
		0xff00ff,
		0x66cd00,
		0xff0000,
		0x0000ee,
		0x9400d3,
		0x00ee00,
		0x00e5ee,
	};
}
