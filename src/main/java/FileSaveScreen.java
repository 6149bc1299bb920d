import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Runs one file job in its own thread and shows each step as a line: mode 1 creates path (a
 * folder when it ends with '/', else an empty file), mode 0 deletes path (a folder with all it
 * holds). A key stops the job while it runs; after it, a key returns to the panels.
 */
public final class FileSaveScreen extends Canvas implements ProgressListener
{
	private CommanderCanvas commander;
	private String path;
	private int mode;
	// the log of the job, as large as the (turned) screen
	private TextScroller scroller;
	public boolean running = true;

	public FileSaveScreen(CommanderCanvas commander, String path, int mode)
	{
		this.commander = commander;
		this.path = path;
		this.mode = mode;
		setFullScreenMode(true);
		scroller = new TextScroller(AlertHelper.screenWidth(this), AlertHelper.screenHeight(this), CommanderCanvas.font);
		update(mode == 1 ? Resources.createTitle : Resources.deleteTitle, 16777215);
		update(Resources.jobStopKeys, 16777215);
		// Cleared before the thread starts, so a stop left over from an earlier job does not end
		// this one at once.
		commander.cancelFlag[0] = false;
		// the job runs apart from the key callbacks, so a key can stop it
		new Thread()
		{
			public final void run()
			{
				runJob();
			}
		}.start();
	}

	// creates or deletes path, then waits for a key
	private void runJob()
	{
		ColorFile file = new ColorFile();
		// Stays true when nothing throws. The folder branch takes the result of deleteRecursive
		// instead.
		boolean done = true;
		try
		{
			if (mode == 1)
			{
				update(path, 16777215);
				file.open(path);
				if (path.endsWith("/"))
				{
					file.mkdir();
				}
				else
				{
					file.create();
				}
			}
			else if (path.endsWith("/"))
			{
				// reports each entry itself, errors included
				done = FileConnections.deleteRecursive(path, this, commander.cancelFlag);
			}
			else
			{
				update(path, 16777215);
				file.open(path);
				file.delete();
			}
		}
		catch (Exception e)
		{
			update(e.toString(), 16744576);
			done = false;
		}
		// Reached after success and failure alike, since the catch takes any Exception.
		file.close();
		// A stop wins over done. Once the flag is set, the stopped line shows even if the job
		// finished. A failure without a stop shows only its error line.
		if (commander.cancelFlag[0])
		{
			update(Resources.jobStoppedText, 16777215);
		}
		else if (done)
		{
			update(Resources.jobDoneText, 16777215);
		}
		update(Resources.jobReturnKeys, 16777215);
		// Cleared last, so a key returns to the panels only once every line is in the log.
		running = false;
	}

	public final void update(String text, int color)
	{
		scroller.appendText(text, color);
		repaint();
	}

	protected void paint(Graphics g)
	{
		// the log copied to the screen, turned as BaseGameCanvas.paint does
		AlertHelper.drawTurned(g, scroller.image, this);
	}

	protected void keyPressed(int keyCode)
	{
		// while the job runs a key only stops it
		if (running)
		{
			commander.cancelFlag[0] = true;
			return;
		}
		// both panels show the change; after a create the cursor is on the new entry
		commander.panels[0].reload();
		commander.panels[1].reload();
		if (mode == 1)
		{
			// path is the full path of the new entry, so the cursor lands on it in the active
			// panel.
			commander.panels[commander.activePanel].select(path);
		}
		AlertHelper.returnToCommander();
	}
}
