/**
 * One line of a panel: a drive, folder or file path and whether it is marked.
 */
public final class ImageEntry
{
	public String path;
	public boolean marked = false;
	/**
	 * Read only when the panel shows sizes or sorts by size or date. Folders keep 0.
	 */
	public long size = 0;
	public long modified = 0;

	public ImageEntry(String path)
	{
		this.path = path;
	}
}
