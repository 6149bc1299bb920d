import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The two file panels, the screen that every other screen returns to.
 */
public final class CommanderCanvas extends Canvas
{
	public static TextFont font;
	// screen-sized, shared by every screen that draws off-screen
	public static Image screenBuffer = null;
	public static MessagePopup statusPanel = null;
	// 0 folder, 1 "..", 2 picture, 3 sound, 4 other file, 5 archive, 6 drive
	public static Image[] fileIcons;
	public static boolean gifViewerSupported = false;
	private static final int[] ICON_COLORS = {0xffd040, 0xffffff, 0x40c040, 0xff8040, 0xe0e0e0, 0xc08040, 0xa0a0a0, 0xffff00, 0xff0000};
	// drawn by ImageViewer over a marked picture, and over one that could not be scaled
	public Image markIcon;
	public Image overlayIcon;

	public Panel[] panels = new Panel[2];
	public int activePanel = 0;
	public int otherPanel = 1;
	// while busy, a key only asks the running job to stop through cancelFlag
	public boolean busy = false;
	public int mode = 0;
	public boolean[] cancelFlag = new boolean[1];
	// -1 when no status popup is open over the panels
	private int popup = -1;
	public OptionsForm options;
	// FIRE acts on its release, and only when it was pressed here: the screen it opens must not
	// get the release, nor this one the release of a key pressed on another screen
	private boolean firePressed = false;

	public CommanderCanvas()
	{
		// Full-screen mode is set before resetView measures the canvas.
		setFullScreenMode(true);
		font = new TextFont();
		// The options are loaded before resetView, which reads screenTurn, viewMode and
		// showHeader.
		options = new OptionsForm(this);
		options.load();
		// Icons are two pixels smaller than a line of text.
		int size = font.height - 2;
		fileIcons = new Image[7];
		for (int i = 0; i < fileIcons.length; i++)
		{
			fileIcons[i] = makeIcon(i, size);
		}
		markIcon = makeIcon(7, size);
		overlayIcon = makeIcon(8, size);
		// With null, every content type of every protocol is listed.
		String[] types = Manager.getSupportedContentTypes(null);
		for (int i = 0; i < types.length; i++)
		{
			gifViewerSupported |= types[i].equals("image/gif");
		}
		panels[0] = new Panel(this);
		panels[1] = new Panel(this);
		// The panels get their sizes before they are first listed.
		resetView();
		panels[0].reload();
		panels[1].reload();
	}

	// a square of the kind's colour, with a tab for folders and drives
	private static Image makeIcon(int kind, int size)
	{
		int[] rgb = new int[size * size];
		for (int i = 0; i < rgb.length; i++)
		{
			int px = i % size;
			int py = i / size;
			boolean folder = kind == 0 || kind == 6;
			// A folder or drive drops the right half of its top two rows to leave a tab. Other
			// files lose two columns on each side.
			boolean on = folder ? (py >= 2 || px < size / 2) : (px >= 2 && px < size - 2);
			// Pixels that are off are fully transparent.
			rgb[i] = on ? 0xff000000 | ICON_COLORS[kind] : 0;
		}
		return Image.createRGBImage(rgb, size, size, true);
	}

	public static int iconOf(ImageEntry entry)
	{
		if (Panel.isUp(entry))
		{
			return 1;
		}
		if (entry.path.endsWith("/"))
		{
			// A drive has no '/' between the first and the last char: "/c/" gives 6, "/c/dir/"
			// gives 0.
			return entry.path.indexOf('/', 1) == entry.path.length() - 1 ? 6 : 0;
		}
		// The kinds are tried in this order; a file of none of them is 4.
		return isPicture(entry.path) ? 2 : isSound(entry.path) ? 3 : isArchive(entry.path) ? 5 : 4;
	}

	private static boolean hasExtension(String path, String[] extensions)
	{
		// Extensions match in any case: "A.JPG" is a picture.
		String lower = path.toLowerCase();
		for (int i = 0; i < extensions.length; i++)
		{
			if (lower.endsWith(extensions[i]))
			{
				return true;
			}
		}
		return false;
	}

	public static boolean isPicture(String path)
	{
		return hasExtension(path, new String[] {".png", ".jpg", ".jpeg", ".gif", ".bmp", ".wbmp"});
	}

	public static boolean isSound(String path)
	{
		return hasExtension(path, new String[] {".wav", ".mid", ".midi", ".mp3", ".au"});
	}

	public static boolean isArchive(String path)
	{
		return hasExtension(path, new String[] {".zip", ".jar"});
	}

