/*
 * Stand-in for a MongoDB server (stubs/mongo-server): the explain command of a find. The find runs for real on
 * the data; the plan is the one MongoDB would pick on these indexes (IXSCAN + FETCH when an index starts with the
 * filter's first field, else COLLSCAN), with the counts and times of this run.
 */
package stubs.mongo;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.backend.Index;
import de.bwaldvogel.mongo.backend.IndexKey;
import de.bwaldvogel.mongo.backend.QueryParameters;
import de.bwaldvogel.mongo.bson.Document;

/** One explain of a find command. */
class Explain {

	private final StubBackend backend;
	private final String databaseName;
	private final Document query;

	Explain(StubBackend backend, String databaseName, Document query) {
		this.backend = backend;
		this.databaseName = databaseName;
		this.query = query;
	}

	Document run() {
		Document find = (Document) query.get("explain");
		if (!find.containsKey("find")) {
			throw StubBackend.error(2, "BadValue", "explain of " + find.keySet().iterator().next() + " is not supported");
		}
		String collectionName = String.valueOf(find.get("find"));
		Document filter = (Document) find.getOrDefault("filter", new Document());
		Document sort = (Document) find.getOrDefault("sort", new Document());
		Document projection = (Document) find.getOrDefault("projection", new Document());
		int skip = ((Number) find.getOrDefault("skip", 0)).intValue();
		int limit = Math.abs(((Number) find.getOrDefault("limit", 0)).intValue());
		MongoCollection<?> collection = backend.resolveDatabase(databaseName).resolveCollection(collectionName, false);

		long start = System.nanoTime();
		String field = filter.keySet().stream().filter(key -> !key.startsWith("$")).findFirst().orElse(null);
		Index<?> index = collection == null || field == null ? null : collection.getIndexes().stream()
				.filter(candidate -> candidate.getKeys().get(0).getKey().equals(field)).findFirst().orElse(null);
		int scanned = collection == null ? 0 : index != null ? size(collection, new Document(field, filter.get(field)), 0, 0)
				: collection.count();
		int matched = collection == null ? 0 : size(collection, filter, 0, 0);
		int returned = collection == null ? 0 : size(collection, new Document("$query", filter).append("$orderby", sort), skip, limit);
		long millis = (System.nanoTime() - start) / 1_000_000;

		Document stage;
		if (index != null) {
			Document keyPattern = new Document();
			for (IndexKey key : index.getKeys()) {
				keyPattern.put(key.getKey(), key.isAscending() ? 1 : -1);
			}
			Document ixscan = stage("IXSCAN", scanned, millis).append("keyPattern", keyPattern)
					.append("indexName", index.getName()).append("isMultiKey", false).append("isUnique", index.isUnique())
					.append("direction", "forward").append("keysExamined", scanned);
			Document rest = new Document(filter);
			rest.remove(field);
			stage = stage("FETCH", matched, millis);
			if (!rest.isEmpty()) {
				stage.append("filter", rest);
			}
			stage.append("docsExamined", scanned).append("inputStage", ixscan);
		} else {
			stage = stage("COLLSCAN", matched, millis);
			if (!filter.isEmpty()) {
				stage.append("filter", filter);
			}
			stage.append("direction", "forward").append("docsExamined", scanned);
		}
		int n = matched;
		if (!sort.isEmpty()) {
			n = limit > 0 ? Math.min(n, skip + limit) : n;
			stage = stage("SORT", n, millis).append("sortPattern", sort).append("type", "simple").append("inputStage", stage);
		}
		if (skip > 0) {
			n = Math.max(0, n - skip);
			stage = stage("SKIP", n, millis).append("skipAmount", skip).append("inputStage", stage);
		}
		if (limit > 0) {
			n = Math.min(n, limit);
			stage = stage("LIMIT", n, millis).append("limitAmount", limit).append("inputStage", stage);
		}
		if (!projection.isEmpty()) {
			boolean simple = projection.values().stream().allMatch(v -> v instanceof Number || v instanceof Boolean);
			stage = stage(simple ? "PROJECTION_SIMPLE" : "PROJECTION_DEFAULT", returned, millis)
					.append("transformBy", projection).append("inputStage", stage);
		}

		InetSocketAddress address = backend.getAddress();
		Document result = new Document("explainVersion", "1").append("queryPlanner", new Document("plannerVersion", 1)
				.append("namespace", databaseName + "." + collectionName).append("indexFilterSet", false)
				.append("parsedQuery", filter).append("winningPlan", plan(stage)).append("rejectedPlans", List.of()));
		if (!"queryPlanner".equals(query.get("verbosity"))) {
			result.append("executionStats", new Document("executionSuccess", true).append("nReturned", returned)
					.append("executionTimeMillis", millis).append("totalKeysExamined", index != null ? scanned : 0)
					.append("totalDocsExamined", scanned).append("executionStages", stage));
		}
		Document command = new Document(find);
		command.put("$db", databaseName);
		return result.append("command", command)
				.append("serverInfo", new Document("host", address.getHostString()).append("port", address.getPort())
						.append("version", StubBackend.VERSION).append("gitVersion", ""))
				.append("ok", 1.0);
	}

	private static int size(MongoCollection<?> collection, Document query, int skip, int limit) {
		int n = 0;
		for (Document ignored : collection.handleQuery(new QueryParameters(query, skip, limit))) {
			n++;
		}
		return n;
	}

	private static Document stage(String name, int returned, long millis) {
		return new Document("stage", name).append("nReturned", returned).append("executionTimeMillisEstimate", millis)
				.append("works", returned + 1).append("advanced", returned).append("isEOF", true);
	}

	/** The winning plan: the stages without their run statistics. */
	private static Document plan(Document stage) {
		Document plan = new Document();
		for (String key : stage.keySet()) {
			switch (key) {
			case "nReturned", "executionTimeMillisEstimate", "works", "advanced", "isEOF", "docsExamined", "keysExamined":
				break;
			case "inputStage":
				plan.put(key, plan((Document) stage.get(key)));
				break;
			default:
				plan.put(key, stage.get(key));
			}
		}
		return plan;
	}
}
