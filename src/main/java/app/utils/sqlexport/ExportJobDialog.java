/*
 * Builds, edits and starts SQL export jobs from the GUI. open, or openForSelection, turns a
 * connections-view node into a job through createJob and shows the dialog. showJob copies the job
 * into the widgets, and readJob copies the widgets back before Validate, Preview, Save Job... and
 * Run act on the job. The target field writes to the selected unit on every keystroke, while the
 * other settings reach the job only through readJob. Load Job... replaces the job and redraws
 * every widget from it.
 */
package app.utils.sqlexport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import com.mongodb.client.MongoDatabase;

import t3.dataman.gui.Application;
import t3.dataman.gui.DataManApp;
import t3.dataman.gui.MainWindow;
import t3.sqlnosql.SqlFormat;
import t3.utils.connectiontree.BaseNode;
import t3.utils.connectiontree.CollectionNode;
import t3.utils.connectiontree.ConnectionTreeView;
import t3.utils.connectiontree.DatabaseNode;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.runner.ScriptRunner;
import t3.utils.document.DocumentNode;
import t3.utils.mongo.execution.pipeline.output.ScriptWriter;
import t3.utils.sqlexport.mongomappings.DropMode;
import t3.utils.sqlexport.mongomappings.MongoSchemaMapping;
import t3.utils.sqlexport.relational.TypeMapping;

/**
 * Tools > Export to SQL... and the tree's "Export to SQL..." on a database or collection: the job's units (one a
 * collection, with its target), target kind, dialect, drop mode, resume field; Validate, Preview, Save Job...,
 * Load Job..., Run.
 */
public class ExportJobDialog extends Dialog {

	/**
	 * Custom button ids: they are passed to createButton and dispatched in buttonPressed, and any
	 * other id, such as CANCEL, goes to the Dialog default.
	 */
	private static final int VALIDATE = 100, SAVE = 101, LOAD = 102, RUN = 103, PREVIEW = 104;

	private final ConnectionInfo connection;
	private ExportJob job;
	private Table units;
	private Button toDatabase, createTables, incremental;
	private Text url, user, password, target, resumeField;
	private Combo dialect, dropMode;

	public ExportJobDialog(Shell parent, ConnectionInfo connection, ExportJob job) {
		super(parent);
		this.connection = connection;
		this.job = job;
		// SWT.RESIZE is added so the unit table, which grabs the extra space, grows with the
		// window.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	public static void register() {
		// The entry is offered only on collection and database nodes, and the clicked node is
		// passed to open.
		ConnectionTreeView.addMenuEntry("Export to SQL...", n -> n instanceof CollectionNode || n instanceof DatabaseNode,
				ExportJobDialog::open);
	}

	/** Opens the dialog for the collection, or all collections of the database, of the node. */
	public static void open(Object node) {
		Shell shell = MainWindow.getInstance().getShell();
		// Also covers the Tools menu path, where the selection may be empty (null) or a node of
		// another type.
		if (!(node instanceof CollectionNode) && !(node instanceof DatabaseNode)) {
			MessageDialog.openInformation(shell, "Export to SQL", "Select a database or a collection in the connections view first.");
			return;
		}
		ConnectionInfo info = ((BaseNode) node).getConnectionInfo();
		String db = node instanceof CollectionNode c ? c.getDatabase().getName() : ((DatabaseNode) node).getName();
		List<String> names = new ArrayList<>();
		if (node instanceof CollectionNode c) {
			names.add(c.getName());
		} else {
			// For a database, every collection name is listed from the server, giving one unit per
			// collection.
			info.getDatabase(db).listCollectionNames().into(names);
		}
		new ExportJobDialog(shell, info, createJob(info, db, names)).open();
	}

