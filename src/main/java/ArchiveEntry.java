/**
 * One file of a ZIP archive, with the fields of its central directory header.
 */
public class ArchiveEntry
{
	public String name;
	public int offset;
	public int size;
	public int compressedSize;
	public int method;
	public int flags;
	public int crc;
	/**
	 * Time and date are kept as the header's two separate 16-bit MS-DOS fields.
	 */
	public int time;
	public int date;
	public int versionMade;
	public int versionNeeded;
	// deleted entries are left out of a rewritten archive; added ones are already in its output
	public boolean deleted;
	public boolean added;
}
