package t3.utils.operations;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.pmw.tinylog.Logger;

import utils.docsview.LogLevel;

/**
 * A background task: its status, progress, fixed sub-steps, log, child operations and output files. Made with
 * {@link OperationCallback#newOperation()}; each change is told to the task manager's listeners. Its methods
 * may be called from any thread; once finished or failed it stays so.
 */
public class Operation {

	private static final AtomicLong KEYS = new AtomicLong();

	private final Long key = KEYS.incrementAndGet();
	private final OperationCallback callback;
	private final Operation parent;
	private final String title;
	private final String description;
	private final StyledString label;
	private final Set<ProgressStyle> styles;
	private final boolean cancellable;
	private final Function<Operation, ?> onSuccess;
	private final Consumer<Throwable> onError;
	private final List<Step> steps;
	private final List<Operation> children = new CopyOnWriteArrayList<>();
	private final OperationLog issues = new OperationLog();

	private volatile OperationStatus status = OperationStatus.PENDING;
	private volatile Step activeStep;
	private volatile long done;
	private volatile long total;
	private volatile String failure;
	private volatile Path outputPath;
	private volatile Path logPath;

	private Operation(Builder builder) {
		callback = builder.callback;
		parent = builder.parent;
		title = builder.title;
		description = builder.description;
		label = builder.label;
		styles = builder.styles;
		cancellable = builder.cancellable;
		onSuccess = builder.onSuccess;
		onError = builder.onError;
		steps = builder.steps.stream().map(Step::new).toList();
	}

	/**
	 * Runs a pending operation; its first sub-step becomes the active one.
	 */
	public void start() {
		synchronized (this) {
			if (status != OperationStatus.PENDING) {
				return;
			}
			status = OperationStatus.RUNNING;
			activeStep = steps.isEmpty() ? null : steps.get(0);
		}
		callback.fireUpdate(this);
	}

	/**
	 * Makes the sub-step after the active one active.
	 */
	public void nextStep() {
		int next = steps.indexOf(activeStep) + 1;
		if (!isFinished() && next > 0 && next < steps.size()) {
			activeStep = steps.get(next);
			callback.fireUpdate(this);
		}
	}

	/**
	 * Work done of the total, shown as "done/total" while the operation runs.
	 */
	public void setProgress(long done, long total) {
		this.done = done;
		this.total = total;
		callback.fireUpdate(this);
	}

	public void log(String message, LogLevel level) {
		issues.add(message, level);
	}

	public void finish() {
		if (mark(OperationStatus.DONE, null)) {
			notifyEnd(null);
		}
	}

	/**
	 * Fails the operation with the error's message; with addToLog the message and the error's text also go to
	 * its log as an error.
	 */
	public void fail(String message, Exception error, boolean addToLog) {
		String reason = error != null && error.getMessage() != null ? error.getMessage() : message;
		if (mark(OperationStatus.ERROR, "failed: " + reason.lines().findFirst().orElse(""))) {
			if (addToLog) {
				log(message + (error != null ? error.getMessage() : ""), LogLevel.ERROR);
			}
			notifyEnd(error != null ? error : new Exception(message));
		}
	}

	/**
	 * Cancels the operation and its unfinished children: all are marked first, so the work that still runs
	 * cannot finish them; then the error handlers, children first, get an exception "Cancelled".
	 */
	void cancel() {
		List<Operation> cancelled = new ArrayList<>();
		markCancelled(cancelled);
		for (int i = cancelled.size() - 1; i >= 0; i--) {
			cancelled.get(i).notifyEnd(new Exception("Cancelled"));
		}
	}

	private void markCancelled(List<Operation> cancelled) {
		if (mark(OperationStatus.ERROR, "cancelled")) {
			log("Cancelled", LogLevel.WARNING);
			cancelled.add(this);
		}
		children.forEach(child -> child.markCancelled(cancelled));
	}

	/**
	 * Ends the operation with the result, unless it has ended already.
	 */
	private synchronized boolean mark(OperationStatus result, String failure) {
		if (isFinished()) {
			return false;
		}
		this.failure = failure;
		status = result;
		activeStep = null;
		return true;
	}

	private void notifyEnd(Throwable error) {
		try {
			if (status == OperationStatus.DONE) {
				onSuccess.apply(this);
			} else {
				onError.accept(error);
			}
		} catch (RuntimeException e) {
			Logger.error(e, "The end of operation {} failed", title);
		}
		callback.fireUpdate(this);
	}

	public void setOutputFile(Path path) {
		outputPath = path;
		callback.fireUpdate(this);
	}

	public void setLogFile(Path path) {
		logPath = path;
		callback.fireUpdate(this);
	}

	public Path getOutputPath() {
		return outputPath;
	}

	public Path getLogPath() {
		return logPath;
	}

	public Object getKey() {
		return key;
	}

	public Operation getParent() {
		return parent;
	}

