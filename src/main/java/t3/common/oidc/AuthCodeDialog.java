/*
 * Shows a modal notice that asks the user to finish signing in through a browser and displays a
 * one-time code. The message can carry HTML anchor tags, which become clickable links that open in
 * the browser. Next to the code are a read-only text field and a copy button, and the button's
 * listener reads the dialog's code field. Cancel is the only button.
 */
package t3.common.oidc;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.dataman.gui.MainWindow;
import t3.utils.gui.icons.Icon;
import t3.utils.gui.icons.IconCache;
import org.eclipse.jface.layout.GridLayoutFactory;
import t3.utils.swt.SwtHelper;
import t3.utils.swt.WidgetFactory;

class AuthCodeDialog extends MessageDialog {

	final String code;
	
	public AuthCodeDialog(String message, String code) {
		// The null image argument with the INFORMATION kind makes MessageDialog use its standard
		// information icon. Cancel is the only button and is the default at index 0.
		super(MainWindow.getShell(), "Browser authentication needed", null,
		                message, MessageDialog.INFORMATION, new String[] {IDialogConstants.CANCEL_LABEL }, 0);
		this.code = code;
	}
	
	
	/**
	 * Replaces MessageDialog's usual message label with a Link, so that anchor tags in the message
	 * can be clicked. It then adds the code row below. When message is null, only the icon is
	 * created and the code is never shown.
	 */
	@Override
	protected Control createMessageArea(Composite composite) {
	    // create image
	    Image image = getImage();
	    if (image != null) {
	        imageLabel = new Label(composite, SWT.NULL);
	        // Matches the icon's background to the label, so it blends with the dialog's colour.
	        image.setBackground(imageLabel.getBackground());
	        imageLabel.setImage(image);
	        GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.BEGINNING).applyTo(imageLabel);
	    }
	
	    // create message
	    if (message != null) {
	        Composite text = new Composite(composite, SWT.NONE);
	        // The width hint keeps the message area at least the JFace minimum message width,
	        // converted from dialog units to pixels, so wrapped text is not squeezed.
	        text.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).hint(convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH), SWT.DEFAULT).create());
	        
	        text.setLayout(GridLayoutFactory.fillDefaults().create());
	        Link link = new Link(text, getMessageLabelStyle());
	        link.setText(message);
	        link.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).create());
	        
	        SwtHelper.openLinksInBrowser(link);
	        
	        Composite codeArea = new Composite(text, SWT.NONE);
	        codeArea.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
	        
	        // Two columns of unequal width: the text field grabs the spare space and the toolbar
	        // keeps its natural size.
	        codeArea.setLayout(GridLayoutFactory.swtDefaults().margins(0, 0).numColumns(2).equalWidth(false).create());

			Text codeText = new Text(codeArea, SWT.BORDER);
			codeText.setText(code);
			// Not editable, but the text can still be selected and copied by hand.
			codeText.setEditable(false);
			codeText.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
	        
	        ToolBar toolBar = (ToolBar) WidgetFactory.TOOL_BAR.create(codeArea);
	        toolBar.setLayoutData(GridDataFactory.swtDefaults().grab(false, false).create());
	        
	        ToolItem copyButton = new ToolItem(toolBar, SWT.PUSH);
	        copyButton.setImage(IconCache.get(Icon.Copy));
	        
	        copyButton.setToolTipText("Copy Code");
	        copyButton.addSelectionListener(new CopyCodeListener(this));
	        
	    }
	    // Returns the parent composite that was passed in, not the new message composite.
	    return composite;
	}
}
