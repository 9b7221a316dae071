/*
 * Runs every unit of a script job on a background thread, under one cancellable operation with one
 * child operation per unit, and writes each unit's result to its output file. A running-script
 * registry is checked first; if the script is already marked as running, a warning is shown and no
 * unit runs. Before the thread starts, one runner and one output session are built for each
 * distinct source connection and shared by all units that use it. Sessions are set up on a
 * connection's first unit, their ids are collected so that cancellation and completion can release
 * the runners, and all sessions are closed when the job operation succeeds or fails.
 */
package t3.dataman.gui.intellishell;

import com.google.common.base.Joiner;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.h.OutputSession;
import t3.dataman.gui.h.a.b.ScriptJob;
import t3.dataman.gui.h.a.b.ScriptUnit;
import t3.l.ScriptNames;
import t3.utils.BinarySubtypes;
import t3.utils.SyncThread;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.ConsoleView;
import t3.utils.connman.e.ConnectionFactory;
import t3.utils.connman.runner.ScriptRunner;
import t3.utils.operations.Operation;
import t3.utils.operations.OperationCallback;
import t3.utils.operations.ProgressStyle;
import utils.docsview.LogLevel;
import t3.utils.export.FileTarget;
import t3.utils.n.c.ScriptOutput;
import t3.utils.y.d.RunningScripts;
import t3.utils.mongo.execution.pipeline.output.FileScriptWriter;
import t3.utils.mongo.execution.pipeline.output.ScriptWriter;
import t3.utils.y.e.a.ScriptParser;
import t3.utils.y.e.a.ScriptStatement;
import t3.utils.y.f.a.ScriptFormatter;

public class ScriptExecutor {
	/**
	 * Creates the job operation and each unit's child operation.
	 */
	private final OperationCallback taskManager;
	/**
	 * Must supply an SWT Composite: it hosts the console and is the parent for the conflict
	 * warning shown before any task exists.
	 */
	private final Supplier compositeSupplier;

	/**
	 * One console shared by every execute call on this executor; each unit's session writes to it,
	 * and it is cleared after every unit.
	 */
	private final ConsoleView scriptOutput;

	public ScriptExecutor(OperationCallback taskManager, Supplier compositeSupplier) {
		this.taskManager = taskManager;
		this.compositeSupplier = compositeSupplier;
		this.scriptOutput = new ConsoleView((Composite)this.compositeSupplier.get());

		this.scriptOutput.clear();
	}

