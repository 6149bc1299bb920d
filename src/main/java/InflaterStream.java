/*
 * Wraps a JZlib ZStream as a decompressor that callers feed in steps. setInput supplies compressed
 * bytes, inflate writes into an output slice and returns the count produced, and needsInput tells
 * when to supply more. streamEnded turns true when JZlib reports Z_STREAM_END. nowrap picks raw
 * deflate data or a zlib-wrapped stream, and reset rebuilds the stream with the same choice.
 */
import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;
import java.io.IOException;

public final class InflaterStream
{
	private ZStream stream;
	/**
	 * Kept so reset can rebuild the stream in the same format.
	 */
	private boolean nowrap;
	public boolean streamEnded;
	public boolean finished;

	public InflaterStream(boolean nowrap) throws IOException
	{
		this.init(nowrap);
	}

	public InflaterStream() throws IOException
	{
		this(false);
	}

	public final synchronized void setInput(byte[] buffer, int offset, int length)
	{
		if (buffer == null)
		{
			throw new NullPointerException();
		}
		else if (offset >= 0 && length >= 0 && offset + length <= buffer.length)
		{
			// The array is stored by reference, so its slice must stay unchanged until needsInput
			// turns true.
			this.stream.next_in = buffer;
			this.stream.next_in_index = offset;
			this.stream.avail_in = length;
		}
		else
		{
			throw new ArrayIndexOutOfBoundsException();
		}
	}

	public final synchronized boolean needsInput()
	{
		return this.stream.avail_in <= 0;
	}

	/**
	 * Checks the output slice bounds, then inflates; any JZlib code other than Z_OK or
	 * Z_STREAM_END is printed and thrown as IOException.
	 */
	public final synchronized int inflate(byte[] buffer, int offset, int length) throws ZipDataException, IOException
	{
		if (buffer == null)
		{
			throw new NullPointerException();
		}
		else if (offset >= 0 && length >= 0 && offset + length <= buffer.length)
		{
			return this.inflateBytes(buffer, offset, length);
		}
		else
		{
			throw new ArrayIndexOutOfBoundsException();
		}
	}

	/**
	 * Builds a fresh ZStream. needsInput() is true afterwards until setInput is called.
	 */
	public final synchronized void reset() throws IOException
	{
		if (this.stream == null)
		{
			throw new NullPointerException();
		}
		else
		{
			this.stream = null;
			this.init(this.nowrap);
			this.streamEnded = false;
			this.finished = false;
			this.stream.avail_in = 0;
			this.stream.next_in_index = 0;
		}
	}

	/**
	 * Records nowrap, creates a new ZStream, and throws IOException for any init result other than
	 * Z_OK.
	 */
	private final void init(boolean nowrap) throws IOException
	{
		this.nowrap = nowrap;
		this.stream = new ZStream();
		int result;
		// -15 selects raw deflate data without a zlib header
		if (nowrap)
		{
			result = this.stream.inflateInit(-JZlib.MAX_WBITS);
		}
		else
		{
			result = this.stream.inflateInit();
		}

		if (result == JZlib.Z_STREAM_END)
		{
			this.streamEnded = true;
		}

		if (result != JZlib.Z_OK)
		{
			System.out.println(errorMessage(this.stream, result));
			throw new IOException(errorMessage(this.stream, result));
		}
	}

	private int inflateBytes(byte[] buffer, int offset, int length) throws ZipDataException, IOException
	{
		// total_out counts all output since init, so it is read before inflating to measure this
		// call alone.
		long totalBefore = this.stream.total_out;
		this.stream.next_out = buffer;
		this.stream.next_out_index = offset;
		this.stream.avail_out = length;
		int result;
		if ((result = this.stream.inflate(JZlib.Z_NO_FLUSH)) == JZlib.Z_STREAM_END)
		{
			this.streamEnded = true;
		}

		if (result != JZlib.Z_OK && result != JZlib.Z_STREAM_END)
		{
			System.out.println(errorMessage(this.stream, result));
			throw new IOException(errorMessage(this.stream, result));
		}
		else
		{
			// Bytes produced by this call alone. For example, total_out 5000 before and 5512
			// after gives 512.
			return (int) (this.stream.total_out - totalBefore);
		}
	}

	/**
	 * Returns null for code 0; otherwise the code, plus JZlib's msg when set, e.g. code -3 with
	 * msg "bad" gives "zip error: -3 (bad)".
	 */
	private static final String errorMessage(ZStream stream, int code) throws IOException
	{
		String message = null;
		if (code != 0)
		{
			message = "zip error: " + code;
			if (stream.msg != null)
			{
				message = message + " (" + stream.msg + ")";
			}
		}

		return message;
	}
}
