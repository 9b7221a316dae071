/*
 * Finishes a document update on the viewer. On success it shows the result under the title,
 * assigns the document its id and refreshes it in the viewer; on failure a DocumentsPanelBase
 * viewer reverts the document. finishUpdate runs in both cases.
 */
package utils.docsview;

import t3.utils.document.DocumentModel;
import t3.utils.jobs.tasks.CancellableTask;

class DocumentUpdateTask extends CancellableTask{
    
	final ViewerPane viewer;
	final String title;
	final DocumentModel document;
	final String documentId;
	final DatabaseConnection database;
	
    @Override
    public void run(){
        // A disposed viewer returns early, which also skips finishUpdate.
        if(viewer.isDisposed())return;
        if(isSuccessful()){
            viewer.setResult(title,getResult());
            document.setId(documentId);
            viewer.updateDocument(document);
        }
        else if(viewer instanceof t3.desktop.views.panels.DocumentsPanelBase){
            ((t3.desktop.views.panels.DocumentsPanelBase)viewer).revertDocument(document);
        }
        viewer.finishUpdate();
    }

	DocumentUpdateTask(DatabaseConnection database,ViewerPane viewer,String title,DocumentModel document,String documentId){
		this.database=database;
		this.viewer=viewer;
		this.title=title;
		this.document=document;
		this.documentId=documentId;
	}
	
}
