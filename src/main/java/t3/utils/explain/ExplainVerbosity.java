package t3.utils.explain;

/**
 * How much the server's explain tells.
 */
public enum ExplainVerbosity {
	/** The chosen plan and what running it did. */
	EXECUTION_STATS(com.mongodb.ExplainVerbosity.EXECUTION_STATS);

	private final com.mongodb.ExplainVerbosity driverVerbosity;

	ExplainVerbosity(com.mongodb.ExplainVerbosity driverVerbosity) {
		this.driverVerbosity = driverVerbosity;
	}

	public com.mongodb.ExplainVerbosity toDriver() {
		return driverVerbosity;
	}
}
