/*
 * Contract for the sink an export feeds records into, which also exposes its schema mapping,
 * statistics, record session and the statements deferred to the end.
 */
package app.utils.sqlexport;

import java.util.List;

import t3.utils.mongo.execution.pipeline.RecordSink;
import t3.utils.sqlexport.mongomappings.MongoSchemaMapping;
import t3.utils.sqlexport.mongomappings.SqlRecordSession;

public interface ExportContext extends RecordSink {

    MongoSchemaMapping getMongoSchemaMapping();

    ExportStats getStats();

    SqlRecordSession getRecordSession();

    List getDeferredStatements();

}
