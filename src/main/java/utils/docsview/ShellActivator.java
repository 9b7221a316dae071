/*
 * A Runnable that, when run, forces the given JFace window's shell to become the active, focused
 * shell.
 */
package utils.docsview;

import org.eclipse.jface.window.Window;

class ShellActivator implements Runnable{

	public void run(){
		window.getShell().forceActive();
	}

	ShellActivator(DocumentsPanel owner,Window window){
		this.owner=owner;
		this.window=window;
	}

	final Window window;
	final DocumentsPanel owner;
	
}
