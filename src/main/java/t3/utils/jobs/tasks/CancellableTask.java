package t3.utils.jobs.tasks;

import utils.docsview.BackgroundJob;

/**
 * A job whose work ends in a result or a failure; {@link #run()} then acts on the outcome.
 */
public abstract class CancellableTask implements BackgroundJob {

	private Object result;
	private Throwable error;
	private volatile boolean cancelled;

	public void complete(Object result) {
		this.result = result;
	}

	public void fail(Throwable error) {
		this.error = error;
	}

	public boolean isSuccessful() {
		return error == null && !cancelled;
	}

	public Object getResult() {
		return result;
	}

	public Throwable getError() {
		return error;
	}

	@Override
	public boolean isCancellable() {
		return true;
	}

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isSilent() {
		return false;
	}
}
