package utils.docsview;

import t3.utils.document.DocumentModel;

/**
 * A view of documents that takes the outcome of an update.
 */
public interface ViewerPane {

	boolean isDisposed();

	/**
	 * Shows the outcome of an operation; the result is the document as the server holds it now.
	 */
	void setResult(String title, Object result);

	void updateDocument(DocumentModel document);

	void finishUpdate();
}
