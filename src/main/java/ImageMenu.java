import javax.microedition.lcdui.Image;

/**
 * Three-item menu drawn over img. The chosen entry goes back to the commander.
 */
public final class ImageMenu extends BaseGameCanvas {
  public boolean useAltHandler = false;

  public ImageMenu(CommanderCanvas commander, Image img, boolean altHandler) {
    session = commander;
    background = img;
    useAltHandler = altHandler;
    try {
      start2();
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

  public final void openEntry(int idx, String label) {
    showScreen(session);
    // When useAltHandler is true the entry goes to onImageMenu, otherwise to onImageMenuAlt.
    if (useAltHandler) {
      session.onImageMenu(idx);
    } else {
      session.onImageMenuAlt(idx);
    }
  }
}
