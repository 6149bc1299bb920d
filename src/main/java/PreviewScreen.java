import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * The menu of the text viewer and editor, centred over its screen: save, save as, save in an
 * encoding (when editable), view the file in an encoding, close.
 */
public final class PreviewScreen extends BaseGameCanvas
{
	public EditorCanvas editor;
	public boolean editable;

	/**
	 * Shows itself at once; a failure while building the menu is only printed, so the constructor
	 * never throws.
	 */
	public PreviewScreen(EditorCanvas editor, Image img, boolean editable)
	{
		this.editor = editor;
		this.editable = editable;
		previous = editor;
		background = img;
		try
		{
			startMenu();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void init()
	{
		controller = new CommandMenu(this, background, CommanderCanvas.font);
		layoutMode = 2;
		if (editable)
		{
			controller.addItem(1, Resources.saveItem);
			controller.addItem(2, Resources.saveAs);
			// ids 11..13 save in encoding 1..3
			controller.addItem(3, Resources.saveInItem).submenu = encodings(10);
		}
		// ids 21..23 view in encoding 1..3
		controller.addItem(4, Resources.viewInItem).submenu = encodings(20);
		controller.addItem(5, Resources.closeItem);
	}

	// the three encodings as submenu items with ids base + 1..3
	private static Vector encodings(int base)
	{
		Vector v = new Vector();
		v.addElement(new MenuItem(base + 1, Resources.encodingUtf8));
		v.addElement(new MenuItem(base + 2, Resources.encodingUtf16Be));
		v.addElement(new MenuItem(base + 3, Resources.encodingUtf16Le));
		return v;
	}

	/**
	 * Acts on a chosen id. The checks run from the highest range down, so 21..23 never reach the
	 * save branch. Ids 3 and 4 and unknown ids only bring the editor back.
	 */
	public final void openEntry(int command, String value)
	{
		if (command > 20)
		{
			// a read-only viewer of the same file; leaving it returns to the editor
			EditorCanvas viewer = new EditorCanvas(editor);
			viewer.fileName = editor.fileName;
			viewer.encoding = command - 20;
			viewer.editable = false;
			viewer.open();
			return;
		}
		// the editor is shown again before it acts
		Display.getDisplay(MiniCommander.instance).setCurrent(editor);
		if (command > 10)
			editor.save(command - 10, false);
		else if (command == 1)
			editor.save(editor.encoding, false);
		else if (command == 2)
			editor.showSaveAs();
		else if (command == 5)
			editor.goBack();
	}
}
