package t3.data.collection.merge;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.bson.Document;

/**
 * The field names of two states of a document, those of the first state first.
 */
public class EntryMerger {

	public Collection<String> merge(Document previous, Document current) {
		Collection<String> fields = new LinkedHashSet<>();
		for (Document state : new Document[] { previous, current }) {
			if (state != null) {
				fields.addAll(state.keySet());
			}
		}
		return fields;
	}
}
