import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws and measures text with the phone's own fonts, and converts text to and from bytes.
 */
public final class TextFont
{
	public Font plain;
	public Font bold;
	public int height;

	public TextFont()
	{
		load();
	}

	// picks the small system fonts; height is the line height of both
	public final void load()
	{
		plain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// The larger of the two heights, so plain and bold lines never overlap.
		height = Math.max(plain.getHeight(), bold.getHeight());
	}

	/**
	 * System fonts hold no data of their own, so there is nothing to free.
	 */
	public final void unload()
	{
	}

	/**
	 * System fonts are drawn in any colour as they are, so there is nothing to recolour.
	 */
	public final void applyColor(int color)
	{
	}

	public final int stringWidth(String s)
	{
		return plain.stringWidth(s);
	}

	public final int charWidth(char c)
	{
		return plain.charWidth(c);
	}

	public final int highlightedWidth(String s)
	{
		return bold.stringWidth(s);
	}

	// anchor 0 means top left
	public final void drawString(Graphics g, String s, int x, int y, int anchor, int color)
	{
		g.setFont(plain);
		g.setColor(color);
		g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/**
	 * Draws the longest start of s that fits in maxWidth (0 means no limit), at least one char;
	 * used[0] gets the number of chars drawn. Returns the width drawn.
	 */
	public final int drawText(Graphics g, String s, int x, int y, int maxWidth, int color, int[] used)
	{
		return draw(g, plain, s, x, y, maxWidth, color, used);
	}

	// the same in bold
	public final int drawHighlighted(Graphics g, String s, int x, int y, int maxWidth, int color, int[] used)
	{
		return draw(g, bold, s, x, y, maxWidth, color, used);
	}

	// the same as drawText without drawing
	public final int fitText(String s, int maxWidth, int[] used)
	{
		return draw(null, plain, s, 0, 0, maxWidth, 0, used);
	}

	private int draw(Graphics g, Font font, String s, int x, int y, int maxWidth, int color, int[] used)
	{
		int count = s.length();
		int width = font.stringWidth(s);
		// The whole string is measured once. Chars are counted one by one only when it does not
		// fit.
		if (maxWidth > 0 && width > maxWidth)
		{
			count = 0;
			width = 0;
			while (count < s.length())
			{
				int w = font.charWidth(s.charAt(count));
				// count > 0 keeps at least one char even when that char alone is wider than
				// maxWidth, so a caller stepping through text always moves on.
				if (count > 0 && width + w > maxWidth)
				{
					break;
				}
				width += w;
				count++;
			}
		}
		if (used != null)
		{
			used[0] = count;
		}
		if (g != null && count > 0)
		{
			g.setFont(font);
			g.setColor(color);
			g.drawSubstring(s, 0, count, x, y, Graphics.TOP | Graphics.LEFT);
		}
		return width;
	}

	/**
	 * s as it is when it fits in width, else its end behind "..".
	 */
	public final String fit(String s, int width)
	{
		if (plain.stringWidth(s) <= width)
		{
			return s;
		}
		int start = 0;
		// Chars are dropped from the front until ".." plus the rest fits. If even ".." is too
		// wide, ".." alone is returned.
		while (start < s.length() && plain.stringWidth(".." + s.substring(start)) > width)
		{
			start++;
		}
		return ".." + s.substring(start);
	}

	public static String decodeUtf16Be(byte[] data)
	{
		return decodeUtf16(data, true);
	}

	public static String decodeUtf16Le(byte[] data)
	{
		return decodeUtf16(data, false);
	}

	// a byte order mark at the start is skipped; an odd last byte is dropped
	private static String decodeUtf16(byte[] data, boolean bigEndian)
	{
		StringBuffer text = new StringBuffer(data.length / 2);
		for (int i = 0; i + 1 < data.length; i += 2)
		{
			// Big endian takes the first byte of each pair as the high one. Example: bytes 0x20
			// 0xAC give char 0x20AC in BE and 0xAC20 in LE.
			int hi = data[bigEndian ? i : i + 1] & 0xff;
			int lo = data[bigEndian ? i + 1 : i] & 0xff;
			char c = (char) (hi << 8 | lo);
			// Only a mark at offset 0 is skipped; a later U+FEFF stays as text.
			if (i > 0 || c != '\uFEFF')
			{
				text.append(c);
			}
		}
		return text.toString();
	}

	public static byte[] encodeUtf16Be(String text)
	{
		return encodeUtf16(text, true);
	}

	public static byte[] encodeUtf16Le(String text)
	{
		return encodeUtf16(text, false);
	}

	private static byte[] encodeUtf16(String text, boolean bigEndian)
	{
		// Two bytes for each char and no byte order mark, so decoding gives the same text back.
		byte[] data = new byte[text.length() * 2];
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			data[2 * i + (bigEndian ? 0 : 1)] = (byte) (c >> 8);
			data[2 * i + (bigEndian ? 1 : 0)] = (byte) c;
		}
		return data;
	}

	/**
	 * One byte for each char, so that a ZIP name is as many bytes long as it has chars.
	 */
	public static byte[] toBytes(String text)
	{
		byte[] data = new byte[text.length()];
		for (int i = 0; i < data.length; i++)
		{
			// Only the low 8 bits of each char are kept, e.g. 0x20AC becomes 0xAC.
			data[i] = (byte) text.charAt(i);
		}
		return data;
	}

	public static String toText(byte[] data)
	{
		StringBuffer text = new StringBuffer(data.length);
		for (int i = 0; i < data.length; i++)
		{
			// & 0xff makes bytes 0x80..0xFF into chars 128..255 instead of negative values;
			// toBytes then gives the same bytes back.
			text.append((char) (data[i] & 0xff));
		}
		return text.toString();
	}
}
