import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Shared helpers: alerts and the status popup, keys turned with the screen, paths, and the
 * headers of image files.
 */
public final class AlertHelper
{
	/**
	 * The alert comes after the screen changes asked for before it, which the display makes in
	 * turn, so that none of them hides it.
	 */
	public static void showAlert(String title, String text, final Displayable next)
	{
		final Alert alert = new Alert(title, text, null, null);
		// Alert.FOREVER keeps the alert up until the user dismisses it; the display then shows
		// next.
		alert.setTimeout(Alert.FOREVER);
		final Display display = Display.getDisplay(MiniCommander.instance);
		display.callSerially(new Runnable()
		{
			public void run()
			{
				display.setCurrent(alert, next);
			}
		});
	}

	/**
	 * Shows the status popup over the panels.
	 */
	public static void show(String title, String line1, String line2, int icon)
	{
		// setPopup(1) makes paint skip the panels, so the popup drawn into the screen buffer stays
		// on screen until a key closes it.
		CommanderCanvas commander = (CommanderCanvas) MiniCommander.mainDisplayable;
		CommanderCanvas.statusPanel.show(title, line1, line2, icon);
		commander.setPopup(1);
		commander.repaint();
	}

	public static void setBusy(boolean busy)
	{
		((CommanderCanvas) MiniCommander.mainDisplayable).busy = busy;
	}

	public static void returnToCommander()
	{
		// Clearing busy and the popup lets the next paint draw the panels again and lets keys act
		// normally.
		CommanderCanvas commander = (CommanderCanvas) MiniCommander.mainDisplayable;
		commander.busy = false;
		commander.setPopup(-1);
		Display.getDisplay(MiniCommander.instance).setCurrent(commander);
	}