	/** A job with one unit a collection, each mapped from a sample of its documents. */
	public static ExportJob createJob(ConnectionInfo info, String db, List<String> collections) {
		// The job stores the source connection's saved id; its dialect is still the default
		// POSTGRESQL when the mappings below are sampled.
		ExportJob job = new ExportJob(info.getOptions().getId());
		MongoDatabase database = info.getDatabase(db);
		for (String name : collections) {
			ExportUnit unit = ExportUnit.create(job, db, name);
			// Each mapping is sampled from the collection with the type mapping of the job's
			// current dialect; preview and runUnit set the type mapping again before use, so a
			// dialect chosen later still applies.
			MongoSchemaMapping mapping = MongoSchemaMapping.sample(database.getCollection(name), new TypeMapping(job.getSqlFormat()));
			// The mapping is registered in the workspace's mapping registry as well as being
			// attached to the unit.
			DataManApp.getInstance().getWorkspace().getMappingRegistry().register(mapping);
			unit.setMongoSchemaMapping(mapping);
			// The target database defaults to the source database's name, which runUnit appends to
			// the JDBC URL.
			unit.setTargetDatabase(db);
			job.getUnits().add(unit);
		}
		return job;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Export to SQL");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// Four grid columns: each labelled field uses one for its label and three for its text,
		// and the table and check boxes span all four.
		area.setLayout(new GridLayout(4, false));
		units = new Table(area, SWT.BORDER | SWT.CHECK | SWT.FULL_SELECTION);
		units.setHeaderVisible(true);
		units.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		for (String title : new String[] { "Source", "Target" }) {
			new TableColumn(units, SWT.NONE).setText(title);
		}
		units.getColumn(0).setWidth(220);
		units.getColumn(1).setWidth(420);
		// Detail CHECK means a check box was toggled, which includes or excludes the unit from
		// Run; any selection then reloads the target field for the selected unit.
		units.addListener(SWT.Selection, e -> {
			if (e.detail == SWT.CHECK) {
				unit((TableItem) e.item).setIncludedInJob(((TableItem) e.item).getChecked());
			}
			showUnit();
		});
		target = field(area, "Target of the unit:");
		// Each edit goes into the selected unit as its target database when exporting to a
		// database, otherwise as its script file path, and then the table's Target column is
		// redrawn.
		target.addModifyListener(e -> {
			ExportUnit unit = selected();
			if (unit != null && job.isTargetDatabase()) {
				unit.setTargetDatabase(target.getText());
			} else if (unit != null) {
				unit.setTargetFilePath(target.getText());
			}
			refreshUnits();
		});
		resumeField = field(area, "Resume on field:");
		incremental = new Button(area, SWT.CHECK);
		incremental.setText("Incremental (only documents added since the last run)");
		incremental.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		toDatabase = new Button(area, SWT.CHECK);
		toDatabase.setText("Export into a database (else to script files)");
		toDatabase.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		// The kind is written to the job at once, not only in readJob, because the target field's
		// listener reads it to decide where typed text goes.
		toDatabase.addListener(SWT.Selection, e -> {
			job.setTargetDatabase(toDatabase.getSelection());
			refreshUnits();
			showUnit();
		});
		url = field(area, "JDBC URL of the server:");
		user = field(area, "User:");
		password = field(area, "Password:");
		new Label(area, SWT.NONE).setText("Dialect:");
		dialect = new Combo(area, SWT.READ_ONLY);
		for (SqlFormat format : SqlFormat.values()) {
			dialect.add(format.getTitle());
		}
		new Label(area, SWT.NONE).setText("Drop mode:");
		dropMode = new Combo(area, SWT.READ_ONLY);
		for (DropMode mode : DropMode.values()) {
			dropMode.add(mode.name());
		}
		createTables = new Button(area, SWT.CHECK);
		createTables.setText("Create the tables (drop them first as the drop mode says)");
		createTables.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		showJob();
		return area;
	}

	private Text field(Composite area, String label) {
		new Label(area, SWT.NONE).setText(label);
		// The field is chosen by its label: only the "Password" field masks its input.
		Text text = new Text(area, SWT.BORDER | (label.startsWith("Password") ? SWT.PASSWORD : 0));
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		return text;
	}

