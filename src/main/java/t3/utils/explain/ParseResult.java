package t3.utils.explain;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * A query plan read from the server's explain output: its root stage, its total time and the
 * errors of a failed explain, whose root stage then holds the message.
 */
public class ParseResult {

	private final PlanStage rootStage;
	private final List<String> errors;
	private final long duration;

	private ParseResult(PlanStage rootStage, List<String> errors, long duration) {
		this.rootStage = rootStage;
		this.errors = errors;
		this.duration = duration;
	}

	/**
	 * Reads the output of explain on a find, in the queryPlanner or executionStats verbosity.
	 */
	public static ParseResult parse(Document explain) {
		if (explain.get("ok") instanceof Number ok && ok.doubleValue() != 1) {
			return failure(String.valueOf(explain.get("errmsg")));
		}
		Document planner = explain.get("queryPlanner", new Document());
		String namespace = planner.getString("namespace");
		Document stats = explain.get("executionStats", Document.class);
		Document plan = stats != null ? stats.get("executionStages", Document.class) : null;
		if (plan == null && planner.get("winningPlan") instanceof Document winning) {
			plan = winning.get("queryPlan") instanceof Document queryPlan ? queryPlan : winning;
		}
		if (plan == null) {
			return failure("The explain output holds no plan");
		}
		List<String> errors = new ArrayList<>();
		if (stats != null && Boolean.FALSE.equals(stats.getBoolean("executionSuccess"))) {
			errors.add(String.valueOf(stats.get("errorMessage")));
		}
		long duration = stats != null && stats.get("executionTimeMillis") instanceof Number n ? n.longValue() : -1;
		return new ParseResult(new PlanStage(plan, plan.getString("stage"), PlanStage.detail(plan), namespace), errors, duration);
	}

	/**
	 * The result of an explain that could not run.
	 */
	public static ParseResult failure(String message) {
		Document error = new Document("ok", 0).append("errmsg", message);
		return new ParseResult(new PlanStage(error, "FAILURE", message, null), List.of(message), -1);
	}

	public PlanStage getRootStage() {
		return rootStage;
	}

	public boolean hasErrors() {
		return !errors.isEmpty();
	}

	public List<String> getErrors() {
		return errors;
	}

	/**
	 * The total time of the query in milliseconds, or -1 where the output does not say.
	 */
	public long getDuration() {
		return duration;
	}
}
