package t3.utils.operations;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The task manager: makes operations, cancels and removes them, and tells its listeners (such as the
 * operations panel) of every change.
 */
public class OperationCallback {

	private final List<OperationListener> listeners = new CopyOnWriteArrayList<>();

	public Operation.Builder newOperation() {
		return new Operation.Builder(this);
	}

	public void addListener(OperationListener listener) {
		listeners.add(listener);
	}

	public void removeListener(OperationListener listener) {
		listeners.remove(listener);
	}

	public void forEachListener(Consumer<OperationListener> action) {
		listeners.forEach(action);
	}

	public void cancel(Operation operation) {
		operation.cancel();
	}

	/**
	 * Takes a finished operation off the listeners' lists.
	 */
	public void remove(Operation operation) {
		if (operation.isFinished()) {
			forEachListener(listener -> listener.removeOperation(operation));
		}
	}

	void fireAdd(Operation operation) {
		forEachListener(listener -> listener.addOperation(operation));
	}

	void fireUpdate(Operation operation) {
		forEachListener(listener -> listener.updateOperation(operation));
	}
}