	// the device's name of the key, "" when it has none
	public static String keyName(Canvas canvas, int keyCode)
	{
		try
		{
			// getKeyName may throw for a code the device does not know; both that and a null name
			// give "".
			String name = canvas.getKeyName(keyCode);
			return name == null ? "" : name;
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * The names phones give the soft keys, back and clear, as SOFT1, SOFT2, SOFT3, BACK and C.
	 */
	public static String normalizeKeyName(String name)
	{
		String key = name.toUpperCase().trim();
		// A name with SOFT in it is a soft key: a '1' or LEFT gives SOFT1, a '2' or RIGHT gives
		// SOFT2, anything else SOFT3.
		if (key.startsWith("SOFT") || key.indexOf("SOFT") >= 0)
		{
			if (key.indexOf('1') >= 0 || key.indexOf("LEFT") >= 0)
			{
				return "SOFT1";
			}
			if (key.indexOf('2') >= 0 || key.indexOf("RIGHT") >= 0)
			{
				return "SOFT2";
			}
			return "SOFT3";
		}
		if (key.equals("BACK") || key.equals("RETURN"))
		{
			return "BACK";
		}
		if (key.equals("C") || key.equals("CLEAR") || key.equals("CLR"))
		{
			return "C";
		}
		return key;
	}

	/**
	 * A direction of the phone as the direction on the turned screen: screenTurn 1 turns the screen
	 * clockwise, 2 counter-clockwise.
	 */
	public static int mapGameAction(int action)
	{
		// The ring is in clockwise order; turn relies on that.
		int[] from = {Canvas.UP, Canvas.RIGHT, Canvas.DOWN, Canvas.LEFT};
		return turn(action, from);
	}

	// the digit keys 2 4 6 8 turned as the directions are
	public static int mapKeyCode(int keyCode)
	{
		int[] from = {Canvas.KEY_NUM2, Canvas.KEY_NUM6, Canvas.KEY_NUM8, Canvas.KEY_NUM4};
		return turn(keyCode, from);
	}

	// ring holds up, right, down, left; a turned screen shifts the ring by one
	private static int turn(int value, int[] ring)
	{
		if (OptionsForm.screenTurn == 0)
		{
			return value;
		}
		for (int i = 0; i < 4; i++)
		{
			if (ring[i] == value)
			{
				// With screenTurn 1, UP (index 0) gives ring[3], LEFT; with screenTurn 2 it gives
				// ring[1], RIGHT.
				return ring[(OptionsForm.screenTurn == 1 ? i + 3 : i + 1) % 4];
			}
		}
		// A value outside the ring, such as FIRE or another key, passes through unchanged.
		return value;
	}

	/**
	 * Copies an off-screen image to the screen turned by OptionsForm.screenTurn, as
	 * BaseGameCanvas.paint does.
	 */
	public static void drawTurned(Graphics g, Image image, Canvas canvas)
	{
		if (OptionsForm.screenTurn == 0)
		{
			g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
			return;
		}
		Sprite sprite = new Sprite(image);
		if (OptionsForm.screenTurn == 1)
		{
			// The sprite turns about its reference pixel, the image's top left corner, so after
			// ROT90 that corner has to sit on the screen's right edge, and after ROT270 on its
			// bottom edge.
			sprite.setPosition(canvas.getWidth() - 1, 0);
			sprite.setTransform(Sprite.TRANS_ROT90);
		}
		else
		{
			sprite.setPosition(0, canvas.getHeight() - 1);
			sprite.setTransform(Sprite.TRANS_ROT270);
		}
		sprite.paint(g);
	}

	public static int screenWidth(Canvas canvas)
	{
		// With a turn the sides swap, so the buffer is as wide as the canvas is high.
		return OptionsForm.screenTurn == 0 ? canvas.getWidth() : canvas.getHeight();
	}

	public static int screenHeight(Canvas canvas)
	{
		return OptionsForm.screenTurn == 0 ? canvas.getHeight() : canvas.getWidth();
	}

	// the last part of a path, "" for a folder
	public static String fileName(String path)
	{
		// A path with no '/' comes back whole.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	// the folder holding a file or folder: "/c/dir/" and "/c/a.txt" both give "/c/"
	public static String parentPath(String path)
	{
		// The search starts before the last char so that a folder's own trailing '/' is passed
		// over; "/c/" gives "/".
		return path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
	}

	/**
	 * '*' stands for any run of chars, '?' for one char; case is ignored.
	 */
	public static boolean matchesPattern(String name, String pattern)
	{
		return matches(name.toLowerCase(), 0, pattern.toLowerCase(), 0);
	}

	private static boolean matches(String name, int n, String pattern, int p)
	{
		while (p < pattern.length())
		{
			char c = pattern.charAt(p);
			if (c == '*')
			{
				// i goes up to name.length() so that '*' can match nothing and also the whole rest
				// of the name.
				for (int i = n; i <= name.length(); i++)
				{
					if (matches(name, i, pattern, p + 1))
					{
						return true;
					}
				}
				return false;
			}
			if (n >= name.length() || (c != '?' && c != name.charAt(n)))
			{
				return false;
			}
			n++;
			p++;
		}
		// The pattern is used up; it matches only if the name is too.
		return n == name.length();
	}

	public static byte[] readFile(String path) throws IOException
	{
		ColorFile file = new ColorFile();
		DataInputStream input = null;
		try
		{
			file.open(path, Connector.READ);
			// The whole file goes into one array sized by fileSize.
			byte[] data = new byte[(int) file.fileSize()];
			input = file.openDataInputStream();
			input.readFully(data);
			return data;
		}
		finally
		{
			// The stream is closed before the connection, and both are closed even when the read
			// fails.
			if (input != null)
			{
				input.close();
			}
			file.close();
		}
	}

	public static String itemPath(Vector items, int index)
	{
		return ((ImageEntry) items.elementAt(index)).path;
	}

	/**
	 * "123 B", "45 KB" or "6 MB"; exact gives the bytes whatever the size.
	 */
	public static String formatSize(long size, boolean exact)
	{
		// The limits are 10 KB and 10 MB, and the division truncates: 10239 gives "10239 B", 15000
		// gives "14 KB", 10485760 gives "10 MB".
		if (exact || size < 10240)
		{
			return size + " B";
		}
		if (size < 10485760)
		{
			return (size / 1024) + " KB";
		}
		return (size / 1048576) + " MB";
	}

	public static boolean classExists(String name)
	{
		try
		{
			// Throwable is caught because loading a class can fail with an Error as well as with
			// ClassNotFoundException.
			Class.forName(name);
			return true;
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	// width and height from the IHDR chunk
	public static void readPngSize(ImageDecoder decoder, int[] dims) throws IOException
	{
		// The file starts with an 8-byte signature, then the IHDR chunk's 4-byte length and 4-byte
		// type, so width sits at 16 and height at 20, big-endian. On a short read dims is left as
		// it was.
		byte[] header = new byte[24];
		if (decoder.read(header, 0, 24) == 24)
		{
			dims[0] = bigEndian(header, 16, 4);
			dims[1] = bigEndian(header, 20, 4);
		}
	}

	// width and height of the logical screen
	public static void readGifSize(ImageDecoder decoder, int[] dims) throws IOException
	{
		byte[] header = new byte[10];
		if (decoder.read(header, 0, 10) == 10)
		{
			// After the 6-byte "GIF8xa" come width and height, each little-endian.
			dims[0] = (header[6] & 0xff) | (header[7] & 0xff) << 8;
			dims[1] = (header[8] & 0xff) | (header[9] & 0xff) << 8;
		}
	}

	/**
	 * Walks the JPEG markers up to the frame header, which gives the size. The thumbnail of an
	 * EXIF block, from its FFD8 to its FFD9, is added to thumbnails.
	 */
	public static void readJpegInfo(ImageDecoder decoder, int[] dims, Vector thumbnails) throws IOException
	{
		byte[] marker = new byte[4];
		// A JPEG must start with the SOI marker FF D8.
		if (decoder.read(marker, 0, 2) != 2 || (marker[0] & 0xff) != 0xff || (marker[1] & 0xff) != 0xd8)
		{
			return;
		}
		while (decoder.read(marker, 0, 4) == 4 && (marker[0] & 0xff) == 0xff)
		{
			int type = marker[1] & 0xff;
			// The segment length counts its own two bytes, so the payload is 2 shorter.
			int length = bigEndian(marker, 2, 2) - 2;
			// SOF0 to SOF15, but not DHT (C4), JPG (C8) and DAC (CC)
			if (type >= 0xc0 && type <= 0xcf && type != 0xc4 && type != 0xc8 && type != 0xcc)
			{
				byte[] frame = new byte[5];
				if (decoder.read(frame, 0, 5) == 5)
				{
					// A frame header holds the sample precision byte, then the height, then the
					// width.
					dims[1] = bigEndian(frame, 1, 2);
					dims[0] = bigEndian(frame, 3, 2);
				}
				return;
			}
			// APP1 (E1) is read only while no thumbnail has been found; every other segment is
			// skipped.
			if (type == 0xe1 && thumbnails.size() == 0)
			{
				byte[] block = new byte[length];
				decoder.read(block, 0, length);
				addThumbnail(block, thumbnails);
			}
			else
			{
				decoder.skip(length);
			}
		}
	}

	private static void addThumbnail(byte[] block, Vector thumbnails)
	{
		int start = -1;
		int end = -1;
		// start is the first FF D8 in the block, end is just past the last FF D9 after it.
		for (int i = 0; i + 1 < block.length; i++)
		{
			if ((block[i] & 0xff) == 0xff)
			{
				int next = block[i + 1] & 0xff;
				if (next == 0xd8 && start < 0)
				{
					start = i;
				}
				else if (next == 0xd9 && start >= 0)
				{
					end = i + 2;
				}
			}
		}
		if (start >= 0 && end > start)
		{
			byte[] thumbnail = new byte[end - start];
			System.arraycopy(block, start, thumbnail, 0, thumbnail.length);
			thumbnails.addElement(thumbnail);
		}
	}

	private static int bigEndian(byte[] data, int offset, int count)
	{
		int value = 0;
		for (int i = 0; i < count; i++)
		{
			// Example: bytes 01 02 give 258.
			value = value << 8 | (data[offset + i] & 0xff);
		}
		return value;
	}
}
