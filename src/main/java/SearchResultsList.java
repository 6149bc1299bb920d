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
			// The icon index comes from the kind of entry the path names.
			append(path, icons[CommanderCanvas.iconOf(new ImageEntry(path))]);
		}
		addCommand(new Command(Resources.backLabel, Command.BACK, 1));
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d)
	{
		// Back skips this branch and returns with the panel unchanged.
		if (c == List.SELECT_COMMAND)
		{
			// the active panel shows the folder holding the chosen path, the cursor on it
			String path = (String) paths.elementAt(getSelectedIndex());
			Panel panel = commander.panels[commander.activePanel];
			panel.path = AlertHelper.parentPath(path);
			// Reload before select, so the cursor can land on the chosen entry in the new listing.
			panel.reload();
			panel.select(path);
		}
		AlertHelper.returnToCommander();
	}
}
