import java.util.Vector;

/**
 * One item of a CommandMenu; submenu holds the MenuItems it opens, or is null.
 */
public final class MenuItem
{
	public int id;
	public String value;
	public Vector submenu = null;

	/**
	 * submenu starts null, so an item opens nothing until a Vector is set.
	 */
	public MenuItem(int id, String value)
	{
		this.id = id;
		this.value = value;
	}
}
