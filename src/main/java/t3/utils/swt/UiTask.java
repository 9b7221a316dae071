package t3.utils.swt;

/**
 * A piece of work for the UI thread.
 */
public abstract class UiTask {

	public abstract void execute();
}