	private ExportUnit unit(TableItem item) {
		return (ExportUnit) item.getData();
	}

	private ExportUnit selected() {
		// The table has no SWT.MULTI, so at most one row is selected; null when none is.
		return units.getSelectionCount() == 0 ? null : unit(units.getSelection()[0]);
	}

	private void showJob() {
		units.removeAll();
		for (ExportUnit unit : job.getUnits()) {
			TableItem item = new TableItem(units, SWT.NONE);
			item.setData(unit);
			item.setChecked(unit.isIncludedInJob());
		}
		refreshUnits();
		toDatabase.setSelection(job.isTargetDatabase());
		url.setText(job.getTargetUrl());
		user.setText(job.getTargetUser());
		// The combos were filled in values() order, so an ordinal is the item index; readJob maps
		// the index back with values().
		dialect.select(job.getSqlFormat().ordinal());
		dropMode.select(job.getDropMode().ordinal());
		createTables.setSelection(job.isCreateTables());
		// The resume field and incremental flag show the first unit's values only, and readJob
		// writes them back into every unit.
		if (!job.getUnits().isEmpty()) {
			resumeField.setText(job.getUnits().get(0).getPyloFieldName());
			incremental.setSelection(job.getUnits().get(0).isIncrementalExecutionEnabled());
			// Selecting the first row lets showUnit fill the target field.
			units.select(0);
		}
		showUnit();
	}

	private void refreshUnits() {
		for (TableItem item : units.getItems()) {
			// Each unit is stored as its item's data, so both columns are recomputed from it;
			// String.valueOf turns a null location into "null".
			item.setText(new String[] { unit(item).getStyledSourceCollection().getString(),
					String.valueOf(unit(item).getTargetLocation()) });
		}
	}

	private void showUnit() {
		ExportUnit unit = selected();
		// setText fires the target field's modify listener, which writes back into the unit;
		// skipping equal text avoids that extra write.
		if (unit != null && !target.getText().equals(String.valueOf(unit.getTargetLocation()))) {
			target.setText(unit.getTargetLocation() == null ? "" : unit.getTargetLocation());
		}
	}

