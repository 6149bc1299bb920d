/*
 * Stand-in for MicroEmulator 2.0.4's Sprite, whose setTransform puts a turned image off the
 * screen, so that the screens turned by the screen-turn setting show in the emulator. Just what
 * the program calls: a sprite of one whole image, turned so that its reference pixel (its top
 * left corner) keeps its place, as MIDP 2.0 defines it.
 */
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Layer
{
	public static final int TRANS_NONE = 0;
	public static final int TRANS_ROT180 = 3;
	public static final int TRANS_ROT90 = 5;
	public static final int TRANS_ROT270 = 6;

	private final Image image;
	private int transform = TRANS_NONE;

	public Sprite(Image image)
	{
		super(0, 0, image.getWidth(), image.getHeight(), true);
		this.image = image;
	}

	// where the reference pixel is in the turned image: x, or y when y is set
	private int corner(int transform, boolean y)
	{
		int w = image.getWidth() - 1;
		int h = image.getHeight() - 1;
		switch (transform)
		{
			case TRANS_ROT90:
				return y ? 0 : h;
			case TRANS_ROT180:
				return y ? h : w;
			case TRANS_ROT270:
				return y ? w : 0;
			// Mirrored transforms land here too, so they leave the sprite in place, whereas MIDP
			// keeps the reference pixel still.
			default:
				return 0;
		}
	}

	public void setTransform(int transform)
	{
		int refX = getX() + corner(this.transform, false);
		int refY = getY() + corner(this.transform, true);
		this.transform = transform;
		boolean turned = transform == TRANS_ROT90 || transform == TRANS_ROT270;
		setSize(turned ? image.getHeight() : image.getWidth(), turned ? image.getWidth() : image.getHeight());
		setPosition(refX - corner(transform, false), refY - corner(transform, true));
	}

	public final void paint(Graphics g)
	{
		if (isVisible())
		{
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, getX(), getY(), Graphics.TOP | Graphics.LEFT);
		}
	}
}
