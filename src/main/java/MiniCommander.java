import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the two panels of the file manager.
 */
public final class MiniCommander extends MIDlet
{
	public static MiniCommander instance = null;
	// the panels' canvas, which every screen returns to
	public static Displayable mainDisplayable = null;

	public MiniCommander()
	{
		// Other screens reach the Display through this instance.
		instance = this;
	}

	protected void startApp()
	{
		// A resumed MIDlet keeps the screen it had.
		if (mainDisplayable == null)
		{
			mainDisplayable = new CommanderCanvas();
			Display.getDisplay(this).setCurrent(mainDisplayable);
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		// Tells the platform that the MIDlet has ended.
		notifyDestroyed();
	}
}
