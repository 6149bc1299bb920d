/*
 * Form that asks for a name to create in the active panel's directory. Back returns to the
 * commander screen. OK trims the entered name, rejects an empty one with an alert, and otherwise
 * opens a FileSaveScreen for the panel path joined with the name, in mode 1.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NameInputForm extends Form implements CommandListener {
  public CommanderCanvas commander = null;
  public TextField nameField = null;

  public NameInputForm(CommanderCanvas commander) {
    super(Resources.nameFormTitle);
    this.commander = commander;
    try {
      buildForm();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void buildForm() throws Exception {
    setCommandListener(this);
    // An empty panel path only raises an alert over the commander screen; the form is still built.
    if (commander.panels[commander.activePanel].path.length() == 0) {
      AlertHelper.showAlert(Resources.alertTitle, Resources.noPathMessage, 
      commander);
    }
    nameField = new TextField(Resources.nameLabel, "", 255, 
    TextField.ANY);
    append(nameField);
    addCommand(new Command(Resources.backLabel, 
    Command.BACK, 1));
    addCommand(new Command(Resources.okLabel, 
    Command.OK, 
    1));
    setCommandListener(this);
  }

  public final void commandAction(Command c, Displayable a) {
    // the back command returns to the commander screen
    boolean canceled = c.getCommandType() == Command.BACK;
    if (canceled) {
      Display.getDisplay(MiniCommander.instance).setCurrent(commander);
    } else {
      String entered = null;
      // Only the command labelled OK goes on; other commands that are not Back do nothing.
      if (c.getLabel().equals(Resources.okLabel)) {
        entered = nameField.getString().trim();
        try {
          // An empty name is thrown to the outer catch, which shows its message over the current
          // screen.
          if (entered.length() == 0) {
            throw new Exception(Resources.emptyNameMessage);
          }
          try {
            // The name is appended to the panel path with no separator added.
            String fullName = commander.panels[commander.activePanel].path + entered;
            FileSaveScreen dlg = new FileSaveScreen(commander, fullName, 1);
            Display.getDisplay(MiniCommander.instance).setCurrent(dlg);
            return;
          } catch (Exception e) {
            // A failure to build the save screen shows an alert that returns to this form.
            AlertHelper.showAlert(Resources.alertTitle, e.getMessage(), this);
          }
        } catch (Exception e) {
          AlertHelper.showAlert(Resources.alertTitle, e.getMessage(), Display.getDisplay(MiniCommander.instance).getCurrent());
        }
      }
    }
  }
}