	// any value but -1 keeps what was drawn over the panels; -1 closes it and redraws the panels
	public final void setPopup(int value)
	{
		popup = value;
		if (value == -1)
		{
			repaint();
		}
	}

	// a new sort order starts both lists at the top
	public final void resetSort()
	{
		for (int i = 0; i < 2; i++)
		{
			panels[i].cursor = 0;
			panels[i].top = 0;
		}
	}

	/**
	 * Sizes the screen buffer and the panels for the screen turn and OptionsForm.viewMode: 0 side
	 * by side, 1 the active panel on the whole screen, 2 one above the other.
	 */
	public final void resetView()
	{
		int w = AlertHelper.screenWidth(this);
		int h = AlertHelper.screenHeight(this);
		// The buffer is rebuilt only when the turned size changes. The status panel is rebuilt
		// with it because it draws through the buffer's Graphics.
		if (screenBuffer == null || screenBuffer.getWidth() != w || screenBuffer.getHeight() != h)
		{
			screenBuffer = Image.createImage(w, h);
			statusPanel = new MessagePopup(screenBuffer.getGraphics(), font);
		}
		// y and height are those of the list, inside the frame and below the path line
		int header = 1 + (OptionsForm.showHeader != 0 ? font.height : 0);
		for (int i = 0; i < 2; i++)
		{
			Panel p = panels[i];
			// Side by side, an odd width gives the extra column to the right panel: 241 splits as
			// 120 and 121.
			p.x = OptionsForm.viewMode == 0 ? i * (w / 2) : 0;
			p.y = (OptionsForm.viewMode == 2 ? i * (h / 2) : 0) + header;
			p.width = OptionsForm.viewMode == 0 ? (i == 0 ? w / 2 : w - w / 2) : w;
			// The extra 1 leaves room for the frame's bottom line.
			p.height = (OptionsForm.viewMode == 2 ? (i == 0 ? h / 2 : h - h / 2) : h) - header - 1;
		}
	}

	protected void sizeChanged(int w, int h)
	{
		resetView();
	}

	// marks only the entry at index of the active panel; -1 clears all its marks
	public final void setActiveSelection(int index)
	{
		Vector entries = panels[activePanel].entries;
		for (int i = 0; i < entries.size(); i++)
		{
			((ImageEntry) entries.elementAt(i)).marked = i == index;
		}
	}

	public final void returnToList(String path)
	{
		panels[activePanel].select(path);
	}

	// the cursor file in the text viewer, read-only; id is the encoding
	public final void viewText(int id)
	{
		openEditor(id, false);
	}

	// the same, editable
	public final void editText(int id)
	{
		openEditor(id, true);
	}

	private void openEditor(int encoding, boolean editable)
	{
		AlertHelper.setBusy(true);
		EditorCanvas editor = new EditorCanvas(this, null);
		editor.fileName = panels[activePanel].selectedPath();
		editor.encoding = encoding;
		editor.editable = editable;
		editor.open();
	}

	/**
	 * Packs the marked entries of the active panel, or its cursor entry, with all that folders
	 * hold, into the archive name in the panel's folder; entries are added to an archive that
	 * exists, replacing those of the same name when replace is set.
	 */
	public final void applyEdit(String name, int level, boolean replace, boolean mask)
	{
		Panel panel = panels[activePanel];
		String archive = panel.path + name;
		Vector paths = new Vector();
		for (int i = 0; i < panel.entries.size(); i++)
		{
			ImageEntry entry = (ImageEntry) panel.entries.elementAt(i);
			if (entry.marked)
			{
				collectFiles(entry.path, paths);
			}
		}
		// With nothing marked the cursor entry is packed, unless it is "..".
		if (paths.size() == 0 && !Panel.isUp((ImageEntry) panel.entries.elementAt(panel.cursor)))
		{
			collectFiles(panel.selectedPath(), paths);
		}
		busy = true;
		cancelFlag[0] = false;
		AlertHelper.show(Resources.packingLabel, name, "", 4);
		ZipArchive zip = new ZipArchive();
		// 2 means the archive is already there, so it is opened and added to. 65535 stands for any
		// failure, and the number is shown in the alert.
		int result = zip.createArchive(archive);
		if (result == 2)
		{
			result = zip.openArchive(archive) ? 0 : 65535;
		}
		if (result == 0)
		{
			result = zip.openTempOutput();
		}
		if (result == 0)
		{
			result = zip.addFiles(new byte[4096], new byte[4096], new byte[12], paths, panel.path, "", this, level, replace);
		}
		if (result == 0)
		{
			result = zip.rewriteEntries(this);
		}
		if (result == 0)
		{
			result = zip.writeCentralDirectory(this);
		}
		zip.reset();
		// the temp file takes the place of the archive
		ColorFile file = new ColorFile();
		try
		{
			if (result == 0)
			{
				// Only after every step succeeded is the old archive deleted and the temp file
				// renamed to its bare name in the same folder.
				file.open(archive);
				file.delete();
				file.close();
				file.open(ZipArchive.getTempName(archive));
				file.rename(name);
			}
		}
		catch (Exception e)
		{
			// If the delete worked but the rename fails, the entries remain only in the temp file.
			result = 65535;
		}
		file.close();
		// The panels are listed again before the alert, so it returns to the new listing.
		endJob(archive);
		if (result != 0)
		{
			AlertHelper.showAlert(Resources.errorTitle, Resources.packError + result, this);
		}
	}

