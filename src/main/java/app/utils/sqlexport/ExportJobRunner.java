/*
 * Runs an ExportJob in the background and reports its progress through the operation framework.
 * run creates a cancellable parent operation, starts a thread that walks the included units in
 * order, and returns the operation at once. Each unit is validated, exported by runUnit into a
 * JDBC database or a script file, and its statistics are logged. runUnit decides between a fresh
 * export and a resumed one from the unit's saved resume state, and checks the job's status before
 * each document.
 */
package app.utils.sqlexport;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.eclipse.jface.viewers.StyledString;

import t3.utils.connman.runner.ScriptRunner;
import t3.utils.mongo.execution.incremental.PyloTracker;
import t3.utils.mongo.execution.incremental.ResumeState;
import t3.utils.mongo.execution.pipeline.ExportRecordHandler;
import t3.utils.mongo.execution.source.QuerySource;
import t3.utils.operations.Operation;
import t3.utils.operations.OperationCallback;
import t3.utils.operations.OperationStatus;
import t3.utils.settings.ShortcutChangeNotifier;
import t3.utils.sqlexport.mongomappings.MongoSchemaMapping;
import t3.utils.sqlexport.relational.TypeMapping;
import utils.docsview.LogLevel;

/**
 * Runs an export job as an operation, one child operation a unit, on a thread of its own: a unit that does not
 * validate is logged and skipped; an incremental unit resumes after the value its last run recorded, and then
 * appends to the tables it made. The stats of each unit go into the operation's log.
 */
public class ExportJobRunner {

	public static Operation run(ExportJob job, ScriptRunner runner, OperationCallback callback, File jobFile) {
		// Units unchecked in the dialog are dropped here, so the description counts only units
		// that will run.
		List<ExportUnit> units = job.getUnits().stream().filter(ExportUnit::isIncludedInJob).toList();
		Operation op = callback.newOperation().title("SQL Export").description(units.size() + " units")
				.cancellable(true).create();
		new Thread(() -> {
			op.start();
			try {
				for (ExportUnit unit : units) {
					// A parent in ERROR state stops the loop before the next unit, and op.finish
					// is then not called.
					if (op.getStatus() == OperationStatus.ERROR) {
						return;
					}
					Operation unitOp = callback.newOperation().parent(op).title(unit.getSourceQualifiedName())
							.label(new StyledString(unit.getSourceQualifiedName())).create();
					unitOp.start();
					List<ValidationError> errors = unit.validate(runner.getConnectionInfo());
					if (!errors.isEmpty()) {
						errors.forEach(e -> op.log(unit.getSourceQualifiedName() + ": " + e, LogLevel.ERROR));
						// Only the first error goes into the failure; all of them were logged on
						// the parent operation just above.
						unitOp.fail("Invalid: ", new IllegalStateException(errors.get(0).toString()), true);
						continue;
					}
					ExportStats stats = runUnit(job, unit, runner, jobFile, op);
					op.log(unit.getSourceQualifiedName() + " -> " + unit.getTargetLocation() + ": " + stats.getRecordCount()
							+ " records, " + stats.getStatementCount() + " statements, " + stats.getByteCount() + " bytes, "
							+ stats.getElapsed().toMillis() + " ms", LogLevel.NORMAL);
					if (!job.isTargetDatabase()) {
						// Set after each file unit, so the output file ends up as the last
						// exported unit's script.
						op.setOutputFile(Path.of(unit.getTargetFilePath()));
					}
					unitOp.finish();
				}
				op.finish();
			} catch (Exception e) {
				// An exception from any unit ends the whole job: every child operation, including
				// finished ones, is failed along with the parent.
				op.getChildren().forEach(unitOp -> unitOp.fail("Failed: ", e, true));
				op.fail("Failed: ", e, true);
			} finally {
				// The runner is released however the thread ends.
				runner.release();
			}
		}, "SQL Export").start();
		return op;
	}

	/** Stops at the next record once the job's operation (null: none) is cancelled, without the deferred statements. */
	static ExportStats runUnit(ExportJob job, ExportUnit unit, ScriptRunner runner, File jobFile, Operation op) throws Exception {
		MongoSchemaMapping mapping = unit.getMongoSchemaMapping();
		mapping.getRelationalModel().getSettings().setTypeMapping(new TypeMapping(job.getSqlFormat()));
		mapping.applyMappingOptions(job.getMappingOptions());
		// No state is read for a non-incremental unit, so it always starts from the beginning.
		ResumeState resume = unit.isIncrementalExecutionEnabled() ? PyloTracker.getInstance().getState(unit.getId()) : null;
		// A resume needs a recorded last value for the same field name; renaming the resume field,
		// e.g. from "updatedAt" to "_id", starts over.
		boolean resuming = resume != null && resume.hasLastSuccessfulValue() && unit.getPyloFieldName().equals(resume.pyloFieldName());
		QuerySource source = unit.createQueryCursor(runner, resume);
		// A resumed run neither drops nor creates tables, so it adds rows to the tables the
		// earlier run made.
		boolean create = job.isCreateTables() && !resuming;
		ExportContext context = job.isTargetDatabase()
				? new JdbcExporter(job.getTargetUrl() + unit.getTargetDatabase(), job.getTargetUser(), job.getTargetPassword(), mapping, create)
				: new SqlScriptExporter(unit.getTargetFilePath(), mapping, jobFile, create, Map.of());
		context.open();
		try {
			ExportRecordHandler handler = unit.createRecordCallback(context);
			source.forEach(document -> {
				if (op != null && op.getStatus() == OperationStatus.ERROR) {
					// Clearing first means close runs no deferred statements for a cancelled unit.
					context.getDeferredStatements().clear();
					// Thrown out of forEach, it ends the unit and reaches run's catch, which fails
					// the job.
					throw new CancellationException();
				}
				handler.accept(document);
			});
		} finally {
			// The context is closed and the settings store saved even when the export throws.
			context.close();
			ShortcutChangeNotifier.getInstance().save();
		}
		return context.getStats();
	}
}
