/*
 * Flattens an explain's executionStats: addStages walks the stage tree into a list, and parse
 * derives the indexes, warnings and collection-scan flag from that list and reads the totals,
 * while number turns missing values into -1.
 */
package t3.mcp.support;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bson.Document;

import t3.utils.explain.ExplainResult;

/**
 * Reads the executionStats of an explain: the totals, and the stages from the top one down to the scans.
 */
public final class ExecutionStatsParser {

	private ExecutionStatsParser() {
	}

	public static ExecutionStats parse(ExplainResult result) {
		// With no executionStats every total is -1 and the stage list is empty.
		Document stats = result.document().get("executionStats", new Document());
		List<ExecutionStage> stages = new ArrayList<>();
		// The order is depth first: a stage, then its inputStage, then each of its inputStages.
		addStages(stats.get("executionStages", Document.class), stages);
		Set<String> indexes = new LinkedHashSet<>();
		List<String> warnings = new ArrayList<>();
		boolean collScan = false;
		for (ExecutionStage stage : stages) {
			// A single COLLSCAN anywhere in the tree sets the flag.
			collScan |= "COLLSCAN".equals(stage.stage());
			if (stage.indexName() != null) {
				indexes.add(stage.indexName());
			}
			if ("SORT".equals(stage.stage())) {
				warnings.add("The query sorts in memory (SORT stage). An index on the sort fields avoids it.");
			}
		}
		long docsExamined = number(stats, "totalDocsExamined");
		// With no index, a docsExamined of 0 or -1 is no issue, while 500 documents examined is
		// one, as is any COLLSCAN.
		return new ExecutionStats(number(stats, "executionTimeMillis"), docsExamined,
				number(stats, "totalKeysExamined"), indexes, warnings,
				collScan || (indexes.isEmpty() && docsExamined > 0), collScan, stages);
	}

	private static void addStages(Document stage, List<ExecutionStage> stages) {
		if (stage == null) {
			return;
		}
		stages.add(new ExecutionStage(stage.getString("stage"), number(stage, "nReturned"),
				number(stage, "docsExamined"), number(stage, "keysExamined"),
				number(stage, "executionTimeMillisEstimate"), stage.getString("indexName")));
		addStages(stage.get("inputStage", Document.class), stages);
		for (Document input : stage.getList("inputStages", Document.class, List.of())) {
			addStages(input, stages);
		}
	}

	private static long number(Document document, String key) {
		return document.get(key) instanceof Number number ? number.longValue() : -1;
	}
}
