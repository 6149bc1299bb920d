import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;

/**
 * One of the two file lists: the drives when path is "", else "..", the folders and the files of
 * path, drawn into CommanderCanvas.screenBuffer in the OptionsForm colours.
 */
public final class Panel
{
	public CommanderCanvas commander;
	public String path = "";
	public int x, y, width, height;
	public int cursor = 0;
	// the first entry shown
	public int top = 0;
	public Vector entries = new Vector();

	public Panel(CommanderCanvas commander)
	{
		this.commander = commander;
	}

	// the drive of path: "/c/dir/" gives "/c/"
	public final String rootPath()
	{
		// The search starts at index 1 to pass the leading slash. The result keeps the drive's
		// trailing slash.
		return path.length() == 0 ? "" : path.substring(0, path.indexOf('/', 1) + 1);
	}

	public static boolean isUp(ImageEntry entry)
	{
		return entry.path.endsWith("/..");
	}

	public static boolean isFolder(ImageEntry entry)
	{
		// ".." counts as a folder although its path has no trailing slash.
		return entry.path.endsWith("/") || isUp(entry);
	}

	// the name shown for a path: "c" for a drive, "dir" for a folder, ".." for the way up
	public static String displayName(String entryPath)
	{
		if (entryPath.endsWith("/"))
		{
			// The name is what lies between the parent path and the final slash.
			return entryPath.substring(AlertHelper.parentPath(entryPath).length(), entryPath.length() - 1);
		}
		return AlertHelper.fileName(entryPath);
	}

	/**
	 * Lists path again, sorted by OptionsForm.sortMode; the cursor stays on the same path when it
	 * is still there. A folder that cannot be read lists only "..".
	 */
	public final void reload()
	{
		// Taken before entries is replaced, so the cursor can follow the same path.
		String selected = selectedPath();
		entries = new Vector();
		String[] list = new String[0];
		try
		{
			if (path.length() == 0)
			{
				list = ColorFile.listRoots();
			}
			else
			{
				// Added before the listing, so it stays even when the listing fails.
				entries.addElement(new ImageEntry(path + ".."));
				ColorFile folder = new ColorFile();
				folder.open(path, Connector.READ);
				list = folder.list(path, true);
				folder.close();
			}
		}
		catch (Exception e)
		{
		}
		// Sizes and dates are read only when shown or sorted on, since each read opens the file.
		boolean details = OptionsForm.showSizes || OptionsForm.sortMode == 2 || OptionsForm.sortMode == 3;
		for (int i = 0; i < list.length; i++)
		{
			ImageEntry entry = new ImageEntry(list[i]);
			if (details && !list[i].endsWith("/"))
			{
				ColorFile file = new ColorFile();
				try
				{
					file.open(list[i], Connector.READ);
					entry.size = file.fileSize();
					entry.modified = file.lastModified();
				}
				catch (Exception e)
				{
				}
				file.close();
			}
			insertSorted(entry);
		}
		// a path that is gone leaves the cursor at its place in the list
		cursor = Math.max(0, Math.min(cursor, entries.size() - 1));
		top = Math.min(top, cursor);
		select(selected);
	}

	// a stable insertion, so that equal entries keep the order of the listing
	private void insertSorted(ImageEntry entry)
	{
		int i = entries.size();
		// Never moves past "..", so it stays first. Only strictly greater entries are passed,
		// which keeps the sort stable.
		while (i > 0 && !isUp((ImageEntry) entries.elementAt(i - 1)) && compare((ImageEntry) entries.elementAt(i - 1), entry) > 0)
		{
			i--;
		}
		entries.insertElementAt(entry, i);
	}

	private static int compare(ImageEntry a, ImageEntry b)
	{
		boolean folderA = a.path.endsWith("/");
		boolean folderB = b.path.endsWith("/");
		// With showDirs, folders come before files in every sort mode.
		if (OptionsForm.showDirs && folderA != folderB)
		{
			return folderA ? -1 : 1;
		}
		String nameA = displayName(a.path).toLowerCase();
		String nameB = displayName(b.path).toLowerCase();
		switch (OptionsForm.sortMode)
		{
			case 0:
				return nameA.compareTo(nameB);
			case 1:
				int byExtension = extension(nameA).compareTo(extension(nameB));
				return byExtension != 0 ? byExtension : nameA.compareTo(nameB);
			case 2:
				return a.size != b.size ? (a.size < b.size ? -1 : 1) : nameA.compareTo(nameB);
			case 3:
				return a.modified != b.modified ? (a.modified < b.modified ? -1 : 1) : nameA.compareTo(nameB);
			case 4:
				// Mode 4 is the name order reversed.
				return nameB.compareTo(nameA);
			default:
				// An unknown mode keeps the listing order, since every pair compares equal.
				return 0;
		}
	}

