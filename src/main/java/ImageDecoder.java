import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an open ColorFile from any position. The file stays open when the reader is closed, so
 * several readers can take turns on one file.
 */
public final class ImageDecoder
{
	private ColorFile file;
	private InputStream input = null;
	private long position = 0;

	public ImageDecoder(ColorFile file) throws IOException
	{
		this.file = file;
		input = file.openInputStream();
	}

	/**
	 * Fills buf unless the file ends first; -1 when nothing is left.
	 */
	public final int read(byte[] buf, int off, int len) throws IOException
	{
		int total = 0;
		while (total < len)
		{
			int count = input.read(buf, off + total, len - total);
			if (count < 0)
			{
				break;
			}
			total += count;
		}
		// position counts only the bytes actually read, so seek can tell the distance to go.
		position += total;
		// 0 comes back only when len is 0. An empty read at the end gives -1.
		return (total == 0 && len > 0) ? -1 : total;
	}

	public final void skip(long n) throws IOException
	{
		while (n > 0)
		{
			long count = input.skip(n);
			if (count <= 0)
			{
				// skip may stop short; a read tells whether the file has ended
				if (input.read() < 0)
				{
					return;
				}
				// The byte just read counts as skipped.
				count = 1;
			}
			n -= count;
			position += count;
		}
	}

	// a position behind the current one reopens the file
	public final void seek(long pos) throws IOException
	{
		if (pos < position)
		{
			// The stream only goes forward, so going back starts again from byte 0.
			input.close();
			input = file.openInputStream();
			position = 0;
		}
		// At position 4, seek(10) skips 6 bytes. A shorter file leaves position at its end.
		skip(pos - position);
	}

	public final void close()
	{
		try
		{
			if (input != null)
			{
				input.close();
			}
		}
		catch (IOException e)
		{
		}
		input = null;
	}
}
