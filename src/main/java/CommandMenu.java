import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A framed list of numbered items drawn over a screen in the OptionsForm colours; an item with a
 * submenu shows an arrow and opens its submenu beside it. One submenu level is open at a time.
 */
public final class CommandMenu
{
	// space between the frame and the text
	private static final int MARGIN = 3;

	// the screen the menu is kept on
	private Image screen;
	private TextFont font;
	// the items of the top level, and the open submenu (null when none is open)
	private Vector items = new Vector();
	private Vector submenu = null;
	private int cursor = 0;
	private int subCursor = 0;
	// sizes of the top box and of the open submenu's box
	private int width, height, subWidth, subHeight;
	// the width of the item number column and of the arrow mark
	private int numberWidth, arrowWidth;

	public CommandMenu(BaseGameCanvas owner, Image screen, TextFont font)
	{
		this.screen = screen;
		this.font = font;
	}

	// adds an item to the top level; the caller may give it a submenu
	public final MenuItem addItem(int id, String label)
	{
		MenuItem item = new MenuItem(id, label);
		items.addElement(item);
		return item;
	}

	// measures the menu once its items are added
	public final void prepare()
	{
		// Only items 1..9 are numbered, so "9 " is the widest number column needed.
		numberWidth = font.stringWidth("9 ");
		// The arrow is a triangle arrowWidth wide and twice that high, so it scales with the font.
		arrowWidth = font.height / 3;
		width = boxWidth(items);
		height = items.size() * font.height + 2 * MARGIN;
	}

	// the width of a box: number, longest label, arrow mark; no wider than the screen
	private int boxWidth(Vector v)
	{
		int w = 0;
		for (int i = 0; i < v.size(); i++)
		{
			MenuItem item = (MenuItem) v.elementAt(i);
			w = Math.max(w, font.stringWidth(item.value)
			             + (item.submenu != null ? MARGIN + arrowWidth : 0));
		}
		// Capped at the screen width; a label that no longer fits is cut by drawText to the width
		// left for it.
		return Math.min(w + numberWidth + 2 * MARGIN, screen.getWidth());
	}

	/**
	 * Draws the menu with its top left corner at x, y (-1, -1 centres it), moved as far as needed
	 * to stay on the screen; an open submenu is drawn beside its item.
	 */
	public final void draw(Graphics g, int x, int y)
	{
		int sw = screen.getWidth();
		int sh = screen.getHeight();
		if (x == -1 && y == -1)
		{
			x = (sw - width) / 2;
			y = (sh - height) / 2;
		}
		// min comes before max, so a box taller than the screen keeps its top at 0.
		x = Math.max(0, Math.min(x, sw - width));
		y = Math.max(0, Math.min(y, sh - height));
		Vector sub = submenu;
		drawBox(g, items, cursor, x, y, width, height, sub == null);
		if (sub != null)
		{
			// on the right of the menu, or on its left when there is no room
			int sx = x + width - MARGIN;
			if (sx + subWidth > sw)
				sx = x - subWidth + MARGIN;
			sx = Math.max(0, Math.min(sx, sw - subWidth));
			// The submenu's top lines up with the row of its item, moved up if it would run off
			// the bottom.
			int sy = Math.max(0, Math.min(y + cursor * font.height, sh - subHeight));
			drawBox(g, sub, subCursor, sx, sy, subWidth, subHeight, true);
		}
	}

	// one framed box of items; the selected bar is dimmed when a submenu is open over it
	private void drawBox(Graphics g, Vector v, int selected, int x, int y, int w, int h, boolean active)
	{
		int fh = font.height;
		g.setColor(OptionsForm.colorShadow);
		g.fillRect(x, y, w, h);
		g.setColor(OptionsForm.colorBorder);
		g.drawRect(x, y, w - 1, h - 1);
		for (int i = 0; i < v.size(); i++)
		{
			MenuItem item = (MenuItem) v.elementAt(i);
			int ry = y + MARGIN + i * fh;
			int color = OptionsForm.colorText;
			if (i == selected)
			{
				g.setColor(active ? OptionsForm.colorSelection : OptionsForm.colorDim);
				g.fillRect(x + 1, ry, w - 2, fh);
				color = OptionsForm.colorAccent;
			}
			// digits 1..9 select the first nine items, so their numbers are shown
			if (i < 9)
				font.drawString(g, String.valueOf(i + 1), x + MARGIN, ry, 0, color);
			int textWidth = w - 2 * MARGIN - numberWidth
			                - (item.submenu != null ? MARGIN + arrowWidth : 0);
			font.drawText(g, item.value, x + MARGIN + numberWidth, ry, textWidth, color, null);
			if (item.submenu != null)
			{
				// a triangle pointing right marks an item with a submenu
				int ax = x + w - MARGIN - arrowWidth;
				g.setColor(color);
				// The arrow's point sits at mid-row: with fh 15 and arrowWidth 5 it spans rows
				// 2..12 of the line.
				g.fillTriangle(ax, ry + fh / 2 - arrowWidth, ax, ry + fh / 2 + arrowWidth,
				               ax + arrowWidth, ry + fh / 2);
			}
		}
	}

	// the items of the open level
	private Vector level()
	{
		return submenu != null ? submenu : items;
	}

	public final int getItemCount()
	{
		return level().size();
	}

	public final MenuItem getSelectedItem()
	{
		return (MenuItem) level().elementAt(submenu != null ? subCursor : cursor);
	}

	// moves the cursor of the open level by step, wrapping at the ends
	private void move(int step)
	{
		int n = level().size();
		// Adding n keeps the remainder from going negative: cursor 0 moved by -1 in 5 items gives
		// 4.
		if (submenu != null)
			subCursor = (subCursor + step + n) % n;
		else
			cursor = (cursor + step + n) % n;
	}

	public final void moveUp()
	{
		move(-1);
	}

	public final void moveDown()
	{
		move(1);
	}

	public final void moveLeft()
	{
		// Left and right step through the items as up and down do.
		move(-1);
	}

	public final void moveRight()
	{
		move(1);
	}

	/**
	 * Puts the cursor of the open level on item index: 1 when that item is to be run, 2 when it
	 * opened its submenu, 0 for an index outside the level (key 0 gives -1).
	 */
	public final int selectIndex(int index)
	{
		if (index < 0 || index >= level().size())
			return 0;
		if (submenu != null)
			subCursor = index;
		else
			cursor = index;
		if (getSelectedItem().submenu == null)
			return 1;
		openSubmenu(true);
		return 2;
	}

	// true opens the submenu of the top item at the cursor, false closes the open one
	public final void openSubmenu(boolean open)
	{
		// A submenu is always that of the top item at the cursor, so submenus never open inside
		// submenus.
		Vector v = ((MenuItem) items.elementAt(cursor)).submenu;
		if (open && v != null)
		{
			subCursor = 0;
			subWidth = boxWidth(v);
			subHeight = v.size() * font.height + 2 * MARGIN;
			submenu = v;
		}
		else
			submenu = null;
	}

	// closes the open submenu and gives the index of its item, -1 when none was open
	public final int closeSubmenu()
	{
		if (submenu == null)
			return -1;
		submenu = null;
		// The top cursor still points at the item whose submenu was open.
		return cursor;
	}

	// back to the first item with no submenu open
	public final void reset()
	{
		submenu = null;
		cursor = 0;
		subCursor = 0;
	}
}