	private static String extension(String name)
	{
		int dot = name.lastIndexOf('.');
		// A name without a dot has an empty extension and sorts before names with one.
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	// puts the cursor on the entry of that path, if there is one
	public final void select(String entryPath)
	{
		// There is no break, so if a path appears twice the last match wins.
		for (int i = 0; i < entries.size(); i++)
		{
			if (((ImageEntry) entries.elementAt(i)).path.equals(entryPath))
			{
				cursor = i;
			}
		}
		int rows = rowCount();
		if (cursor < top || cursor >= top + rows)
		{
			// A cursor out of view is brought back to about the middle of the rows.
			top = Math.max(0, cursor - rows / 2);
		}
	}

	public final String selectedPath()
	{
		// An empty list gives "" as the selected path.
		return cursor < entries.size() ? ((ImageEntry) entries.elementAt(cursor)).path : "";
	}

	// moves the cursor by delta; at the ends it wraps when listStyle is 1, else it stops
	public final void move(int delta)
	{
		int count = entries.size();
		if (count == 0)
		{
			return;
		}
		cursor += delta;
		if (cursor < 0)
		{
			cursor = OptionsForm.listStyle == 1 ? count - 1 : 0;
		}
		else if (cursor >= count)
		{
			cursor = OptionsForm.listStyle == 1 ? 0 : count - 1;
		}
		int rows = rowCount();
		if (cursor < top)
		{
			top = cursor;
		}
		else if (cursor >= top + rows)
		{
			top = cursor - rows + 1;
		}
	}

	public final int rowCount()
	{
		// At least one row, so a panel lower than a line still shows one entry.
		return Math.max(1, height / CommanderCanvas.font.height);
	}

	/**
	 * Draws the panel into the screen buffer: the path line, then a row for each entry shown.
	 */
	public final void redraw()
	{
		TextFont font = CommanderCanvas.font;
		Graphics g = CommanderCanvas.screenBuffer.getGraphics();
		boolean active = commander.panels[commander.activePanel] == this;
		// the frame holds the path line above the list
		int header = OptionsForm.showHeader != 0 ? font.height : 0;
		g.setColor(OptionsForm.colorShadow);
		// The frame starts one pixel above the header and ends one pixel below the list.
		g.fillRect(x, y - header - 1, width, height + header + 2);
		g.setColor(OptionsForm.colorBorder);
		g.drawRect(x, y - header - 1, width - 1, height + header + 1);
		if (header > 0)
		{
			g.setColor(OptionsForm.colorHeader);
			g.fillRect(x + 1, y - header, width - 2, header);
			font.drawText(g, font.fit(path.length() == 0 ? "/" : path, width - 4), x + 2, y - header, width - 4, active ? OptionsForm.colorHighlight : OptionsForm.colorTitle, null);
		}
		int rowY = y;
		int rows = rowCount();
		for (int i = top; i < entries.size() && i < top + rows; i++, rowY += font.height)
		{
			ImageEntry entry = (ImageEntry) entries.elementAt(i);
			int color = entry.marked ? OptionsForm.colorMark : isUp(entry) ? OptionsForm.colorText : isFolder(entry) ? OptionsForm.colorDir : OptionsForm.colorFile;
			if (active && i == cursor)
			{
				if (OptionsForm.cursorStyle != 0)
				{
					g.setColor(OptionsForm.colorCursor);
					g.fillRect(x + 1, rowY, width - 2, font.height);
					// On the filled cursor a marked entry takes the shadow colour, so it stands
					// out from the fill.
					color = entry.marked ? OptionsForm.colorShadow : OptionsForm.colorLink;
				}
				else
				{
					g.setColor(OptionsForm.colorSelection);
					g.drawRect(x + 1, rowY, width - 3, font.height - 1);
				}
			}
			int textX = x + 2;
			if (OptionsForm.iconStyle != 0)
			{
				g.drawImage(CommanderCanvas.fileIcons[CommanderCanvas.iconOf(entry)], textX, rowY + 1, Graphics.TOP | Graphics.LEFT);
				// The icon takes a column one text line wide.
				textX += font.height;
			}
			int right = x + width - 2;
			if (OptionsForm.showSizes && !isFolder(entry))
			{
				String size = AlertHelper.formatSize(entry.size, false);
				// The size is right-aligned. right moves left by its width plus a gap, and the
				// name is clipped to what remains.
				right -= font.stringWidth(size);
				font.drawText(g, size, right, rowY, 0, color, null);
				right -= 2;
			}
			font.drawText(g, isUp(entry) ? ".." : displayName(entry.path), textX, rowY, right - textX, color, null);
		}
	}
}
