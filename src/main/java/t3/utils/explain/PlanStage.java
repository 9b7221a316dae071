package t3.utils.explain;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import t3.utils.explain.plan.model.nodes.IndexNode;
import t3.utils.explain.plan.model.nodes.TableNode;

/**
 * One stage of a query plan, read from its part of the explain output.
 */
public class PlanStage {

	private final Document document;
	private final String name;
	private final PlanNode node;
	private final PlanNode source;
	private final List<PlanStage> inputStages = new ArrayList<>();

	PlanStage(Document document, String name, String detail, String namespace) {
		this.document = document;
		this.name = name;
		this.node = new PlanNode(this, name, detail, PlanNode.explain(name, detail));
		if (document.containsKey("indexName")) {
			source = new IndexNode(this, document.getString("indexName"), document.get("keyPattern", new Document()).toJson());
		} else if ("COLLSCAN".equals(name)) {
			source = new TableNode(this, namespace);
		} else {
			source = null;
		}
		for (Object input : inputs(document)) {
			if (input instanceof Document stage) {
				inputStages.add(new PlanStage(stage, stage.getString("stage"), detail(stage), namespace));
			}
		}
	}

	static String detail(Document stage) {
		for (String key : new String[] { "indexName", "sortPattern", "limitAmount", "skipAmount", "transformBy", "filter" }) {
			if (stage.containsKey(key)) {
				Object value = stage.get(key);
				return key.replace("Amount", "") + ": " + (value instanceof Document d ? d.toJson() : value);
			}
		}
		return "";
	}

	private static List<?> inputs(Document stage) {
		if (stage.get("inputStage") instanceof Document input) {
			return List.of(input);
		}
		return stage.get("inputStages") instanceof List<?> list ? list : List.of();
	}

	public String getName() {
		return name;
	}

	/**
	 * This stage's part of the explain output, its input stages included.
	 */
	public Document getDocument() {
		return document;
	}

	/**
	 * The documents this stage returned, or -1 where the output does not say.
	 */
	public long getDocumentCount() {
		return getLong("nReturned");
	}

	public long getDocsExamined() {
		return getLong("docsExamined");
	}

	public long getKeysExamined() {
		return getLong("keysExamined");
	}

	public long getTimeMillis() {
		return getLong("executionTimeMillisEstimate");
	}

	private long getLong(String key) {
		return document.get(key) instanceof Number n ? n.longValue() : -1;
	}

	public List<PlanStage> getInputStages() {
		return inputStages;
	}

	/**
	 * The stage itself as a plan node.
	 */
	public PlanNode getNode() {
		return node;
	}

	/**
	 * The collection or index the stage reads, or null.
	 */
	public PlanNode getSource() {
		return source;
	}
}