	// a file, or all files in a folder and below
	private static void collectFiles(String path, Vector paths)
	{
		if (!path.endsWith("/"))
		{
			paths.addElement(path);
			return;
		}
		try
		{
			ColorFile folder = new ColorFile();
			folder.open(path, Connector.READ);
			// A folder that cannot be read adds nothing; the exception is dropped.
			String[] list = folder.list(path, true);
			folder.close();
			for (int i = 0; i < list.length; i++)
			{
				collectFiles(list[i], paths);
			}
		}
		catch (Exception e)
		{
		}
	}

	// ends a job of the status popup: panels listed again, the cursor on path
	private void endJob(String path)
	{
		busy = false;
		panels[0].reload();
		panels[1].reload();
		panels[activePanel].select(path);
		setPopup(-1);
	}

	/**
	 * Lists the entries of an archive with their sizes and times, and its comment.
	 */
	private void listArchive(String path)
	{
		ZipArchive zip = new ZipArchive();
		if (!zip.openArchive(path))
		{
			AlertHelper.showAlert(Resources.errorTitle, Resources.archiveError, this);
			return;
		}
		StringBuffer text = new StringBuffer();
		Calendar calendar = Calendar.getInstance();
		for (int i = 0; i < zip.getEntryCount(); i++)
		{
			calendar.setTime(new Date(zip.getEntryTime(i)));
			// Calendar months are 0-based, hence the + 1.
			text.append(zip.getEntryName(i)).append(' ').append(AlertHelper.formatSize(zip.getEntrySize(i), true)).append(' ')
				.append(calendar.get(Calendar.YEAR)).append('-').append(twoDigits(calendar.get(Calendar.MONTH) + 1)).append('-')
				.append(twoDigits(calendar.get(Calendar.DAY_OF_MONTH))).append(' ').append(twoDigits(calendar.get(Calendar.HOUR_OF_DAY)))
				.append(':').append(twoDigits(calendar.get(Calendar.MINUTE))).append(':').append(twoDigits(calendar.get(Calendar.SECOND))).append('\n');
		}
		if (zip.comment != null)
		{
			text.append(TextFont.toText(zip.comment));
		}
		zip.reset();
		AlertHelper.showAlert(AlertHelper.fileName(path), text.toString(), this);
	}

	private static String twoDigits(int value)
	{
		return value < 10 ? "0" + value : String.valueOf(value);
	}

