/*
 * Lets the user pick one of three text encodings from a command menu drawn over the given
 * background image. init fills the menu with items 1 to 3. openEntry switches back to the
 * commander screen, then opens text in the chosen encoding for viewing or for editing.
 */
import javax.microedition.lcdui.Image;

public final class ImageMenu extends BaseGameCanvas {
  public boolean readOnly = false;

  public ImageMenu(CommanderCanvas commander, Image img, boolean readOnly) {
    session = commander;
    background = img;
    this.readOnly = readOnly;
    try {
      startMenu();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void init() {
    controller = new CommandMenu(this, CommanderCanvas.screenBuffer, CommanderCanvas.font);
    layoutMode = 1;
    controller.addItem(1, Resources.encodingUtf8);
    controller.addItem(2, Resources.encodingUtf16Be);
    controller.addItem(3, Resources.encodingUtf16Le);
    this.repaint();
  }

  public final void openEntry(int encoding, String label) {
    showScreen(session);
    // When readOnly is true the entry goes to viewText, otherwise to editText.
    if (readOnly) {
      session.viewText(encoding);
    } else {
      session.editText(encoding);
    }
  }
}
