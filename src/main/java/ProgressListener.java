/**
 * Receives one line for each step of a long file job, in the colour given.
 */
public interface ProgressListener
{
	/**
	 * Called once for each step of the job, with text and colour passed unchanged.
	 */
	public void update(String text, int color);
}
