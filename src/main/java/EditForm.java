/*
 * Builds a form for editing a name, a one-digit count and an on/off option, then hands the values
 * to CommanderCanvas. On OK the count is parsed and written to OptionsForm.compressionLevel, the
 * option and name are copied into fields, and applyEdit runs on a separate thread. Errors from
 * that thread are shown as alerts over the controller. BACK returns to the controller and stores
 * nothing.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class EditForm extends Form implements CommandListener
{
	/**
	 * Created in buildForm, so it is null until the constructor calls buildForm.
	 */
	public TextField nameField;
	public TextField countField;
	public ChoiceGroup optionGroup;
	public CommanderCanvas controller;
	public String initialText;
	/**
	 * These three fields hold the values copied on OK, and the worker thread reads them from here.
	 */
	public int count;
	public boolean optionSelected;
	public boolean maskInput;

	public EditForm(CommanderCanvas controller, String initialText, boolean maskInput)
	{
		super(Resources.editTitle);
		// The maximum size is 1, so only one digit fits. The "9" is replaced in buildForm.
		this.countField = new TextField(Resources.countLabel + " (0-9):", "9", 1, TextField.NUMERIC);
		// Exactly one option is selected.
		this.optionGroup = new ChoiceGroup(Resources.optionLabel, ChoiceGroup.EXCLUSIVE);
		this.controller = controller;
		this.initialText = initialText;
		this.maskInput = maskInput;

		// Errors while building are only printed, and the constructor still returns normally.
		try
		{
			this.buildForm();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void buildForm() throws Exception
	{
		this.setCommandListener(this);
		this.optionGroup.append(Resources.optionOn, null);
		this.optionGroup.append(Resources.optionOff, null);
		this.optionGroup.setSelectedIndex(0, true);
		// The field is read-only when maskInput is false
		this.nameField = new TextField(Resources.nameLabel, "", 255, TextField.ANY | (this.maskInput ? 0 : TextField.UNEDITABLE));
		// Pre-fills the count from the stored setting, which OK writes back after parsing.
		this.countField.setString(String.valueOf(OptionsForm.compressionLevel));
		this.append(this.nameField);
		this.append(this.countField);
		this.append(this.optionGroup);
		this.nameField.setString(this.initialText);
		// The cancel command has type BACK, which commandAction treats as leaving without saving.
		this.addCommand(new Command(Resources.cancelLabel, Command.BACK, 1));
		this.addCommand(new Command(Resources.okLabel, Command.OK, 1));
	}

	public final void commandAction(Command aCommand, Displayable aDisplayable)
	{
		if (aCommand.getCommandType() == Command.BACK)
		{
			Display.getDisplay(MiniCommander.instance).setCurrent(this.controller);
		}
		else
		{
			if (aCommand.getCommandType() == Command.OK)
			{
				try
				{
					// The display returns to the controller before the count is parsed; on a parse
					// error the catch below shows an alert and passes this form as its last
					// argument.
					Display.getDisplay(MiniCommander.instance).setCurrent(this.controller);
					// An empty field throws NumberFormatException before any setting is stored,
					// leaving compressionLevel unchanged.
					this.count = Integer.parseInt(this.countField.getString());
					OptionsForm.compressionLevel = this.count;
					// Index 0 is the first item appended, so true means the "on" option is chosen.
					this.optionSelected = this.optionGroup.isSelected(0);
					this.initialText = this.nameField.getString();
					// The thread reads the fields copied just above, so applyEdit sees the values
					// from this OK press.
					new Thread()
					{
						public final void run()
						{
							try
							{
								controller.applyEdit(initialText, count, optionSelected, maskInput);
							}
							catch (Exception e)
							{
								AlertHelper.showAlert("Error", e.toString(), controller);
							}

						}
					}.start();
				}
				catch (Exception e)
				{
					AlertHelper.showAlert("Error", e.toString(), this);
				}

			}
		}
	}
}
