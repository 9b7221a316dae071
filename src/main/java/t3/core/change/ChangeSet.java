package t3.core.change;

import java.util.LinkedHashSet;

/**
 * The keys of the changed documents, in the order found.
 */
public class ChangeSet extends LinkedHashSet<ChangeKey> {

	public static ChangeSet create() {
		return new ChangeSet();
	}
}
