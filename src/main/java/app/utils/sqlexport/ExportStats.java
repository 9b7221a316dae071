/*
 * Immutable snapshot of an export's totals: records processed, time spent, statements written and
 * their size in bytes.
 */
package app.utils.sqlexport;

import java.time.Duration;

public class ExportStats {

    private final long recordCount;
    private final Duration elapsed;
    private final long statementCount;
    private final long byteCount;

    /**
     * Takes the elapsed time in milliseconds and converts it to a Duration for the main
     * constructor.
     */
    public ExportStats(long recordCount, long elapsed, long statementCount, long byteCount) {
        this(recordCount, Duration.ofMillis(elapsed), statementCount, byteCount);
    }

    public ExportStats(long recordCount, Duration elapsed, long statementCount, long byteCount) {
        this.recordCount = recordCount;
        this.elapsed = elapsed;
        this.statementCount = statementCount;
        this.byteCount = byteCount;
    }

    public long getRecordCount() {
        return recordCount;
    }

    public Duration getElapsed() {
        return elapsed;
    }

    public long getStatementCount() {
        return statementCount;
    }

    public long getByteCount() {
        return byteCount;
    }

}
