/*
 * Holds a parsed shell `find`: the query, projection, sort, skip and limit are fixed at
 * construction, and optional cursor settings are filled in later by `applyOptions` from an options
 * document. Each option key absent from that document leaves the earlier value unchanged. The
 * `Optional` getters return empty for any option that was never set.
 */
package t3.utils.shell;

import com.mongodb.client.model.Collation;

import java.util.Optional;

import org.bson.BsonValue;
import org.bson.Document;
import org.bson.conversions.Bson;

import t3.utils.QueryParseException;
import t3.utils.QueryOptionParser;

public class ShellFindQueryInfo extends ShellQueryInfo {
    private final Document query;
    private final Document fields;
    private final Document sort;
    private final int skip;
    private final int limit;
    /**
     * Null means the option was not given; the same holds for each field below.
     */
    private Long maxTimeMs;
    private Boolean noCursorTimeout;
    private Boolean allowPartialResults;
    private Integer batchSize;
    private Collation collation;
    private BsonValue hint;
    private Bson max;
    private Bson min;
    private Boolean returnKey;
    private Boolean showRecordId;

    ShellFindQueryInfo(String database, String collection, Document query, Document fields, Document sort, int skip, int limit) {
        super(database, collection);
        this.query = query;
        this.fields = fields;
        this.sort = sort;
        this.skip = skip;
        this.limit = limit;
    }

    public Document getQuery() {
        return query;
    }

    public Document getFields() {
        return fields;
    }

    public Document getSort() {
        return sort;
    }

    public int getSkip() {
        return skip;
    }

    public int getLimit() {
        return limit;
    }

    public void applyOptions(Document options) throws QueryParseException {
        // `getDouble` casts the stored value, so it must be a Double. For example, 1500.6 rounds
        // to 1501.
        if (options.containsKey("maxTimeMS")) {
            this.maxTimeMs = Math.round(options.getDouble("maxTimeMS"));
        }

        if (options.containsKey("noCursorTimeout")) {
            this.noCursorTimeout = options.getBoolean("noCursorTimeout");
        }

        if (options.containsKey("allowPartialResults")) {
            this.allowPartialResults = options.getBoolean("allowPartialResults");
        }

        if (options.containsKey("batchSize")) {
            // The rounded value is narrowed to int; for example, 100.4 becomes 100.
            this.batchSize = (int) Math.round(options.getDouble("batchSize"));
        }

        if (options.containsKey("collation")) {
            // The collation must be a nested document; parsing it can throw `QueryParseException`.
            this.collation = QueryOptionParser.parseCollation(options.get("collation", Document.class));
        }

        if (options.containsKey("hint")) {
            // `parseHint` receives the whole options document; an empty result leaves the hint
            // null.
            this.hint = QueryOptionParser.parseHint(options).orElse(null);
        }

        if (options.containsKey("max")) {
            // `max` and `min` are taken as documents, stored without change.
            this.max = options.get("max", Document.class);
        }

        if (options.containsKey("min")) {
            this.min = options.get("min", Document.class);
        }

        if (options.containsKey("returnKey")) {
            this.returnKey = options.getBoolean("returnKey");
        }

        if (options.containsKey("showRecordId")) {
            this.showRecordId = options.getBoolean("showRecordId");
        }
    }

    public Optional<Long> getMaxTimeMs() {
        return Optional.ofNullable(maxTimeMs);
    }

    public Optional<Boolean> getNoCursorTimeout() {
        return Optional.ofNullable(noCursorTimeout);
    }

    public Optional<Boolean> getAllowPartialResults() {
        return Optional.ofNullable(allowPartialResults);
    }

    public Optional<Integer> getBatchSize() {
        return Optional.ofNullable(batchSize);
    }

    public Optional<Collation> getCollation() {
        return Optional.ofNullable(collation);
    }

    public Optional<BsonValue> getHint() {
        return Optional.ofNullable(hint);
    }

    public Optional<Bson> getMax() {
        return Optional.ofNullable(max);
    }

    public Optional<Bson> getMin() {
        return Optional.ofNullable(min);
    }

    public Optional<Boolean> getReturnKey() {
        return Optional.ofNullable(returnKey);
    }

    public Optional<Boolean> getShowRecordId() {
        return Optional.ofNullable(showRecordId);
    }

    @Override
    public String toString() {
        // Every field is printed, and unset options appear as null.
        return "ShellQueryInfo{" +
                "database='" + getDatabase() + '\'' +
                ", collection='" + getCollection() + '\'' +
                ", query=" + query +
                ", fields=" + fields +
                ", sort=" + sort +
                ", skip=" + skip +
                ", limit=" + limit +
                ", maxTimeMS=" + maxTimeMs +
                ", noCursorTimeout=" + noCursorTimeout +
                ", allowPartialResults=" + allowPartialResults +
                ", batchSize=" + batchSize +
                ", collation=" + collation +
                ", hint=" + hint +
                ", max=" + max +
                ", min=" + min +
                ", returnKey=" + returnKey +
                ", showRecordId=" + showRecordId +
                '}';
    }
}
