/*
 * Opens the file read-only and gives its stream to an MMAPI player whose video control draws
 * straight onto this canvas. prepare must run before the canvas is shown; false means nothing
 * could play. paint only clears the screen, and close releases the player.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Plays an animated GIF with the phone's own "image/gif" player, where it has one. A key goes
 * back to the picture viewer.
 */
public final class GifViewer extends Canvas
{
	public CommanderCanvas commander;
	public ImageViewer viewer;
	public String path;
	/**
	 * Null until prepare builds it and again after close, so close may run more than once.
	 */
	public Player player = null;

	public GifViewer(CommanderCanvas commander, ImageViewer viewer, String path)
	{
		this.commander = commander;
		this.viewer = viewer;
		this.path = path;
		setFullScreenMode(true);
	}

	/**
	 * True once the animation plays on this canvas.
	 */
	public final boolean prepare()
	{
		ColorFile file = new ColorFile();
		try
		{
			file.open(path, Connector.READ);
			InputStream input = file.openInputStream();
			player = Manager.createPlayer(input, "image/gif");
			player.realize();
			VideoControl video = (VideoControl) player.getControl("VideoControl");
			video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
			video.setVisible(true);
			player.start();
			return true;
		}
		catch (Exception e)
		{
			// Only a failed start releases the player and the connection; after a success the
			// connection stays open while the player reads its stream.
			close();
			file.close();
			return false;
		}
	}

	private void close()
	{
		if (player != null)
		{
			player.close();
		}
		player = null;
	}

	protected void paint(Graphics g)
	{
		// The frames come from the video control, not from paint.
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	protected void keyPressed(int keyCode)
	{
		// Releasing the player first stops the animation before the viewer returns.
		close();
		Display.getDisplay(MiniCommander.instance).setCurrent(viewer);
	}
}
