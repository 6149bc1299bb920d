import javax.microedition.lcdui.Image;

/**
 * Decodes animated GIF files (87a/89a) for the image viewer. The file bytes are kept and
 * frames are decoded one at a time onto an ARGB canvas the size of the logical screen.
 */
public final class AnimatedImage
{
	/** Delay of the frame last returned, in 1/100 s (0 when it has no control extension). */
	public int frameDelay = 0;

	private byte[] data = null;
	private int pos = 0, firstPos = 0;
	private int width = 0, height = 0;
	private int[] globalTable = null;
	private int[] canvas = null;
	private int[] saved = null;
	// Disposal method and area of the frame last drawn
	private int lastDispose = 0, lastX = 0, lastY = 0, lastW = 0, lastH = 0;
	// LZW string table and output stack
	private short[] prefix = null;
	private byte[] suffix = null;
	private byte[] stack = null;

	private AnimatedImage()
	{
	}

	/**
	 * Returns a decoder for data when it is a well formed GIF with more than one image frame,
	 * otherwise null.
	 */
	public static AnimatedImage create(byte[] data)
	{
		try
		{
			// The file has to start with "GIF87a" or "GIF89a", and the header with the screen
			// descriptor takes 13 bytes.
			if (data == null || data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F'
					|| data[3] != '8' || (data[4] != '7' && data[4] != '9') || data[5] != 'a')
			{
				return null;
			}
			AnimatedImage gif = new AnimatedImage();
			gif.width = u16(data, 6);
			gif.height = u16(data, 8);
			if (gif.width == 0 || gif.height == 0)
			{
				return null;
			}
			// Global colour table, or an empty one so frames without any table draw nothing.
			int packed = data[10] & 0xff;
			// The low 3 bits n give 2 << n entries of 3 bytes each; n = 7 is 256 entries, 768
			// bytes.
			gif.globalTable = (packed & 0x80) != 0 ? readTable(data, 13, packed & 7) : new int[0];
			int p = 13 + gif.globalTable.length * 3;
			gif.firstPos = p;

			// Count the image frames, checking the block structure up to the trailer or the end.
			int frames = 0;
			while (p < data.length && data[p] != 0x3B)
			{
				if (data[p] == 0x21)
				{
					// An extension is its introducer and label byte, followed by sub-blocks.
					p = skipBlocks(data, p + 2);
				}
				else if (data[p] == 0x2C)
				{
					// The image descriptor is 10 bytes including 0x2C, with its flags last; a
					// local table takes 3 << (n + 1) bytes, and the + 1 below steps over the LZW
					// code size byte.
					int flags = data[p + 9] & 0xff;
					p += 10;
					if ((flags & 0x80) != 0)
					{
						p += 3 << ((flags & 7) + 1);
					}
					p = skipBlocks(data, p + 1);
					frames++;
				}
				else
				{
					return null;
				}
				// skipBlocks gives -1 when the sub-blocks run past the end of the data.
				if (p < 0)
				{
					return null;
				}
			}
			// A single image is not animated, so it gives null.
			if (frames < 2)
			{
				return null;
			}
			gif.data = data;
			gif.canvas = new int[gif.width * gif.height];
			gif.rewind();
			return gif;
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	/** Decodes the next frame and returns the composed picture, or null after the last one. */
	public Image nextFrame()
	{
		if (this.data == null)
		{
			return null;
		}
		try
		{
			byte[] d = this.data;
			// The control extension applies only to the next image, so these start fresh on every
			// call.
			int delay = 0, dispose = 0, trans = -1;
			while (this.pos < d.length)
			{
				int b = d[this.pos++] & 0xff;
				if (b == 0x21)
				{
					// Extension: only the Graphic Control Extension is used, the rest are skipped.
					int label = d[this.pos++] & 0xff;
					// The block size byte comes first; 4 or more means the flags, the
					// little-endian delay and the transparent index are all present.
					if (label == 0xF9 && (d[this.pos] & 0xff) >= 4)
					{
						int flags = d[this.pos + 1] & 0xff;
						dispose = (flags >> 2) & 7;
						delay = u16(d, this.pos + 2);
						trans = (flags & 1) != 0 ? d[this.pos + 4] & 0xff : -1;
					}
					// Skipping from the block size byte steps over the control block's data and
					// its terminator.
					this.pos = skipBlocks(d, this.pos);
				}
				else if (b == 0x2C)
				{
					this.drawFrame(dispose, trans);
					this.frameDelay = delay;
					return Image.createRGBImage(this.canvas, this.width, this.height, true);
				}
				else
				{
					// Trailer or unknown block ends the sequence.
					this.pos = d.length;
				}
			}
		}
		catch (Exception e)
		{
			// Truncated data throws here; it ends the sequence and later calls return null.
			this.pos = this.data.length;
		}
		return null;
	}

	/** Goes back to the first frame with an empty canvas. */
	public boolean rewind()
	{
		if (this.data == null || this.canvas == null)
		{
			return false;
		}
		// firstPos is just past the global colour table, where the first block begins.
		this.pos = this.firstPos;
		for (int i = this.canvas.length - 1; i >= 0; i--)
		{
			this.canvas[i] = 0;
		}
		this.lastDispose = 0;
		this.frameDelay = 0;
		return true;
	}

	/** Drops the file data and all buffers. */
	public void close()
	{
		this.data = null;
		this.canvas = null;
		this.saved = null;
		this.globalTable = null;
		this.prefix = null;
		this.suffix = null;
		this.stack = null;
	}

	/** Reads an image descriptor at pos, applies the previous disposal and draws the frame. */
	private void drawFrame(int dispose, int trans)
	{
		byte[] d = this.data;
		int fx = u16(d, this.pos), fy = u16(d, this.pos + 2);
		int fw = u16(d, this.pos + 4), fh = u16(d, this.pos + 6);
		int flags = d[this.pos + 8] & 0xff;
		this.pos += 9;
		int[] table = this.globalTable;
		if ((flags & 0x80) != 0)
		{
			table = readTable(d, this.pos, flags & 7);
			this.pos += table.length * 3;
		}

		// Undo the previous frame as its disposal method asks.
		if (this.lastDispose == 2)
		{
			// The area of a frame may reach past the logical screen, so it is clamped.
			int x1 = Math.min(this.lastX + this.lastW, this.width);
			int y1 = Math.min(this.lastY + this.lastH, this.height);
			for (int y = this.lastY; y < y1; y++)
			{
				for (int x = this.lastX; x < x1; x++)
				{
					this.canvas[y * this.width + x] = 0;
				}
			}
		}
		else if (this.lastDispose == 3 && this.saved != null)
		{
			// Disposal 3 puts back the canvas as it was before the previous frame was drawn.
			System.arraycopy(this.saved, 0, this.canvas, 0, this.canvas.length);
		}
		// Keep a copy of the canvas when this frame is to be undone afterwards.
		if (dispose == 3)
		{
			if (this.saved == null)
			{
				this.saved = new int[this.canvas.length];
			}
			// The copy is taken after the previous disposal but before this frame is drawn.
			System.arraycopy(this.canvas, 0, this.saved, 0, this.canvas.length);
		}
		this.lastDispose = dispose;
		this.lastX = fx;
		this.lastY = fy;
		this.lastW = fw;
		this.lastH = fh;
		this.decodePixels(fx, fy, fw, fh, (flags & 0x40) != 0, table, trans);
	}

	/** LZW-decodes the image data at pos straight onto the canvas and moves pos past it. */
	private void decodePixels(int fx, int fy, int fw, int fh, boolean interlaced, int[] table, int trans)
	{
		byte[] d = this.data;
		int p = this.pos;
		int minSize = d[p++] & 0xff;
		// Valid GIF code sizes are 2..8. Anything from 1 to 11 is still decoded, because codes
		// never exceed 12 bits. Outside that range the frame's data is skipped.
		if (minSize < 1 || minSize > 11)
		{
			this.pos = skipBlocks(d, p);
			return;
		}
		if (this.prefix == null)
		{
			// The table holds 4096 codes, the 12-bit limit. The stack holds one string of up to
			// 4096 bytes, plus the extra first byte of the code == avail case.
			this.prefix = new short[4096];
			this.suffix = new byte[4096];
			this.stack = new byte[4097];
		}
		short[] pre = this.prefix;
		byte[] suf = this.suffix, stk = this.stack;
		// Example: minSize 8 makes clear 256, end 257, the first free code 258, and a code size of
		// 9 bits.
		int clear = 1 << minSize;
		for (int i = 0; i < clear; i++)
		{
			pre[i] = 0;
			suf[i] = (byte) i;
		}
		int codeSize = minSize + 1, codeMask = (1 << codeSize) - 1, avail = clear + 2;
		int old = -1, first = 0, bits = 0, datum = 0, left = 0, sp = 0;
		// Pixel position in the frame; interlaced frames start with every 8th row.
		int x = 0, row = 0, pass = 0, step = interlaced ? 8 : 1, done = 0, total = fw * fh;
		boolean ended = false;

		decode:
		while (done < total)
		{
			// Gather enough bits from the data sub-blocks for one code.
			while (bits < codeSize)
			{
				if (left == 0)
				{
					left = d[p++] & 0xff;
					if (left == 0)
					{
						ended = true;
						break decode;
					}
				}
				// Codes are packed least significant bit first across bytes and sub-blocks.
				datum |= (d[p++] & 0xff) << bits;
				bits += 8;
				left--;
			}
			int code = datum & codeMask;
			datum >>>= codeSize;
			bits -= codeSize;

			if (code == clear)
			{
				codeSize = minSize + 1;
				codeMask = (1 << codeSize) - 1;
				avail = clear + 2;
				old = -1;
				continue;
			}
			if (code == clear + 1)
			{
				break;
			}
			if (old == -1)
			{
				// The first code after a clear has to be a literal.
				if (code >= clear)
				{
					break;
				}
				stk[sp++] = (byte) code;
				old = code;
				first = code;
			}
			else
			{
				int in = code;
				if (code > avail)
				{
					break;
				}
				// A code not yet in the table stands for the previous string plus its own first
				// byte. That byte is pushed first, so it comes out last.
				if (code == avail)
				{
					stk[sp++] = (byte) first;
					code = old;
				}
				// Walk the string back to its root, pushing its bytes.
				while (code >= clear)
				{
					stk[sp++] = suf[code];
					code = pre[code];
				}
				first = suf[code] & 0xff;
				stk[sp++] = (byte) first;
				if (avail < 4096)
				{
					pre[avail] = (short) old;
					suf[avail] = (byte) first;
					avail++;
					// The code size grows when the next free code needs another bit: at 512 a
					// 9-bit size becomes 10. It stays at 12 once 4096 is reached.
					if ((avail & codeMask) == 0 && avail < 4096)
					{
						codeSize++;
						codeMask = (1 << codeSize) - 1;
					}
				}
				old = in;
			}

			// Put the decoded pixels in place, skipping transparent ones.
			while (sp > 0 && done < total)
			{
				int idx = stk[--sp] & 0xff;
				int cx = fx + x, cy = fy + row;
				// Pixels outside the canvas or past the colour table are dropped, but they still
				// count toward done.
				if (idx != trans && idx < table.length && cx < this.width && cy < this.height)
				{
					this.canvas[cy * this.width + cx] = table[idx];
				}
				done++;
				if (++x == fw)
				{
					x = 0;
					row += step;
					// Interlaced rows come in four passes: every 8th from 0, every 8th from 4,
					// every 4th from 2, every 2nd from 1.
					while (interlaced && row >= fh && pass < 3)
					{
						pass++;
						// The passes start at rows 4, 2 and 1 with steps 8, 4 and 2. The loop
						// passes over any pass that has no rows in a short frame, for example fh =
						// 2 goes straight to pass 3.
						row = 8 >> pass;
						step = 16 >> pass;
					}
				}
			}
		}
		if (!ended)
		{
			// When decoding stops before the terminator, the rest of the current sub-block and the
			// sub-blocks after it are skipped.
			p = skipBlocks(d, p + left);
		}
		this.pos = p;
	}

	/** Skips data sub-blocks starting at p; returns the position after the terminator, or -1. */
	private static int skipBlocks(byte[] d, int p)
	{
		while (p >= 0 && p < d.length)
		{
			int n = d[p] & 0xff;
			p++;
			if (n == 0)
			{
				return p;
			}
			p += n;
		}
		return -1;
	}

	/** Reads a colour table of 2 << sizeBits RGB entries as opaque ARGB values. */
	private static int[] readTable(byte[] d, int p, int sizeBits)
	{
		int[] table = new int[2 << sizeBits];
		for (int i = 0; i < table.length; i++, p += 3)
		{
			table[i] = 0xFF000000 | (d[p] & 0xff) << 16 | (d[p + 1] & 0xff) << 8 | (d[p + 2] & 0xff);
		}
		return table;
	}

	private static int u16(byte[] d, int p)
	{
		// GIF numbers are little-endian: bytes 2C 01 give 300.
		return (d[p] & 0xff) | (d[p + 1] & 0xff) << 8;
	}
}