	/**
	 * Writes every entry of the archive into the other panel's folder, making its sub-folders.
	 */
	private void extractArchive(String path)
	{
		String target = panels[otherPanel].path;
		// An empty path is the drive list, which has no folder to write into.
		if (target.length() == 0)
		{
			AlertHelper.showAlert(Resources.errorTitle, Resources.noPathMessage, this);
			return;
		}
		busy = true;
		cancelFlag[0] = false;
		ZipArchive zip = new ZipArchive();
		String error = zip.openArchive(path) ? null : Resources.archiveError;
		byte[] buffer = new byte[4096];
		// Stops at the first error, or when a key sets cancelFlag.
		for (int i = 0; error == null && i < zip.getEntryCount() && !cancelFlag[0]; i++)
		{
			String name = zip.getEntryName(i);
			AlertHelper.show(Resources.unpackingLabel, font.fit(name, statusPanel.width), "", 4);
			ColorFile file = new ColorFile();
			DataOutputStream output = null;
			try
			{
				// Each folder part of the name is made in turn: "a/b/c.txt" makes "a/" and then
				// "a/b/". slash > 0 passes over a leading '/'.
				for (int slash = name.indexOf('/'); slash > 0; slash = name.indexOf('/', slash + 1))
				{
					file.open(target + name.substring(0, slash + 1));
					if (!file.exists())
					{
						file.mkdir();
					}
					file.close();
				}
				file.open(target + name);
				// An existing file is deleted, then the connection is reopened before create.
				if (file.exists())
				{
					file.delete();
					file.close();
					file.open(target + name);
				}
				file.create();
				output = file.openDataOutputStream();
				int remaining = zip.getEntrySize(i);
				if (!zip.openEntry(i))
				{
					throw new Exception(Resources.archiveError);
				}
				while (remaining > 0 && !cancelFlag[0])
				{
					// The entry size sets how much is read; a read giving nothing before that is
					// an error.
					int count = zip.readEntry(buffer, 0, Math.min(remaining, buffer.length));
					if (count <= 0)
					{
						throw new Exception(Resources.archiveError);
					}
					output.write(buffer, 0, count);
					remaining -= count;
				}
				zip.closeEntryStream();
			}
			catch (Exception e)
			{
				error = name + ": " + e.getMessage();
			}
			try
			{
				// The output is closed even after an error, and a failure while closing is
				// dropped.
				if (output != null)
				{
					output.close();
				}
			}
			catch (Exception e)
			{
			}
			file.close();
		}
		zip.reset();
		endJob(path);
		if (error != null)
		{
			AlertHelper.showAlert(Resources.errorTitle, error, this);
		}
	}

	// runs a job of the status popup in its own thread, so that keys can cancel it
	private void startJob(final String path)
	{
		new Thread()
		{
			public void run()
			{
				extractArchive(path);
			}
		}.start();
	}

	// the entries of the active panel that are of a kind, and the place of the cursor among them
	private Vector entriesLike(boolean pictures, int[] position)
	{
		Panel panel = panels[activePanel];
		Vector found = new Vector();
		for (int i = 0; i < panel.entries.size(); i++)
		{
			ImageEntry entry = (ImageEntry) panel.entries.elementAt(i);
			if (pictures ? isPicture(entry.path) : isSound(entry.path))
			{
				if (i == panel.cursor)
				{
					// If the cursor is not on such an entry, position stays 0.
					position[0] = found.size();
				}
				found.addElement(entry);
			}
		}
		return found;
	}

	// FIRE: into a folder or up, else the file opens by its kind
	private void openEntry()
	{
		Panel panel = panels[activePanel];
		if (panel.entries.size() == 0)
		{
			return;
		}
		ImageEntry entry = (ImageEntry) panel.entries.elementAt(panel.cursor);
		Display display = Display.getDisplay(MiniCommander.instance);
		int[] position = new int[1];
		if (Panel.isUp(entry))
		{
			String from = panel.path;
			// Up from a drive root leads to the drive list (""). The cursor then goes back onto
			// the folder just left.
			panel.path = from.equals(panel.rootPath()) ? "" : AlertHelper.parentPath(from);
			panel.reload();
			panel.select(from);
		}
		else if (entry.path.endsWith("/"))
		{
			panel.path = entry.path;
			panel.cursor = 0;
			panel.top = 0;
			panel.reload();
		}
		else if (isPicture(entry.path))
		{
			Vector pictures = entriesLike(true, position);
			display.setCurrent(new ImageViewer(this, pictures, position[0]));
		}
		else if (isSound(entry.path))
		{
			Vector sounds = entriesLike(false, position);
			display.setCurrent(new PlayerScreen(this, sounds, position[0]));
		}
		else if (isArchive(entry.path))
		{
			if (OptionsForm.unzipOnOpen)
			{
				startJob(entry.path);
			}
			else
			{
				listArchive(entry.path);
			}
		}
		else
		{
			display.setCurrent(new ImageMenu(this, screenBuffer, true));
		}
	}

