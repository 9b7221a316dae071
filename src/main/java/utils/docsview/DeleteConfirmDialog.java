/*
 * Asks the user to confirm a delete in a question-style message dialog. When the options allow, it
 * also adds a checkbox to the button bar for recording deleted documents in collection history,
 * and the checkbox writes its state back into the shared DialogOptions through
 * CheckboxSelectionListener.
 */
package utils.docsview;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.common.dialogs.DialogOptions;

public class DeleteConfirmDialog extends MessageDialog{

	DialogOptions options;
	
	public DeleteConfirmDialog(Shell parentShell,String dialogTitle,String dialogMessage,String[] dialogButtonLabels,DialogOptions options) {
		// No title image and a question icon; the first button label is the default.
		super(parentShell,dialogTitle,null,dialogMessage,MessageDialog.QUESTION,dialogButtonLabels,0);
		this.options=options;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent){
		// Makes the button bar span two columns of the dialog area and take spare width, so the
		// checkbox and spacer have room beside the buttons.
		Object layoutData=GridDataFactory.swtDefaults()
				.align(SWT.FILL,SWT.CENTER)
				.span(2,1)
				.grab(true,false)
				.create();
		parent.setLayoutData(layoutData);
		if(options.isHistoryOptionVisible()){
			//options checkbox
			Button opsCheckbox=new Button(parent,SWT.CHECK);
			// The checkbox can be toggled only when history is enabled and writable; otherwise it
			// shows isAddToHistory greyed out.
			boolean enabled=options.isHistoryEnabled()&&
					options.isHistoryWritable();
			opsCheckbox.setEnabled(enabled);
			opsCheckbox.setSelection(options.isAddToHistory());
			opsCheckbox.setText("Add documents deleted through this operation to Collection History.");
			layoutData=GridDataFactory.swtDefaults()
					.create();
			opsCheckbox.setLayoutData(layoutData);
			opsCheckbox.addSelectionListener(new CheckboxSelectionListener(this,opsCheckbox));
		}
		//spacer
		Label spacer=new Label(parent,SWT.NONE);
		layoutData=GridDataFactory.swtDefaults()
				.align(SWT.FILL,SWT.CENTER)
				.grab(true,false)
				.create();
		spacer.setLayoutData(layoutData);
		// Adds two columns for the checkbox and spacer before super runs, since JFace's
		// createButton adds one more column for each button it creates.
		GridLayout layout=(GridLayout)parent.getLayout();
		layout.numColumns+=2;
		layout.makeColumnsEqualWidth=false;
		super.createButtonsForButtonBar(parent);
	}
}
