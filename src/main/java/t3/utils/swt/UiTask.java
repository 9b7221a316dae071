package t3.utils.swt;

/**
 * A piece of work for the UI thread; {@link #post()} queues it there.
 */
public abstract class UiTask {

	public abstract void execute();

	public void post() {
		SwtHelper.runAsync(this::execute);
	}
}
