/*
 * Shows one check box per chart group of the tab, checked when its id is in the tab's selected
 * ids; on OK it replaces that set with the ids of the checked boxes and calls applySettings.
 */
package t3.dataman.gui.serverstatus;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * "Select Charts": a check box for each chart of the tab.
 */
class SettingsDialog extends Dialog {

	private final ServerStatusChartsTab tab;
	/**
	 * Insertion order follows the chart groups, so the new selection keeps that order.
	 */
	private final Set<Button> boxes = new LinkedHashSet<>();

	SettingsDialog(ServerStatusChartsTab tab, Shell shell) {
		super(shell);
		this.tab = tab;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Select Charts");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(1, false));
		for (ChartGroup group : tab.chartGroups) {
			Button box = new Button(area, SWT.CHECK);
			box.setText(group.title);
			box.setToolTipText(group.description);
			box.setSelection(tab.selectedChartIds.contains(group.id));
			// The id stays on the box so okPressed can map a checked box back to its chart.
			box.setData(group.id);
			boxes.add(box);
		}
		return area;
	}

	@Override
	protected void okPressed() {
		Set<Integer> selected = new LinkedHashSet<>();
		for (Button box : boxes) {
			if (box.getSelection()) {
				selected.add((Integer) box.getData());
			}
		}
		// A fresh set replaces the old one; with no box checked it is empty. It is assigned before
		// applySettings so that call reads it.
		tab.selectedChartIds = selected;
		tab.applySettings();
		// Closes the dialog only after the tab holds the new selection.
		super.okPressed();
	}
}
