/*
 * Describes one element of a query plan for display: its owning stage, type, display name and hint
 * text. The static explain method builds the hint text from a fixed table of stage names and uses
 * a generic sentence for names not in the table. getHint wraps the type and explanation in a new
 * EditTarget on every call.
 */
package t3.utils.explain;

import java.util.Map;

import t3.utils.explain.visual.EditTarget;

/**
 * An element of a query plan: a stage, or the collection or index a stage reads.
 */
public class PlanNode {

	/**
	 * Map.ofEntries makes an immutable map and rejects duplicate keys when the class loads, so
	 * adding a stage name twice fails at startup of this class.
	 */
	private static final Map<String, String> STAGES = Map.ofEntries(
			Map.entry("COLLSCAN", "Collection scan: reads every document of the collection. An index on the queried fields avoids it."),
			Map.entry("IXSCAN", "Index scan: walks the keys of an index within the bounds of the query."),
			Map.entry("FETCH", "Fetch: reads the documents that the index keys point to, and filters them."),
			Map.entry("SORT", "In-memory sort: sorts the documents, because no index gives their order."),
			Map.entry("LIMIT", "Limit: passes on no more than the given number of documents."),
			Map.entry("SKIP", "Skip: leaves out the given number of documents."),
			Map.entry("PROJECTION_SIMPLE", "Projection: keeps or removes the given fields of each document."),
			Map.entry("PROJECTION_DEFAULT", "Projection: shapes each document as the projection says."),
			Map.entry("PROJECTION_COVERED", "Covered projection: builds the documents from the index keys alone."),
			Map.entry("IDHACK", "Lookup by _id: finds the document through the _id index at once."),
			Map.entry("EOF", "End of stream: the collection does not exist, so no document is returned."),
			Map.entry("OR", "Or: joins the results of its inputs, one for each clause of an $or."),
			Map.entry("SORT_MERGE", "Sort merge: merges inputs that are each sorted into one sorted stream."),
			Map.entry("COUNT_SCAN", "Count scan: counts index keys without reading the documents."),
			Map.entry("SHARDING_FILTER", "Sharding filter: leaves out documents that this shard does not own."),
			Map.entry("FAILURE", "The explain did not run to the end."));

	private final PlanStage stage;
	private final String type;
	private final String displayName;
	private final String explanation;

	public PlanNode(PlanStage stage, String type, String displayName, String explanation) {
		this.stage = stage;
		this.type = type;
		this.displayName = displayName;
		this.explanation = explanation;
	}

	static String explain(String stageName, String detail) {
		// A stage name missing from the table gets the generic sentence.
		String text = STAGES.getOrDefault(stageName, "A stage of the query plan.");
		// Only FAILURE appends the detail. For example, FAILURE with the detail "ns not found"
		// gives the table text, a space, then that message; other stages ignore the detail.
		return "FAILURE".equals(stageName) ? text + " " + detail : text;
	}

	/**
	 * The stage this element belongs to.
	 */
	public PlanStage getStage() {
		return stage;
	}

	public String getType() {
		return type;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * The hint shown for this element: its tooltip and its "What's this?" text.
	 */
	public EditTarget getHint() {
		// A new EditTarget on each call, built from the type and explanation, not from the display
		// name.
		return new EditTarget(type, explanation);
	}
}
