import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The paths a search found, each with the icon of its kind. Choosing one opens its folder in the
 * active panel with the cursor on it.
 */
public final class SearchResultsList extends List implements CommandListener
{
	private CommanderCanvas commander;
	private Vector paths;

	public SearchResultsList(CommanderCanvas commander, Image[] icons, Vector paths)
	{
		super(Resources.searchTitle, List.IMPLICIT);
		this.commander = commander;
		this.paths = paths;
		for (int i = 0; i < paths.size(); i++)
		{
			String path = (String) paths.elementAt(i);
			append(path, icons[iconIndex(path)]);
		}
		addCommand(new Command(Resources.backLabel, Command.BACK, 1));
		setCommandListener(this);
	}

	// the icon by kind, by extension as the panels tell them apart
	private static int iconIndex(String path)
	{
		if (path.endsWith("/"))
		{
			return 0;
		}
		String name = path.toLowerCase();
		if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".gif")
				|| name.endsWith(".bmp") || name.endsWith(".wbmp"))
		{
			return 2;
		}
		if (name.endsWith(".wav") || name.endsWith(".mid") || name.endsWith(".midi") || name.endsWith(".mp3")
				|| name.endsWith(".au"))
		{
			return 3;
		}
		if (name.endsWith(".zip") || name.endsWith(".jar"))
		{
			return 5;
		}
		return 4;
	}

	public final void commandAction(Command c, Displayable d)
	{
		if (c == List.SELECT_COMMAND)
		{
			// the active panel shows the folder holding the chosen path, the cursor on it
			String path = (String) paths.elementAt(getSelectedIndex());
			Panel panel = commander.panels[commander.activePanel];
			panel.path = AlertHelper.parentPath(path);
			panel.reload();
			panel.select(path);
		}
		AlertHelper.returnToCommander();
	}
}