	protected void keyPressed(int keyCode)
	{
		if (busy)
		{
			cancelFlag[0] = true;
			return;
		}
		if (popup != -1)
		{
			setPopup(-1);
			return;
		}
		Panel panel = panels[activePanel];
		Display display = Display.getDisplay(MiniCommander.instance);
		// Digits 2 4 6 8 are turned with the screen: with screenTurn 1, key 2 acts as key 4. The
		// key's name is still read from the code as pressed.
		int key = AlertHelper.mapKeyCode(keyCode);
		String name = AlertHelper.normalizeKeyName(AlertHelper.keyName(this, keyCode));
		switch (key)
		{
			case KEY_NUM0:
				if (panel.entries.size() > 0 && !Panel.isUp((ImageEntry) panel.entries.elementAt(panel.cursor)))
				{
					ImageEntry entry = (ImageEntry) panel.entries.elementAt(panel.cursor);
					entry.marked = !entry.marked;
				}
				// Key 0 toggles the mark and moves down; ".." is never marked.
				panel.move(1);
				break;
			case KEY_NUM1:
				AlertHelper.showAlert(Resources.help, Resources.commanderHelp, this);
				break;
			case KEY_NUM2:
				// on the drive list the form only gives its alert, which returns here
				NameInputForm form = new NameInputForm(this);
				if (panel.path.length() > 0)
				{
					display.setCurrent(form);
				}
				break;
			case KEY_NUM3:
				display.setCurrent(new SettingsForm(this));
				break;
			case KEY_NUM4:
				if (panel.selectedPath().length() > 0 && !Panel.isFolder((ImageEntry) panel.entries.elementAt(panel.cursor)))
				{
					display.setCurrent(new ImageMenu(this, screenBuffer, false));
				}
				break;
			case KEY_NUM5:
				openEditForm(panel);
				break;
			case KEY_NUM6:
				options.buildForm();
				display.setCurrent(options);
				break;
			case KEY_NUM7:
				OptionsForm.exportColors(this);
				panel.reload();
				break;
			case KEY_NUM8:
				if (panel.path.length() == 0)
				{
					AlertHelper.showAlert(Resources.alertTitle, Resources.noPathMessage, this);
				}
				else if (!Panel.isUp((ImageEntry) panel.entries.elementAt(panel.cursor)))
				{
					display.setCurrent(new FileSaveScreen(this, panel.selectedPath(), 0));
				}
				break;
			case KEY_NUM9:
				OptionsForm.importColors(this);
				break;
			default:
				if (name.equals("SOFT1"))
				{
					MiniCommander.instance.notifyDestroyed();
					return;
				}
				// The game action is read from the code as pressed, then turned.
				int action = AlertHelper.mapGameAction(getGameAction(keyCode));
				if (action == UP || action == DOWN)
				{
					panel.move(action == UP ? -1 : 1);
				}
				else if (action == LEFT || action == RIGHT)
				{
					otherPanel = activePanel;
					activePanel = 1 - activePanel;
				}
				// Any other key in this branch clears it, so a release opens only when FIRE was
				// the last such press.
				firePressed = action == FIRE;
		}
		repaint();
	}

	protected void keyReleased(int keyCode)
	{
		if (firePressed && !busy)
		{
			firePressed = false;
			openEntry();
			repaint();
		}
	}

	/**
	 * The pack form: named after the cursor entry, or fixed to the cursor archive when entries are
	 * marked, so that they are added to it.
	 */
	private void openEditForm(Panel panel)
	{
		if (panel.path.length() == 0)
		{
			AlertHelper.showAlert(Resources.alertTitle, Resources.noPathMessage, this);
			return;
		}
		String cursorPath = panel.selectedPath();
		boolean marked = false;
		for (int i = 0; i < panel.entries.size(); i++)
		{
			marked |= ((ImageEntry) panel.entries.elementAt(i)).marked;
		}
		String name = Panel.displayName(cursorPath);
		// With marks and the cursor on an archive, the form keeps the archive's name fixed;
		// otherwise it offers the cursor name with ".zip" added.
		boolean addToArchive = marked && isArchive(cursorPath);
		Display.getDisplay(MiniCommander.instance).setCurrent(new EditForm(this, addToArchive ? name : name + ".zip", !addToArchive));
	}

	/**
	 * Draws the panels into the screen buffer, unless a status popup is open over them, and copies
	 * the buffer to the screen turned by OptionsForm.screenTurn.
	 */
	protected void paint(Graphics g)
	{
		if (popup == -1)
		{
			// resetView on each paint picks up changes to the view mode, the header or the screen
			// turn.
			resetView();
			Graphics buffer = screenBuffer.getGraphics();
			buffer.setColor(OptionsForm.colorBackground);
			buffer.fillRect(0, 0, screenBuffer.getWidth(), screenBuffer.getHeight());
			for (int i = 0; i < 2; i++)
			{
				// In view mode 1 only the active panel is drawn.
				if (OptionsForm.viewMode != 1 || i == activePanel)
				{
					panels[i].redraw();
				}
			}
		}
		AlertHelper.drawTurned(g, screenBuffer, this);
	}
}
