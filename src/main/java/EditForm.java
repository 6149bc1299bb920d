import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class EditForm extends Form implements CommandListener
{
	public TextField nameField;
	public TextField countField;
	public ChoiceGroup optionGroup;
	public CommanderCanvas controller;
	public String initialText;
	public int count;
	public boolean optionSelected;
	public boolean maskInput;

	public EditForm(CommanderCanvas controller, String initialText, boolean maskInput)
	{
		super(Resources.editTitle);
		// Constraint 2 is NUMERIC and the maximum size is 1, so only one digit fits. The "9" is
		// replaced in buildForm.
		this.countField = new TextField(Resources.countLabel + " (0-9):", "9", 1, 2);
		// Type 1 is EXCLUSIVE, so exactly one option is selected.
		this.optionGroup = new ChoiceGroup(Resources.optionLabel, 1);
		this.controller = controller;
		this.initialText = initialText;
		this.maskInput = maskInput;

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
		// 131072 makes the field read-only when maskInput is false
		this.nameField = new TextField(Resources.nameLabel, "", 255, 0 | (this.maskInput ? 0 : 131072));
		this.countField.setString(String.valueOf(OptionsForm.compressionLevel));
		this.append(this.nameField);
		this.append(this.countField);
		this.append(this.optionGroup);
		this.nameField.setString(this.initialText);
		// The cancel command has type 2, which commandAction treats as leaving without saving.
		this.addCommand(new Command(Resources.cancelLabel, 2, 1));
		this.addCommand(new Command(Resources.okLabel, 4, 1));
	}

	public final void commandAction(Command aCommand, Displayable aDisplayable)
	{
		if (aCommand.getCommandType() == 2)
		{
			Display.getDisplay(MiniCommander.instance).setCurrent(this.controller);
		}
		else
		{
			if (aCommand.getCommandType() == 4)
			{
				try
				{
					// The display switches before parsing, so a parse error alert comes back over
					// this form.
					Display.getDisplay(MiniCommander.instance).setCurrent(this.controller);
					// An empty field throws NumberFormatException before any setting is stored,
					// leaving compressionLevel unchanged.
					this.count = Integer.parseInt(this.countField.getString());
					OptionsForm.compressionLevel = this.count;
					this.optionSelected = this.optionGroup.isSelected(0);
					this.initialText = this.nameField.getString();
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
