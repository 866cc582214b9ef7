package pritavo.run;

/**
 * A thread that the program starts, signals and shuts down.
 */
public abstract class Manageable extends Thread
{

	@Override
	public void run()
	{
		doJob();
	}

	public abstract void doJob();

	public abstract void shutdown();

}
