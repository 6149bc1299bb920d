import java.io.IOException;

public final class InflaterInput
{
	private int totalLength = 0;
	private InflaterStream inflater = null;
	private ImageDecoder source = null;
	private byte[] buffer = null;
	private int bytesRead = 0;
	/**
	 * Reads at most 4096 bytes, or what is left of totalLength: with 10000 total and 8192 read,
	 * the buffer is 1808 bytes. A new array is made each time because the inflater keeps the
	 * previous one by reference.
	 */
	private final void fillInput() throws Exception
	{
		int remaining;
		if ((remaining = this.totalLength - this.bytesRead) > 4096)
		{
			this.buffer = new byte[4096];
		}
		else
		{
			this.buffer = new byte[remaining];
		}

		int count;
		if ((count = this.source.read(this.buffer, 0, this.buffer.length)) < 0)
		{
			throw new Exception("Deflated stream ends early.");
		}
		else
		{
			this.bytesRead += count;
			this.inflater.setInput(this.buffer, 0, count);
		}
	}

	public InflaterInput(ZipArchive archive, ImageDecoder source, int totalLength, int unpackedLength) throws IOException
	{
		this.source = source;
		this.totalLength = totalLength;

		try
		{
			// true selects raw deflate data. Any failure here leaves inflater null and is passed
			// on, so openEntry fails.
			this.inflater = new InflaterStream(true);
			this.inflater.reset();
			this.fillInput();
		}
		catch (Exception e)
		{
			this.inflater = null;
			throw new IOException(e.toString());
		}

	}

	public final int read(byte[] out, int offset, int length) throws IOException
	{
		if (length == 0)
		{
			return 0;
		}
		else
		{
			int total = 0;
			int count;

			do
			{
				count = 0;

				// inflate errors are ignored; the loop decides whether more input helps
				try
				{
					count = this.inflater.inflate(out, offset, length);
				}
				catch (Exception e)
				{
					;
				}

				length -= count;
				total += count;
				offset += count;
				// Returns what was copied once the request is filled or the stream has ended.
				if (length == 0 | this.inflater.streamEnded)
				{
					return total;
				}

				if (this.inflater.finished | this.inflater.streamEnded)
				{
					return 0;
				}

				// A fill that fails, or that has no bytes left to give, ends the read with an error.
				if (this.inflater.needsInput())
				{
					try
					{
						this.fillInput();
					}
					catch (Exception e)
					{
						;
					}
					if (this.inflater.needsInput())
					{
						throw new IOException("Deflated stream ends early.");
					}
				}
			}
			while (this.inflater.needsInput() || count != 0);

			throw new IOException("Don't know what to do");
		}
	}
}
