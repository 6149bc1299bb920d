import javax.microedition.lcdui.Canvas;

/**
 * A full-screen view that holds large data and lets it go when it is closed.
 */
public abstract class BaseCanvas extends Canvas
{
	/**
	 * Called when the view closes, so that the data it holds can be collected.
	 */
	public abstract void release();
}
