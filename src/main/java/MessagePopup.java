import javax.microedition.lcdui.Graphics;

/**
 * A framed box of up to three lines, drawn at once in the middle of the Graphics it was made
 * for, with the icon of CommanderCanvas.fileIcons given by number before the title.
 */
public final class MessagePopup
{
	private Graphics graphics;
	private TextFont font;
	// the width of the text inside the frame
	public int width;

	public MessagePopup(Graphics g, TextFont font)
	{
		this.graphics = g;
		this.font = font;
		// Seven eighths of the clip, less a 4-pixel margin on each side. A 240-pixel clip gives
		// 210 - 8 = 202.
		width = g.getClipWidth() * 7 / 8 - 8;
	}

	public final void show(String title, String text, String keys, int icon)
	{
		String[] lines = {title, text, keys};
		int count = 3;
		// Trailing empty lines are dropped, but the title always stays. An empty keys line gives a
		// two-line box.
		while (count > 1 && lines[count - 1].length() == 0)
		{
			count--;
		}
		int boxWidth = width + 8;
		int boxHeight = count * font.height + 8;
		int x = graphics.getClipX() + (graphics.getClipWidth() - boxWidth) / 2;
		int y = graphics.getClipY() + (graphics.getClipHeight() - boxHeight) / 2;
		graphics.setColor(OptionsForm.colorShadow);
		graphics.fillRect(x, y, boxWidth, boxHeight);
		graphics.setColor(OptionsForm.colorBorder);
		graphics.drawRect(x, y, boxWidth - 1, boxHeight - 1);
		int textX = x + 4;
		// An icon number out of range, such as -1, draws no icon.
		if (icon >= 0 && icon < CommanderCanvas.fileIcons.length)
		{
			graphics.drawImage(CommanderCanvas.fileIcons[icon], textX, y + 4, Graphics.TOP | Graphics.LEFT);
			textX += CommanderCanvas.fileIcons[icon].getWidth() + 2;
		}
		// The title's width shrinks by the icon, so it ends at the same right edge as the other
		// lines.
		font.drawHighlighted(graphics, title, textX, y + 4, x + 4 + width - textX, OptionsForm.colorStatus, null);
		for (int i = 1; i < count; i++)
		{
			font.drawText(graphics, lines[i], x + 4, y + 4 + i * font.height, width, OptionsForm.colorText, null);
		}
	}

	public final void showMessage(String text1, String text2, int icon)
	{
		show(text1, text2, "", icon);
	}
}
