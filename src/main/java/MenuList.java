/*
 * Shows a two-item menu over a BaseCanvas. The close item releases the canvas and returns to the
 * commander view, the info item shows an info alert over the canvas, and BACK returns to the
 * canvas unchanged.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MenuList extends List implements CommandListener
{
	public BaseCanvas controller;

	public MenuList(BaseCanvas controller)
	{
		// An IMPLICIT list, so picking an item fires the command listener directly.
		super("", List.IMPLICIT);
		this.controller = controller;

		try
		{
			this.buildItems();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void buildItems() throws Exception
	{
		this.setCommandListener(this);
		this.append(Resources.closeItem, null);
		this.append(Resources.infoItem, null);
		this.addCommand(new Command(Resources.backLabel, Command.BACK, 1));
	}

	public final void commandAction(Command aCommand, Displayable aDisplayable)
	{
		// Read before the command type is checked; with two items appended, an item is always
		// selected.
		String selected = this.getString(this.getSelectedIndex());
		if (aCommand.getCommandType() == Command.BACK)
		{
			Display.getDisplay(MiniCommander.instance).setCurrent(this.controller);
		}
		else
		{
			if (selected.equals(Resources.closeItem))
			{
				this.controller.release();
				// Cleared after release so this menu keeps no reference to the released canvas.
				this.controller = null;
				AlertHelper.returnToCommander();
				return;
			}

			if (selected.equals(Resources.infoItem))
			{
				AlertHelper.showAlert(Resources.infoItem, Resources.infoText, this.controller);
			}
		}
	}
}
