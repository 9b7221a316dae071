/*
 * Builds a dialog that collects a named script, a list of units (a saved connection plus a
 * database, or its server when the database is blank), an output folder and a folder naming
 * pattern. On Run it hands them as a ScriptJob to a shared ScriptExecutor. Units are kept in two
 * lists held in step with the visible list widget. units() builds fresh ScriptUnit objects from
 * them on every call and resolves each unit's output file, so the paths label and the job both
 * reflect the current field values. The script is checked on every edit, and the label under it
 * shows the result.
 */
package t3.dataman.gui.intellishell;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.dataman.gui.MainWindow;
import t3.dataman.gui.h.a.b.ConnectionContext;
import t3.dataman.gui.h.a.b.OutputTarget;
import t3.dataman.gui.h.a.b.ScriptJob;
import t3.dataman.gui.h.a.b.ScriptUnit;
import t3.dataman.gui.h.b.ScriptUtils;
import t3.l.ScriptNames;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionOptions;
import t3.utils.export.FileTarget;

/**
 * Tools > Run IntelliShell Script...: a script, its units (a saved connection and a database, or its server
 * when the database is left empty), the output folder and the naming of each unit's folder. The script is
 * checked as it is typed; each unit's output file is proposed below. Run starts the job in the background.
 */
public class RunScriptDialog extends Dialog {

	/**
	 * Job type given to ScriptUtils.resolveOutputPath with each unit.
	 */
	static final String TYPE = "IntelliShell";
	/**
	 * One executor for all dialogs, kept as long as the main window stays the same.
	 */
	private static ScriptExecutor executor;
	private static MainWindow executorWindow;

	/**
	 * Saved connections in combo order, so the combo index picks from this list.
	 */
	private final List<ConnectionOptions> connections = new ArrayList<>();
	/**
	 * Kept in step with unitList and unitDatabases: entry i of each describes unit i+1.
	 */
	private final List<ConnectionOptions> unitConnections = new ArrayList<>();
	private final List<String> unitDatabases = new ArrayList<>();
	Text nameField;
	Text scriptField;
	Combo connectionCombo;
	Text databaseField;
	org.eclipse.swt.widgets.List unitList;
	Text folderField;
	Text namingField;
	Label checkLabel;
	Label pathsLabel;