	/** The job with the dialog's settings. */
	ExportJob readJob() {
		// The password comes from its field here; showJob never fills that field, so it holds only
		// what was typed in this dialog.
		job.setTargetDatabase(toDatabase.getSelection());
		job.setTarget(url.getText(), user.getText(), password.getText());
		// An index of -1 from an unselected combo would throw here; showJob always selects one
		// item in each.
		job.setSqlFormat(SqlFormat.values()[dialect.getSelectionIndex()]);
		job.setDropMode(DropMode.values()[dropMode.getSelectionIndex()]);
		job.setCreateTables(createTables.getSelection());
		for (ExportUnit unit : job.getUnits()) {
			unit.setPyloFieldName(resumeField.getText());
			unit.setIncrementalExecutionEnabled(incremental.getSelection());
		}
		return job;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, VALIDATE, "Validate", false);
		createButton(parent, PREVIEW, "Preview", false);
		createButton(parent, SAVE, "Save Job...", false);
		createButton(parent, LOAD, "Load Job...", false);
		createButton(parent, RUN, "Run", true);
		createButton(parent, CANCEL, "Close", false);
	}

	@Override
	protected void buttonPressed(int id) {
		try {
			if (id == VALIDATE) {
				List<String> errors = new ArrayList<>();
				// readJob runs first so that validation sees the current widget values; the errors
				// of all units are gathered, each prefixed with the unit's source name.
				for (ExportUnit unit : readJob().getUnits()) {
					for (Object error : unit.validate(connection)) {
						errors.add(unit.getSourceQualifiedName() + ": " + error);
					}
				}
				MessageDialog.openInformation(getShell(), "Validation",
						errors.isEmpty() ? "The job is valid." : String.join("\n", errors));
			} else if (id == SAVE || id == LOAD) {
				// One file dialog serves both buttons, in save or open mode by id; cancelling
				// returns null and nothing happens.
				FileDialog files = new FileDialog(getShell(), id == SAVE ? SWT.SAVE : SWT.OPEN);
				files.setFilterExtensions(new String[] { "*.json", "*" });
				String path = files.open();
				if (path != null && id == SAVE) {
					readJob().save(new File(path));
				} else if (path != null) {
					// The loaded job replaces the dialog's job, and every widget is redrawn from
					// it.
					job = ExportJob.load(new File(path));
					showJob();
				}
			} else if (id == PREVIEW) {
				// Previews the selected unit, or the first unit when none is selected; with no
				// units, get(0) throws and the catch below shows the error.
				preview(selected() != null ? selected() : readJob().getUnits().get(0));
			} else if (id == RUN) {
				// The runner is subclassed so that the export uses this dialog's connection; run
				// starts its own thread and returns at once, so the dialog closes while the export
				// runs.
				ExportJobRunner.run(readJob(), new ScriptRunner(connection.getOptions()) {
					@Override
					public synchronized ConnectionInfo getConnectionInfo() {
						return connection;
					}
				}, MainWindow.getInstance().getOperationCallback(), null);
				close();
			} else {
				super.buttonPressed(id);
			}
		} catch (Exception e) {
			// Any exception from a button, including IO errors from save or load, is shown as an
			// error message; String.valueOf shows a null message as "null".
			MessageDialog.openError(getShell(), "Export to SQL", String.valueOf(e.getMessage()));
		}
	}

	/**
	 * The script of the unit's first five documents, in a window where the lines of each table's CREATE TABLE and
	 * of each record's first row per table (found through the tracking data) are marked.
	 */
	private void preview(ExportUnit unit) {
		StringBuilder text = new StringBuilder();
		MongoSchemaMapping mapping = unit.getMongoSchemaMapping();
		// readJob also copies all widget values into the job before its dialect is read.
		mapping.getRelationalModel().getSettings().setTypeMapping(new TypeMapping(readJob().getSqlFormat()));
		unit.applyMappingOptions(job.getMappingOptions());
		// The writer collects the script in memory instead of a file; its open and close do
		// nothing.
		SqlScriptExporter exporter = new SqlScriptExporter(new ScriptWriter() {
			public void open() {
			}

			public void append(String s) {
				text.append(s);
			}

			public void close() {
			}
		}, mapping, true, true, null, job.isCreateTables(), java.util.Map.of());
		exporter.open();
		// Only the first five documents, in the order find returns them, are exported into the
		// preview.
		connection.getDatabase(unit.getSourceDatabase()).getCollection(unit.getSourceCollection()).find().limit(5)
				.forEach(d -> exporter.processDocument(new DocumentNode(d), null));
		exporter.close();
		Shell shell = new Shell(getShell(), SWT.SHELL_TRIM);
		shell.setText("Preview: " + unit.getSourceQualifiedName());
		shell.setLayout(new org.eclipse.swt.layout.FillLayout());
		StyledText script = new StyledText(shell, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
		script.setText(text.toString());
		ScriptTrackingData data = exporter.getTrackingData();
		List<Object> lines = new ArrayList<>(data.tableIds().values());
		data.rowColumnIds().forEach(rows -> lines.addAll(((java.util.Map) rows).values()));
		lines.forEach(line -> script.setLineBackground((Integer) line - 1, 1, new org.eclipse.swt.graphics.Color(255, 250, 200)));
		shell.setSize(800, 600);
		shell.open();
	}

	/** Tools > Export to SQL...: the node selected in the connections view. */
	public static void openForSelection() {
		ConnectionTreeView tree = Application.getInstance().getConnectionTreeView();
		// The first element of the tree's selection is null when nothing is selected, and open
		// answers that case with an information message.
		open(((org.eclipse.jface.viewers.IStructuredSelection) tree.getViewer().getSelection()).getFirstElement());
	}
}
