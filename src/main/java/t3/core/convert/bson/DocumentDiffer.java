package t3.core.convert.bson;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.bson.Document;

import t3.core.history.entry.updated.UpdateEntry;

/**
 * Rebuilds document states from an update entry.
 */
public final class DocumentDiffer {

	private DocumentDiffer() {
	}

	/**
	 * The current document with the entry's update undone: the fields the update changed get their value before it
	 * (or go when they had none); the other fields stay as they are now.
	 */
	public static Document diff(UpdateEntry entry, Document current) {
		Document previous = new Document(current);
		Set<String> fields = new LinkedHashSet<>(entry.getBefore().keySet());
		fields.addAll(entry.getAfter().keySet());
		for (String field : fields) {
			if (!Objects.equals(entry.getBefore().get(field), entry.getAfter().get(field))) {
				if (entry.getBefore().containsKey(field)) {
					previous.put(field, entry.getBefore().get(field));
				} else {
					previous.remove(field);
				}
			}
		}
		return previous;
	}

	public static DocumentPair toPair(UpdateEntry entry) {
		return new DocumentPair(entry.getBefore(), entry.getAfter());
	}
}
