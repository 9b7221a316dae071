/*
 * Edits keyboard shortcuts in a working copy. The constructor copies each command's key
 * combinations into combinations. The tree shows them under nested category items, and edits
 * change only that map until okPressed stores it. Typing in the filter rebuilds the tree, and
 * selecting a command shows its keys in the key field. There, a key press or the Default button
 * goes through rebind, which updates the map, the row and the field together.
 */
package t3.dataman.gui;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.shortcut.KeyAccelerator;
import t3.utils.shortcut.KeyBindingIds;
import t3.utils.shortcut.ShortcutCategory;
import t3.utils.shortcut.ShortcutSearch;

/**
 * Tools > Keyboard Shortcuts...: the shortcuts by category, filtered by text. A key pressed in the key field
 * becomes the selected command's shortcut; OK saves the shortcuts in the settings.
 */
public class KeyboardShortcutsDialog extends Dialog {

	/**
	 * Holds an entry for every KeyBindingIds value from construction on, so format can call get
	 * for any real id without a null check.
	 */
	private final Map<KeyBindingIds, List<KeyAccelerator>> combinations = new EnumMap<>(KeyBindingIds.class);

	Text filterField;
	Tree tree;
	Text keyField;

	public KeyboardShortcutsDialog(Shell parent) {
		super(parent);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		for (KeyBindingIds id : KeyBindingIds.values()) {
			combinations.put(id, id.getKeyCombinations());
		}
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Keyboard Shortcuts");
	}

	@Override
	protected Point getInitialSize() {
		return new Point(600, 500);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(3, false));
		filterField = new Text(area, SWT.SEARCH | SWT.ICON_CANCEL | SWT.BORDER);
		filterField.setMessage("Type to filter");
		GridDataFactory.fillDefaults().span(3, 1).grab(true, false).applyTo(filterField);
		filterField.addModifyListener(e -> fillTree());

		tree = new Tree(area, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		tree.setHeaderVisible(true);
		new TreeColumn(tree, SWT.LEFT).setText("Command");
		new TreeColumn(tree, SWT.LEFT).setText("Shortcut");
		tree.getColumn(0).setWidth(320);
		tree.getColumn(1).setWidth(200);
		GridDataFactory.fillDefaults().span(3, 1).grab(true, true).applyTo(tree);
		// keyField is assigned further down in this method, before the dialog is shown, so no
		// selection event can reach this listener while it is still null.
		tree.addListener(SWT.Selection, e -> keyField.setText(format(selected())));

		new Label(area, SWT.NONE).setText("Press a key:");
		keyField = new Text(area, SWT.BORDER | SWT.READ_ONLY);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(keyField);
		// Tab, Return and Escape are captured too instead of moving the focus or closing the dialog.
		keyField.addListener(SWT.Traverse, e -> e.doit = false);
		keyField.addListener(SWT.KeyDown, e -> {
			// Stops the key from acting on the field itself; the SWT event is wrapped as a
			// KeyEvent for KeyAccelerator.
			e.doit = false;
			capture(new KeyEvent(e));
		});
		Button defaults = new Button(area, SWT.PUSH);
		defaults.setText("&Default");
		defaults.addListener(SWT.Selection, e -> {
			KeyBindingIds id = selected();
			if (id != null)
				rebind(id, id.getDefaultKeyCombinations());
		});
		fillTree();
		return area;
	}

	private void capture(KeyEvent event) {
		KeyAccelerator stroke = KeyAccelerator.fromEvent(event);
		// The field always shows the pressed stroke, but a stroke without a key code, or a press
		// with no command row selected, binds nothing.
		keyField.setText(stroke.formatAccelerator());
		KeyBindingIds id = selected();
		if (stroke.hasKeyCode() && id != null)
			rebind(id, List.of(stroke));
	}

	/**
	 * Both callers check selected() for null first, which means exactly one command row is
	 * selected, so getSelection()[0] is that row; column 1 is the Shortcut column.
	 */
	private void rebind(KeyBindingIds id, List<KeyAccelerator> list) {
		combinations.put(id, list);
		tree.getSelection()[0].setText(1, format(id));
		keyField.setText(format(id));
	}

	private KeyBindingIds selected() {
		TreeItem[] selection = tree.getSelection();
		// Category rows carry no data, so selecting one gives null, just as an empty selection
		// does.
		return selection.length == 1 && selection[0].getData() instanceof KeyBindingIds id ? id : null;
	}

	private String format(KeyBindingIds id) {
		// Several combinations join with ", ", so a command with two combinations shows as "A, B".
		return id == null ? ""
				: combinations.get(id).stream().map(KeyAccelerator::formatAccelerator).collect(Collectors.joining(", "));
	}

	private void fillTree() {
		// Rebuilt from scratch on each filter change; the categories map is local, so category
		// items are recreated with the rows and a category appears only if one of its commands
		// matches.
		tree.removeAll();
		Map<ShortcutCategory, TreeItem> categories = new LinkedHashMap<>();
		for (KeyBindingIds id : ShortcutSearch.filterByText(List.of(KeyBindingIds.values()), filterField.getText())) {
			TreeItem item = new TreeItem(categoryItem(id.getCategory(), categories), SWT.NONE);
			item.setData(id);
			item.setText(new String[] { id.getDescription(), format(id) });
		}
		// Every category item, nested ones included, is expanded so all matching commands are
		// visible at once.
		categories.values().forEach(item -> item.setExpanded(true));
	}

	/**
	 * Creates missing ancestors first by recursion, so a subcategory item lands under its parent's
	 * item; the map keeps each category to one item per rebuild.
	 */
	private TreeItem categoryItem(ShortcutCategory category, Map<ShortcutCategory, TreeItem> categories) {
		TreeItem item = categories.get(category);
		if (item == null) {
			item = category.getParent() == null ? new TreeItem(tree, SWT.NONE)
					: new TreeItem(categoryItem(category.getParent(), categories), SWT.NONE);
			item.setText(category.getDisplayString());
			categories.put(category, item);
		}
		return item;
	}

	@Override
	protected void okPressed() {
		// The map is stored only on OK; Cancel discards the working copy.
		KeyBindingIds.storeKeyCombinations(combinations);
		super.okPressed();
	}
}
