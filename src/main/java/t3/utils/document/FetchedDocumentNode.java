package t3.utils.document;

import java.util.Date;

import org.bson.Document;

/**
 * A document read from the server, with the time it was read.
 */
public class FetchedDocumentNode extends DocumentNode {

	private final Date fetchTime;

	public FetchedDocumentNode(Document document, Date fetchTime) {
		super(document);
		this.fetchTime = fetchTime;
	}

	public Date getFetchTime() {
		return fetchTime;
	}
}