	public RunScriptDialog(Shell parent) {
		super(parent);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/**
	 * Opens the dialog on the main window; the job runs on the window's operations.
	 */
	public static void open(MainWindow window) {
		// A different window gets a new executor bound to its operation callback and operations
		// area; the same window reuses the one it has.
		if (executor == null || executorWindow != window) {
			executor = new ScriptExecutor(window.getOperationCallback(), window::getOperationsArea);
			executorWindow = window;
		}
		new RunScriptDialog(MainWindow.getShell()).open();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Run IntelliShell Script");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		GridLayoutFactory.swtDefaults().numColumns(3).applyTo(area);
		nameField = field(area, "Name:", "script");
		new Label(area, SWT.NONE).setText("Script:");
		scriptField = new Text(area, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		GridDataFactory.fillDefaults().span(2, 1).grab(true, true).hint(520, 140).applyTo(scriptField);
		checkLabel = new Label(area, SWT.WRAP);
		GridDataFactory.fillDefaults().span(3, 1).grab(true, false).hint(520, SWT.DEFAULT).applyTo(checkLabel);

		new Label(area, SWT.NONE).setText("Connection:");
		connectionCombo = new Combo(area, SWT.READ_ONLY);
		// Only non-folder ConnectionOptions entries are offered.
		ConnectionManager.getInstance().getResourceTree().listCachedConnections().stream()
				.filter(c -> c instanceof ConnectionOptions && !c.isFolder()).forEach(c -> connections.add((ConnectionOptions) c));
		connections.forEach(c -> connectionCombo.add(c.getName()));
		// With no connections the combo stays unselected, its index is -1, and Add Unit does
		// nothing.
		connectionCombo.select(0);
		GridDataFactory.fillDefaults().span(2, 1).applyTo(connectionCombo);
		databaseField = field(area, "Database:", "");
		// Hint text: an empty database makes the unit run on the server.
		databaseField.setMessage("empty: the server");
		Button add = button(area, "Add Unit");
		unitList = new org.eclipse.swt.widgets.List(area, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		GridDataFactory.fillDefaults().span(2, 2).grab(true, false).hint(SWT.DEFAULT, 60).applyTo(unitList);
		Button remove = button(area, "Remove Unit");

		new Label(area, SWT.NONE).setText("Output folder:");
		folderField = new Text(area, SWT.BORDER);
		// Default folder: intellishell under the user's home.
		folderField.setText(System.getProperty("user.home") + File.separator + "intellishell");
		GridDataFactory.fillDefaults().grab(true, false).applyTo(folderField);
		Button browse = button(area, "Browse...");
		// Default pattern: for unit 2 on database sales, {unit}-{target} becomes 2-sales.
		namingField = field(area, "Folder naming:", "{unit}-{target}");
		pathsLabel = new Label(area, SWT.WRAP);
		GridDataFactory.fillDefaults().span(3, 1).grab(true, false).hint(520, SWT.DEFAULT).applyTo(pathsLabel);

		scriptField.addModifyListener(e -> {
			// Each edit checks the script again and redoes the layout, since the check text can
			// change height.
			checkLabel.setText(ScriptUtils.checkScript(scriptField.getText()));
			getShell().layout(true, true);
		});
		add.addListener(SWT.Selection, e -> addUnit());
		remove.addListener(SWT.Selection, e -> removeUnit());
		browse.addListener(SWT.Selection, e -> {
			String folder = new DirectoryDialog(getShell()).open();
			if (folder != null) {
				folderField.setText(folder);
			}
		});
		// Editing the folder or the naming refreshes the proposed paths.
		folderField.addModifyListener(e -> showPaths());
		namingField.addModifyListener(e -> showPaths());
		return area;
	}

	private static Text field(Composite area, String label, String value) {
		new Label(area, SWT.NONE).setText(label);
		Text text = new Text(area, SWT.BORDER);
		text.setText(value);
		GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(text);
		return text;
	}

	private static Button button(Composite area, String text) {
		Button button = new Button(area, SWT.PUSH);
		button.setText(text);
		return button;
	}

	void addUnit() {
		int index = connectionCombo.getSelectionIndex();
		if (index < 0) {
			return;
		}
		// Surrounding spaces are stripped; an empty result means the server.
		String database = databaseField.getText().strip();
		// The entry goes into both lists and the widget together, so all three keep the same
		// indexes.
		unitConnections.add(connections.get(index));
		unitDatabases.add(database);
		unitList.add(connections.get(index).getName() + " / " + (database.isEmpty() ? "(server)" : database));
		showPaths();
	}

	private void removeUnit() {
		int index = unitList.getSelectionIndex();
		if (index >= 0) {
			unitList.remove(index);
			// The same index is removed from all three, so they stay aligned.
			unitConnections.remove(index);
			unitDatabases.remove(index);
			showPaths();
		}
	}

	/**
	 * The units, each with its proposed output file.
	 */
	List<ScriptUnit> units() {
		List<ScriptUnit> units = new ArrayList<>();
		for (int i = 0; i < unitConnections.size(); i++) {
			ConnectionOptions options = unitConnections.get(i);
			String database = unitDatabases.get(i);
			// The server text is the connection's hosts joined by commas; it becomes the target
			// when there is no database.
			String server = options.getHosts().stream().map(Object::toString).collect(Collectors.joining(","));
			// Units are numbered from 1 in list order, so removing a unit renumbers the units
			// after it.
			ScriptUnit unit = new ScriptUnit(i + 1, options.getId(),
					new ConnectionContext(database.isEmpty() ? null : database, server), scriptField.getText(),
					namingField.getText());
			String path = ScriptUtils.resolveOutputPath(folderField.getText(), unit, TYPE, options.getName());
			unit.setOutputTarget(new OutputTarget(new FileTarget(path)));
			units.add(unit);
		}
		return units;
	}

	private void showPaths() {
		// One proposed path per line, taken from each FileTarget's text.
		pathsLabel.setText(units().stream().map(unit -> unit.getOutputTarget().getTargetType().toString())
				.collect(Collectors.joining("\n")));
		getShell().layout(true, true);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Run", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		// Units are rebuilt here, so the job uses the fields as they are at Run.
		List<ScriptUnit> units = units();
		if (units.isEmpty()) {
			// Each problem shows in the check label and keeps the dialog open.
			checkLabel.setText("Add at least one unit.");
			return;
		}
		if (folderField.getText().isBlank()) {
			checkLabel.setText("Choose an output folder.");
			return;
		}
		// The id joins the name and the script text's hash, so the same name and text give the
		// same id.
		String scriptId = nameField.getText() + ":" + scriptField.getText().hashCode();
		ScriptNames.getInstance().setName(scriptId, nameField.getText());
		// Uses the executor set in open, so the dialog must be opened through open.
		executor.execute(new ScriptJob(scriptId, units), false);
		// The dialog closes only after the job has been handed to the executor.
		super.okPressed();
	}
}
