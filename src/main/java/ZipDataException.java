/**
 * Broken deflate data in an archive.
 */
public final class ZipDataException extends Exception
{
	/**
	 * Checked, so every caller reading deflate data must catch or declare it.
	 */
	public ZipDataException(String message)
	{
		super(message);
	}
}