	public List<Operation> getChildren() {
		return children;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public boolean isFinished() {
		return status == OperationStatus.DONE || status == OperationStatus.ERROR;
	}

	/**
	 * A finished top-level operation may be taken off the list.
	 */
	public boolean isRemovable() {
		return isFinished() && parent == null;
	}

	public boolean isCancellable() {
		return cancellable;
	}

	public List<Step> getSubOperations() {
		return steps;
	}

	public Step getActiveSub() {
		return activeStep;
	}

	public Step getFinalSub() {
		return steps.isEmpty() ? null : steps.get(steps.size() - 1);
	}

	/**
	 * The progress shows in the active sub-step's row, unless it goes at the end of the operation's own.
	 */
	public boolean isActiveSubStyled() {
		return activeStep != null && !styles.contains(ProgressStyle.ADD_PROGRESS_AT_END);
	}

	/**
	 * The progress shows in the operation's own row.
	 */
	public boolean isStyled() {
		return !isActiveSubStyled();
	}

	/**
	 * The label, or the title followed by the description.
	 */
	public StyledString getDescription() {
		StyledString text = new StyledString();
		if (label != null) {
			text.append(label);
		} else if (title != null) {
			text.append(title);
		}
		if (description != null) {
			text.append(text.length() > 0 ? " - " : "").append(description, StyledString.QUALIFIER_STYLER);
		}
		return text;
	}

	/**
	 * The status icon; none so far.
	 */
	public Image getImage() {
		return null;
	}

	/**
	 * "pending", "3/5" or "running...", "done" (or nothing), "failed: reason" or "cancelled".
	 */
	public String getSummary() {
		return switch (status) {
		case PENDING -> "pending";
		case RUNNING -> total > 0 && !styles.contains(ProgressStyle.INDETERMINATE_PROGRESS) ? done + "/" + total
				: "running...";
		case DONE -> styles.contains(ProgressStyle.NO_DONE_MESSAGE_IN_DESCRIPTION) ? "" : "done";
		case ERROR -> failure;
		};
	}

	/**
	 * For example "1 of 2 done, 1 failed", after the failure when the operation itself failed.
	 */
	public String getChildrenSummary() {
		long failed = children.stream().filter(child -> child.status == OperationStatus.ERROR).count();
		long finished = children.stream().filter(Operation::isFinished).count();
		String text = (finished - failed) + " of " + children.size() + " done" + (failed > 0 ? ", " + failed + " failed" : "");
		return status == OperationStatus.ERROR ? failure + ", " + text : text;
	}

	public boolean allChildrenFailed() {
		return !children.isEmpty() && children.stream().allMatch(child -> child.status == OperationStatus.ERROR);
	}

	public boolean hasErrors() {
		return hasEntry(LogLevel.ERROR) || children.stream().anyMatch(child -> child.status == OperationStatus.ERROR || child.hasErrors());
	}

	public boolean hasWarnings() {
		return hasEntry(LogLevel.WARNING) || children.stream().anyMatch(Operation::hasWarnings);
	}

	private boolean hasEntry(LogLevel level) {
		return issues.getEntries().stream().anyMatch(entry -> entry.getLevel() == level);
	}

	public OperationLog getIssues() {
		return issues;
	}

	/**
	 * The operation's row, its log entries of at least the given level and, indented, those of its children.
	 */
	public String reportText(LogLevel minimum) {
		StringBuilder report = new StringBuilder();
		appendReport(report, minimum, "");
		return report.toString();
	}

	private void appendReport(StringBuilder report, LogLevel minimum, String indent) {
		report.append(indent).append(getDescription().getString()).append(": ").append(getSummary()).append('\n');
		for (OperationLog.Entry entry : issues.getEntries()) {
			if (entry.getLevel().severity >= minimum.severity) {
				report.append(indent).append("  ").append(entry).append('\n');
			}
		}
		children.forEach(child -> child.appendReport(report, minimum, indent + "    "));
	}

	/**
	 * A fixed sub-step of an operation, named when the operation is made.
	 */
	public static final class Step {

		private final String text;

		Step(String text) {
			this.text = text;
		}

		public StyledString getDescription() {
			return new StyledString(text);
		}
	}

	/**
	 * Sets up an operation; {@link #start()} shows and runs it, {@link #create()} shows it as pending.
	 */
	public static class Builder {

		private final OperationCallback callback;
		private Operation parent;
		private String title;
		private String description;
		private StyledString label;
		private Set<ProgressStyle> styles = EnumSet.noneOf(ProgressStyle.class);
		private boolean cancellable;
		private Function<Operation, ?> onSuccess = operation -> null;
		private Consumer<Throwable> onError = error -> {
		};
		private List<String> steps = List.of();

		Builder(OperationCallback callback) {
			this.callback = callback;
		}

		public Builder parent(Operation parent) {
			this.parent = parent;
			return this;
		}

		public Builder title(String title) {
			this.title = title;
			return this;
		}

		public Builder description(String description) {
			this.description = description;
			return this;
		}

		public Builder label(StyledString label) {
			this.label = label;
			return this;
		}

		public Builder styles(ProgressStyle... styles) {
			this.styles = EnumSet.noneOf(ProgressStyle.class);
			this.styles.addAll(Arrays.asList(styles));
			return this;
		}

		public Builder cancellable(boolean cancellable) {
			this.cancellable = cancellable;
			return this;
		}

		/**
		 * Runs when the operation finishes; its result is not used.
		 */
		public Builder onSuccess(Function<Operation, ?> onSuccess) {
			this.onSuccess = onSuccess;
			return this;
		}

		/**
		 * Runs when the operation fails or is cancelled.
		 */
		public Builder onError(Consumer<Throwable> onError) {
			this.onError = onError;
			return this;
		}

		public Builder steps(String... steps) {
			this.steps = List.of(steps);
			return this;
		}

		public Operation create() {
			Operation operation = new Operation(this);
			if (parent != null) {
				parent.children.add(operation);
			}
			callback.fireAdd(operation);
			return operation;
		}

		public Operation start() {
			Operation operation = create();
			operation.start();
			return operation;
		}
	}
}