	public void execute(final ScriptJob scriptJob, final boolean throwIfConflict) {
		// started is false when the script id is already registered as running; throwIfConflict
		// only decides whether the warning is shown before a task exists or after one is created
		// below.
		boolean started = RunningScripts.getInstance().tryStart(scriptJob.getScriptId());
		if (!throwIfConflict && !started) {
			RunningScripts.getInstance()
					.showWarning("IntelliShell Script", "One or more units of this IntelliShell scripts are already running.", compositeSupplier);
			return;
		}

		// Keyed by source connection id; filled before the worker thread starts and only read
		// afterwards.
		final Map<UUID, ScriptRunner> scriptRunnerMap = new HashMap<>();
		final Map<UUID, OutputSession> outputSessions = new HashMap<>();
		// Ids of source connections whose sessions were set up; these decide which runners get
		// released.
		final List cancelledConnections = new ArrayList<>();

		// Each call closes every OutputSession, whatever list is passed, but releases only the
		// runners whose connection id is in that list. It locks on the list passed, which is a new
		// one-element list when a child operation is cancelled.
		final Consumer<List> onCompleted = (cancelledConnectionsSource) -> {
			synchronized (cancelledConnectionsSource) {
				// Release all OutputSessions.
				for (Map.Entry<UUID, OutputSession> entry : outputSessions.entrySet()) {
					if (null != entry.getValue()) {
						entry.getValue().close();
					}
				}

				// Release all ScriptRunners that were cancelled.
				for (Map.Entry<UUID, ScriptRunner> entry : scriptRunnerMap.entrySet()) {
					if (CollectionUtils.isNotEmpty(cancelledConnectionsSource) &&
							cancelledConnectionsSource.contains(entry.getKey()) && null != entry.getValue()) {
						entry.getValue().release();
					}
				}
			}
		};

		// Initiate the TASK
		final Operation task = taskManager.newOperation().onSuccess((s) -> {
			// Success and failure both clear the registry entry and release resources.
			RunningScripts.getInstance().finish(scriptJob.getScriptId());
			// Release all OutputSessions.
			onCompleted.accept(cancelledConnections);
			return null;
		}).onError((throwable) -> {
			RunningScripts.getInstance().finish(scriptJob.getScriptId());
			// Release all OutputSessions.
			onCompleted.accept(cancelledConnections);
		}).title(String.format("IntelliShell Script Task - %s", ScriptNames.getInstance().getName(scriptJob.getScriptId()))).styles(ProgressStyle.INDETERMINATE_PROGRESS).cancellable(true)
				.description("IntelliShell Script " + BinarySubtypes.countOf(scriptJob.getUnits().size(), "unit")).start();

		// The task has already started here, so the warning is given the task instead of the
		// composite supplier.
		if (throwIfConflict && !started) {
			RunningScripts.getInstance()
					.showWarning("IntelliShell Script", "One or more units of this intelliShell scripts are already running.", task);
			return;
		}
		task.log(String.format("IntelliShell Script task executing %d units",
				scriptJob.getUnits().size()), LogLevel.NORMAL);

		// Pre-build all the ScriptRunners with respect to SrcConnId
		for (ScriptUnit scriptUnit : scriptJob.getUnits()) {
			// Units that share a source connection reuse the runner and session made for the first
			// of them.
			if (null == outputSessions.get(scriptUnit.getSourceConnectionId())) {

				ConnectionOptions connectionOptions = (ConnectionOptions)ConnectionManager.getInstance().getConnection(scriptUnit.getSourceConnectionId());
				// An unresolved connection gets no session, so each of its units later fails with
				// "Unable to fetch connection".
				if (connectionOptions == null) {
					Logger.error("Could not resolve source connection for executing IntelliShell script: " + scriptUnit.getSourceConnectionId());
					continue;
				}

				ScriptRunner scriptRunner = ConnectionFactory.createRunner(connectionOptions);
				OutputSession outputSession = null;

				outputSession = new OutputSession();

				scriptRunnerMap.put(scriptUnit.getSourceConnectionId(), scriptRunner);
				outputSessions.put(scriptUnit.getSourceConnectionId(), outputSession);
			}
		}

		// Units run one after another in list order; a failing unit fails only its own child
		// operation, and the loop goes on.
		new SyncThread(() -> {
			for (ScriptUnit scriptUnit : scriptJob.getUnits()) {

				String output = null;
				String script = scriptUnit.getScript();

				StyledString subTaskName;
				// A unit whose context names a database is labelled "Unit#: <n> DB: <database>",
				// otherwise with the server name.
				if (null != scriptUnit.getConnectionContext().getDatabase()) {
					// Sub task for database level script
					subTaskName = new StyledString("Unit#: ").append(scriptUnit.getUnitNumber().toString())
							.append(" DB: ").append(scriptUnit.getConnectionContext().getDatabase());
				} else {
					// Sub task for server level script
					subTaskName = new StyledString("Unit#: ").append(scriptUnit.getUnitNumber().toString())
							.append(" Server: ").append(scriptUnit.getConnectionContext().getServerName());
				}

				// Initiate the SUBTASK
				final Operation subTask = taskManager.newOperation().parent(task)
						.label(subTaskName).onError((throwable) -> {
							if (null != scriptUnit.getSourceConnectionId()) {
								// Only a cancellation, an Exception whose message is exactly
								// "Cancelled", releases that connection's runner at once. Removing
								// the id afterwards keeps the job-level completion from releasing
								// it a second time.
								if (throwable instanceof Exception && "Cancelled".equals(throwable.getMessage())) {
									if (cancelledConnections.contains(scriptUnit.getSourceConnectionId())) {
										List cancelledConnectionsList = new ArrayList<>();
										cancelledConnectionsList.add(scriptUnit.getSourceConnectionId());
										onCompleted.accept(cancelledConnectionsList);
										cancelledConnections.remove(scriptUnit.getSourceConnectionId());
									}
								}
							}
						})
						.styles(ProgressStyle.NO_DONE_MESSAGE_IN_DESCRIPTION, ProgressStyle.ADD_PROGRESS_AT_END)
						.start();

				try {
					subTask.log("IntelliShell Script execution in progress ...", LogLevel.NORMAL);

					// Parse script for each unit SOURCE
					ScriptParser parsed = ScriptParser.parse(script, false);
					// Parse errors fail the unit before anything is sent.
					if (null != parsed && CollectionUtils.isNotEmpty(parsed.getErrors())) {
						throw new Exception(buildErrorMessage(parsed.getErrors()));
					}

					// Validate Output Path and its FileType before execution
					if (null == scriptUnit.getOutputTarget() || !scriptUnit.getOutputTarget().isValid()) {
						throw new Exception("IntelliShell Script target file is not valid");
					}

					// The cast requires the valid target to be a FileTarget.
					Path path = scriptUnit.toOutputPath(((FileTarget)scriptUnit.getOutputTarget().getTargetType()).getFilePath());

					StringBuilder statements = new StringBuilder();
					// Each statement is reformatted and ends with a newline, and all of them are
					// sent as one text.
					for (ScriptStatement p : parsed.getStatements()) {
						statements.append(ScriptFormatter.format(p.getContent(), true));
						statements.append('\n');
					}
					String reformatted = statements.toString();

					OutputSession handler = outputSessions.get(scriptUnit.getSourceConnectionId());
					if (null != handler) {
						// A shared session is set up only on its connection's first unit. It gets
						// the runner's connection and the console, and the connection id is
						// recorded for later release.
						if (!handler.isInitialized()) {
							ConnectionInfo connection = scriptRunnerMap.get(scriptUnit.getSourceConnectionId()).getConnectionInfo();
							// Add source connection to the cancelledConnections object
							if (null != connection && !cancelledConnections.contains(connection.getConnectionId())) {
								cancelledConnections.add(connection.getConnectionId());
							}

							handler.setConnection(connection);

							// Setting Console view for taking sessionOutput as a display view
							handler.setConsole(scriptOutput);
						}

						// The database is set on every unit because units sharing one session may
						// target different databases.
						handler.setDatabase(scriptUnit.getConnectionContext().getDatabase());
						if (handler.isReady()) {
							output = outputSessions.get(scriptUnit.getSourceConnectionId()).run(reformatted);

							// Write data to file
							ScriptWriter writer = new FileScriptWriter(path);
							// The writer is closed in finally even if append throws; that
							// exception then fails the unit through the catch below.
							try {
								writer.open();
								writer.append(output);
							} finally {
								writer.close();
							}

							subTask.log("IntelliShell Script execution completed", LogLevel.NOLOG);
							subTask.finish();
							subTask.setOutputFile(path);
						} else {
							throw new Exception("The IntelliShell session of the unit is closed");
						}
					} else {
						// Reached when the connection could not be resolved before the thread
						// started.
						subTask.fail("Failed with error : ", new Exception("Unable to fetch connection for the unit : " + scriptUnit.getDisplayName()), true);
					}
				} catch (Exception p) {
					subTask.log("Failed : " + p.getMessage(), LogLevel.NOLOG);
					subTask.fail("Failed with error : ", p, true);
				} finally {
					// Clearing the shared console after every unit, success or failure, keeps one
					// unit's output out of the next.
					scriptOutput.clear();
				}
			}

			// Logged once every unit has been tried, whether it passed or failed.
			task.log(String.format("IntelliShell Script task execution of %d units finished",
					scriptJob.getUnits().size()), LogLevel.NORMAL);

			// Ends the Task after completion of all the individual subTasks
			task.finish();
		}, "IntelliShellScriptService::executeIntelliShellScript").start();
	}

	/**
	 * Same format as ScriptUtils.checkScript: one-based lines and at most ten messages plus "...".
	 * A null or empty list gives an empty string.
	 */
	public String buildErrorMessage(List<ScriptOutput> errors) {
		if (CollectionUtils.isEmpty(errors)) {
			return "";
		}

		List<String> errorMessages = errors.stream()
				.map((p) ->
						"Error at line " + (p.getLine() + 1) + ", position " + p
								.getPosition() + ": " + p
								.getText())
				.collect(Collectors.toList());
		// For example, 12 errors become 10 messages plus "...", so pluralOf receives 11.
		if (errorMessages.size() > 10) {
			List temp = new ArrayList<>(errorMessages.subList(0, 10));
			temp.add("...");
			errorMessages.clear();
			errorMessages.addAll(temp);
		}
		if (CollectionUtils.isNotEmpty(errorMessages)) {
			return "The script cannot be run as it contains the following " + BinarySubtypes
					.pluralOf(
							"error", errorMessages.size()) + ":\n\n" + Joiner
					.on('\n').join(errorMessages);
		}
		return "The script cannot be run as it contains errors.";
	}
}
