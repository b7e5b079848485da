package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * String replace, and plain text drawing for the SMS payment screen.
 */
public final class TextUtil
{
	/**
	 * Replaces every occurrence of token in src; a null src gives null and a null with counts as
	 * empty text.
	 */
	public static String replace(String src, String token, String with)
	{
		if (src == null)
			return null;
		if (with == null)
			with = "";
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int pos;
		while ((pos = src.indexOf(token, start)) != -1)
		{
			sb.append(src.substring(start, pos)).append(with);
			start = pos + token.length();
		}
		sb.append(src.substring(start));
		return sb.toString();
	}

	/**
	 * Draws text in color at x, y; anchor 0 is taken as TOP|LEFT.
	 */
	public static void drawText(Graphics g, String text, int x, int y, int anchor, int color)
	{
		if (anchor == 0)
			anchor = Graphics.TOP | Graphics.LEFT;
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
}
