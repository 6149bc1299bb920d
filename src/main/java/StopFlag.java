/**
 * Holds one stopped flag that any holder of the same instance can set and read.
 */
public final class StopFlag
{
	public boolean stopped = false;
}
