/*
 * Wraps a JZlib ZStream as a compressor that callers drive in steps. setInput hands over a slice
 * of source bytes, and deflate fills an output array and returns how many bytes it produced.
 * finish switches every later deflate call from Z_NO_FLUSH to Z_FINISH so the stream gets closed
 * off. streamEnded turns true once JZlib reports Z_STREAM_END, telling the caller the last output
 * has been written. reset rebuilds the stream with the stored level and nowrap, so one object can
 * compress several independent inputs.
 */
import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;
import java.io.IOException;

public final class DeflaterStream
{
	/**
	 * Kept so reset can rebuild the stream with the same compression level.
	 */
	private int level;
	/**
	 * Set only by finish and cleared only by reset; while true, each deflate call passes Z_FINISH
	 * instead of Z_NO_FLUSH.
	 */
	private boolean finished;
	/**
	 * Public so callers can poll it after deflate; true means JZlib returned Z_STREAM_END.
	 */
	public boolean streamEnded;
	private ZStream stream;
	private boolean nowrap;

	public DeflaterStream(int level, boolean nowrap) throws IOException
	{
		this.level = level;
		this.nowrap = nowrap;
		this.init(level, 0, nowrap);
	}

	public DeflaterStream() throws IOException
	{
		// -1 is zlib's default compression level, and false asks for a zlib-wrapped stream.
		this(-1, false);
	}

	public final synchronized void setInput(byte[] buffer, int offset, int length)
	{
		if (buffer == null)
		{
			throw new NullPointerException();
		}
		else if (offset >= 0 && length >= 0 && offset + length <= buffer.length)
		{
			// The array is stored by reference, so the caller must leave this slice unchanged
			// until needsInput turns true.
			this.stream.next_in = buffer;
			this.stream.next_in_index = offset;
			this.stream.avail_in = length;
		}
		else
		{
			throw new ArrayIndexOutOfBoundsException();
		}
	}

	/**
	 * True once JZlib has consumed every byte given to setInput, and also right after reset, which
	 * zeroes avail_in.
	 */
	public final boolean needsInput()
	{
		return this.stream.avail_in <= 0;
	}

	public final synchronized void finish() throws IOException
	{
		this.finished = true;
	}

	private synchronized int deflateInternal(byte[] buffer, int offset, int length) throws IOException
	{
		if (buffer == null)
		{
			throw new NullPointerException();
		}
		else if (offset >= 0 && length >= 0 && offset + length <= buffer.length)
		{
			return this.deflateBytes(buffer, offset, length);
		}
		else
		{
			throw new ArrayIndexOutOfBoundsException();
		}
	}

	/**
	 * Uses the whole array as output; a null array throws NullPointerException at buffer.length,
	 * before deflateInternal's own check.
	 */
	public final int deflate(byte[] buffer) throws IOException
	{
		return this.deflateInternal(buffer, 0, buffer.length);
	}

	/**
	 * Replaces the whole ZStream, so all compression state and pending input are dropped.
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
			this.init(this.level, 0, this.nowrap);
			// Cleared after init, so the rebuilt stream compresses with Z_NO_FLUSH until finish is
			// called again.
			this.finished = false;
			this.streamEnded = false;
			this.stream.avail_in = 0;
			this.stream.next_in_index = 0;
		}
	}

	/**
	 * Stores level and creates a new ZStream; any result other than Z_OK is printed and then
	 * thrown as IOException.
	 */
	private void init(int level, int unused, boolean nowrap) throws IOException
	{
		this.level = level;
		this.stream = new ZStream();
		int result;
		// -15 selects raw deflate data without a zlib header
		if (nowrap)
		{
			result = this.stream.deflateInit(level, -JZlib.MAX_WBITS);
		}
		else
		{
			result = this.stream.deflateInit(level);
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

	/**
	 * Returns how much total_out grew during this call. For example, 1000 before and 1400 after
	 * gives 400.
	 */
	private int deflateBytes(byte[] buffer, int offset, int length) throws IOException
	{
		// total_out counts all output since init, so it is read before deflate to measure this
		// call alone.
		long totalBefore = this.stream.total_out;
		this.stream.next_out = buffer;
		this.stream.next_out_index = offset;
		this.stream.avail_out = length;
		int result;
		if (this.finished)
		{
			result = this.stream.deflate(JZlib.Z_FINISH);
		}
		else
		{
			result = this.stream.deflate(JZlib.Z_NO_FLUSH);
		}

		if (result == JZlib.Z_STREAM_END)
		{
			this.streamEnded = true;
		}

		if (result != JZlib.Z_OK && result != JZlib.Z_STREAM_END)
		{
			System.out.println(errorMessage(this.stream, result));
			throw new IOException(errorMessage(this.stream, result));
		}
		else if (this.stream.total_out > Integer.MAX_VALUE)
		{
			// Checked because the difference returned below is cast to int.
			throw new IOException("Internal error: JZlib deflated data is too long");
		}
		else
		{
			return (int) (this.stream.total_out - totalBefore);
		}
	}

	/**
	 * Returns null for code 0; otherwise the code, plus JZlib's msg when set, e.g. code -2 with
	 * msg "bad" gives "zip error: -2 (bad)".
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
