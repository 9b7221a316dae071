/*
 * Holds one export unit's configuration: a MongoDB source collection, a SQL target that is either
 * a database or a script file depending on the job, the schema mapping, and settings for
 * incremental runs keyed on a tracked field. Setters fire property-change events for observers,
 * while id changes go to a separate listener list. Before a run, validate collects errors. During
 * the run, createQueryCursor builds the source query, resuming above the last recorded value, and
 * createRecordCallback reports each mapped document's field value with per-table counts to
 * PyloTracker. toMap and fromMap persist the unit as a versioned map.
 */
package app.utils.sqlexport;

import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.eclipse.jface.viewers.StyledString;
import org.pmw.tinylog.Logger;

import t3.common.config.settings.CursorSettings;
import t3.dataman.gui.ConnectionStyler;
import t3.dataman.gui.DataManApp;
import t3.dataman.gui.model.PropertyChangeModel;
import t3.utils.ArgumentFormatter;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.runner.ScriptRunner;
import t3.utils.document.DocumentModel;
import t3.utils.document.DocumentNode;
import t3.utils.mongo.BsonConverter;
import t3.utils.mongo.execution.PathUtils;
import t3.utils.mongo.execution.incremental.IncrementalExportUnit;
import t3.utils.mongo.execution.incremental.PyloTracker;
import t3.utils.mongo.execution.incremental.ResumeState;
import t3.utils.mongo.execution.incremental.UnitIdListener;
import t3.utils.mongo.execution.pipeline.ExportRecordHandler;
import t3.utils.mongo.execution.source.QuerySource;
import t3.utils.y.g.b.ShellParser;
import t3.utils.query.cursor.FindQuery;
import t3.utils.sqlexport.mongomappings.MongoSchemaMapping;
import t3.utils.sqlexport.relational.SqlTable;
import t3.utils.sqlexport.relational.TableStatistics;
import t3.utils.sqlexport.relational.TypeMapping;

public class ExportUnit extends PropertyChangeModel implements IncrementalExportUnit {

    /**
     * toMap writes this as "version", and fromMap accepts only maps carrying exactly this value.
     */
    private static final int FORMAT_VERSION = 1;

    /**
     * The containing job.
     */
    private final transient ExportJob job;

    /**
     * Name of source database.
     */
    private String sourceDatabase;

    /**
     * Name of source collection.
     */
    private String sourceCollection;

    /**
     * SQL target database.
     */
    private String targetDatabase;

    /**
     * Script file used when the job does not target a database; getTargetLocation and validate
     * choose between this and targetDatabase.
     */
    private String targetFilePath;

    /**
     * Mapping of the source schema to the target database.
     */
    private MongoSchemaMapping mongoSchemaMapping;

    /**
     * Whether the export unit is included in the job.
     */
    private boolean includedInJob;

    /**
     * Whether incremental execution is enabled for the export unit.
     */
    private boolean incrementalExecutionEnabled;

    /**
     * Field name used for incremental execution.
     */
    private String pyloFieldName;

    /**
     * Only regenerateId notifies these listeners; the property setters use the separate
     * property-change events instead.
     */
    private List<UnitIdListener> listeners = new LinkedList<>();

    /**
     * Random at construction and replaced by fromMap when the map holds an id, so a saved unit
     * keeps its identity; createRecordCallback records tracked values under it.
     */
    private UUID id;

    /**
     * Defaults are: included in the job, a fresh random id, and "_id" as the tracked field;
     * fromMap keeps any of these whose entry is absent.
     */
    public ExportUnit(ExportJob job) {
        this.job = job;
        this.includedInJob = true;
        this.id = UUID.randomUUID();
        this.pyloFieldName = "_id";
    }

    /**
     * Reset the id of the export unit.
     */
    public void regenerateId() {
        final UUID oldId = this.id;
        this.id = UUID.randomUUID();
        // Listeners receive both the old and the new id.
        fireIdChanged(oldId, this.id);
    }

    public ExportJob getJob() {
        return job;
    }

    private ConnectionOptions getSourceConnection() {
        // Both lookups take the connection the manager returns for the job's connection id and
        // cast it to ConnectionOptions.
        return (ConnectionOptions) ConnectionManager.getInstance().getConnection(job.getSourceConnectionId());
    }

    private ConnectionOptions getTargetConnection() {
        return (ConnectionOptions) ConnectionManager.getInstance().getConnection(job.getTargetConnectionId());
    }

    public String getSourceDatabase() {
        return sourceDatabase;
    }

    public StyledString getStyledSourceDatabase() {
        return ConnectionStyler.styleDatabase(getSourceConnection(), sourceDatabase);
    }

    public void setSourceDatabase(String sourceDatabase) {
        this.sourceDatabase = sourceDatabase;
        firePropertyChanged(ExportUnitProperty.SourceDatabase);
    }

    public String getSourceCollection() {
        return sourceCollection;
    }

    public StyledString getStyledSourceCollection() {
        return ConnectionStyler.styleCollection(getSourceConnection(), sourceDatabase, sourceCollection);
    }

    public void setSourceCollection(String sourceCollection) {
        this.sourceCollection = sourceCollection;
        firePropertyChanged(ExportUnitProperty.SourceCollection);
    }

    public String getTargetDatabase() {
        return targetDatabase;
    }

    public StyledString getStyledTargetDatabase() {
        return ConnectionStyler.styleDatabase(getTargetConnection(), targetDatabase);
    }

    public void setTargetDatabase(String targetDatabase) {
        this.targetDatabase = targetDatabase;
        firePropertyChanged(ExportUnitProperty.TargetDatabase);
    }

    public String getTargetFilePath() {
        return targetFilePath;
    }

    public String getTargetFileName() {
        // Only the name part of the path goes to ExportJob.toDisplayFileName; a null path throws
        // in the File constructor.
        return ExportJob.toDisplayFileName(new File(getTargetFilePath()).getName());
    }

    public void setTargetFilePath(String targetFilePath) {
        this.targetFilePath = targetFilePath;
        firePropertyChanged(ExportUnitProperty.TargetFilePath);
    }

    public MongoSchemaMapping getMongoSchemaMapping() {
        return mongoSchemaMapping;
    }

    public void setMongoSchemaMapping(MongoSchemaMapping mongoSchemaMapping) {
        // When a mapping is being replaced, the registry's entry for the old mapping supplies its
        // type mapping to the new one. The new mapping is then refreshed and given the job's
        // mapping options. The first assignment, when the field is still null, skips all this and
        // takes the new mapping as it is.
        if (null != this.mongoSchemaMapping) {
            final TypeMapping oldTypes = DataManApp.getInstance().getWorkspace().getMappingRegistry()
                    .findMapping(this.mongoSchemaMapping).getRelationalModel().getSettings().getTypeMapping();
            mongoSchemaMapping.getRelationalModel().getSettings().setTypeMapping(oldTypes);
            mongoSchemaMapping.refresh();
            mongoSchemaMapping.applyMappingOptions(getJob().getMappingOptions());
        }
        this.mongoSchemaMapping = mongoSchemaMapping;
        firePropertyChanged(ExportUnitProperty.MongoSchemaMapping);
    }

    public boolean isIncludedInJob() {
        return includedInJob;
    }

    public void setIncludedInJob(boolean includedInJob) {
        this.includedInJob = includedInJob;
        firePropertyChanged(ExportUnitProperty.IncludeInJob);
    }

    /**
     * Apply the given mapping options to the schema mapping.
     */
    public void applyMappingOptions(Map mappingOptions) {
        // Delegates straight to the current mapping, so a mapping must already be set.
        mongoSchemaMapping.applyMappingOptions(mappingOptions);
    }

    @Override // IncrementalExportUnit
    public boolean isIncrementalExecutionEnabled() {
        return incrementalExecutionEnabled;
    }

    @Override
    public void setIncrementalExecutionEnabled(boolean isEnabled) {
        // Unlike the other setters, this one fires no property-change event.
        this.incrementalExecutionEnabled = isEnabled;
    }

    /**
     * @return PYLO field name (may be null or blank).
     */
    @Override // IncrementalExportUnit
    public String getPyloFieldName() {
        return pyloFieldName;
    }

    @Override
    public void setPyloFieldName(String pyloFieldName) {
        this.pyloFieldName = pyloFieldName;
        firePropertyChanged(ExportUnitProperty.PyloField);
    }

    @Override
    public void addListener(UnitIdListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeListener(UnitIdListener listener) {
        this.listeners.remove(listener);
    }

    private void fireIdChanged(final UUID oldId, final UUID newId) {
        // Listeners are called in the order they were added, on the caller's thread.
        this.listeners.forEach(
                (final UnitIdListener listener) -> listener.handleUnitIdChanged(oldId, newId));
    }

    @Override
    public UUID getId() {
        return id;
    }

    public String getSourceQualifiedName() {
        // Joins the two names with a dot; a null part appears as the text "null".
        return sourceDatabase + "." + sourceCollection;
    }

    /**
     * Returns every problem found rather than stopping at the first, and an empty list means the
     * unit passed. The namespace check uses the given connection info. Which target check runs
     * depends on whether the job writes to a database or to a file.
     */
    final List validate(ConnectionInfo connectionInfo) {
        List rv = new ArrayList<>();

        // Perform a before-execution validation of this export-unit
        // and return a list of errors.
        if (mongoSchemaMapping == null) {
            rv.add(new ValidationError("No root mapping present", "No root mapping present. Every export unit must have a root mapping."));
        }

        // Each name validator may yield several messages, and each becomes its own error under a
        // shared title.
        ArgumentFormatter.validateDatabaseName(sourceDatabase).forEach((error) -> {
            rv.add(new ValidationError("Invalid MongoDB database name", error));
        });

        ArgumentFormatter.validateCollectionName(sourceCollection).forEach((error) -> {
            rv.add(new ValidationError("Invalid MongoDB collection name", error));
        });

        // The combined namespace check yields at most one error.
        ArgumentFormatter.validateNamespace(connectionInfo, sourceDatabase,
                sourceCollection).ifPresent((error) -> {
                    rv.add(new ValidationError("Invalid collection name", error));
                });

        if (job.isTargetDatabase()) {
            if (StringUtils.isBlank(targetDatabase)) {
                rv.add(new ValidationError("No SQL target database name specified", "No SQL target database name has been specified for the export unit."));
            }
        } else {
            if (StringUtils.isBlank(targetFilePath)) {
                rv.add(new ValidationError("No SQL target file path specified", "No SQL target file path has been specified for the export unit."));
            }
        }

        return rv;
    }

    public QuerySource createQueryCursor(ScriptRunner contextRunner, ResumeState resState) throws Exception {
        // Builds a find over the source collection. With a non-empty tracked field, results are
        // sorted ascending on that field. A resume filter is added only when resState names the
        // same field and holds a last successful value. Example: with field "_id" and a last value
        // rendering as 42, the filter becomes { _id: { $gt: 42 } }.
        final FindQuery cursor = FindQuery.create(null, sourceDatabase, sourceCollection);

        if (!Strings.isNullOrEmpty(pyloFieldName)) {
            // If the resume state was recorded for a different field, its value is ignored and no
            // filter is set, so the whole collection is read.
            if (resState != null && pyloFieldName.equals(resState.pyloFieldName()) && resState.hasLastSuccessfulValue()) {
                // query for records above the last successful value of the previous execution (incremental run)
                final Document query = new Document();
                // The comparison is built as shell-syntax text, parsed, converted to BSON, then
                // nested under the field name.
                query.append(pyloFieldName, BsonConverter.toBson(new ShellParser().parse("{ $gt :" + resState.lastSuccessfulValue() + " }", false)));
                cursor.setQuery(query.toJson(), "");
                Logger.debug("PYLO query: " + query.toJson());
            }
            // sort records based on the query field (especially for incremental run)
            cursor.setSort(new Document(pyloFieldName, 1));
        }
        // Limit the batch size if the matching setting is turned on.
        if (CursorSettings.isBatchSizeLimitEnabled()) {
            // Uses a fixed batch of 1000 when the cursor settings enable a limit; otherwise no
            // batch size is set here.
            cursor.setBatchSize(1000);
        }
        return new QuerySource(contextRunner, cursor, true, true);
    }

    public ExportRecordHandler createRecordCallback(final ExportContext context) {
        // Wraps the context in a handler whose callback runs for each mapped document. When the
        // document has the tracked field, the callback snapshots the session's table statistics as
        // a map from table name to record count. It stores that map, with the field value, under
        // this unit's id.
        return new ExportRecordHandler(context, (DocumentNode t) -> {
            // Pylo process
            final DocumentModel model = t.getField(pyloFieldName);
            // Documents without the tracked field add nothing to the tracker.
            if (model != null) {
                // Map each table name to the number of records written to that table.
                final Map tally = context.getRecordSession().getTableStatistics();
                final Map result = new HashMap<>();
                for (Map.Entry me : (Set<Map.Entry>) tally.entrySet()) {
                    // All the mappings will go to table.getName()
                    result.put(((SqlTable) me.getKey()).getName(), ((TableStatistics) me.getValue()).getRecordCount().getValue());
                }
                PyloTracker.getInstance().recordValue(id, pyloFieldName, model, result);
            }
        });
    }

    public Map toMap() {
        // Null names are stored as null entries, while a null mapping or a null tracked field is
        // left out entirely; the id is stored as its string form.
        Map rv = new HashMap<>();
        rv.put("version", FORMAT_VERSION);
        rv.put("includedInJob", includedInJob);
        rv.put("sourceDatabase", sourceDatabase);
        rv.put("sourceCollection", sourceCollection);
        rv.put("targetDatabase", targetDatabase);
        rv.put("targetFilePath", targetFilePath);
        rv.put("id", id.toString());

        if (mongoSchemaMapping != null) {
            rv.put("mongoSchemaMapping", mongoSchemaMapping.toMap());
        }

        rv.put("isIncrementalExecutionEnabled", incrementalExecutionEnabled);
        if (pyloFieldName != null) {
            rv.put("pyloFieldName", pyloFieldName);
        }

        return rv;
    }

    public static ExportUnit fromMap(ExportJob job, Map map) {
        // Rebuilds a unit for the given job from a toMap result. Any version other than
        // FORMAT_VERSION throws UnsupportedOperationException, and a map without a version fails
        // when the value is unboxed.
        final int version = ((Integer) map.get("version"));

        ExportUnit rv = new ExportUnit(job);

        if (version == FORMAT_VERSION) {
            Boolean includedInJobVal = (Boolean) map.get("includedInJob");
            if (includedInJobVal != null) {
                rv.includedInJob = includedInJobVal.booleanValue();
            }

            rv.sourceDatabase = (String) map.get("sourceDatabase");
            rv.sourceCollection = (String) map.get("sourceCollection");
            rv.targetDatabase = (String) map.get("targetDatabase");
            rv.targetFilePath = (String) map.get("targetFilePath");

            Map mongoSchemaMappingMap = (Map) map.get("mongoSchemaMapping");
            if (mongoSchemaMappingMap != null) {
                rv.mongoSchemaMapping = MongoSchemaMapping.fromMap(mongoSchemaMappingMap);
            }

            if (rv.mongoSchemaMapping != null) {
                // The type mapping is not read from the map; it is rebuilt from the job's SQL
                // format, and the mapping is then refreshed.
                rv.mongoSchemaMapping.getRelationalModel().getSettings().setTypeMapping(new TypeMapping(job.getSqlFormat()));
                rv.mongoSchemaMapping.refresh();
            }

            if (map.containsKey("isIncrementalExecutionEnabled")) {
                rv.incrementalExecutionEnabled = (Boolean) map.get("isIncrementalExecutionEnabled");
            }

            // An absent field name keeps "_id", so a unit saved with a null field name comes back
            // with "_id".
            String tempFieldName = (String) map.get("pyloFieldName");
            if (tempFieldName != null) {
                rv.pyloFieldName = tempFieldName;
            }

            String idString = (String) map.get("id");
            // Without a stored id the unit keeps its fresh random id, and a malformed string makes
            // UUID.fromString throw.
            if (idString != null) {
                rv.id = UUID.fromString(idString);
            }

        } else {
            throw new UnsupportedOperationException();
        }
        return rv;
    }

    public static ExportUnit create(ExportJob job, String sourceDatabase, String sourceCollection) {
        // Goes through the setters, so each assignment fires its property-change event, and the
        // target file path is derived from the source names.
        ExportUnit rv = new ExportUnit(job);
        rv.setSourceDatabase(sourceDatabase);
        rv.setSourceCollection(sourceCollection);
        rv.setTargetFilePath(ExportJob.defaultTargetFilePath(sourceDatabase, sourceCollection));
        return rv;
    }

    public String getTargetLocation() {
        // Gives the database name for database jobs and the file path otherwise, the same split
        // validate checks.
        if (getJob().isTargetDatabase()) {
            return getTargetDatabase();
        } else {
            return getTargetFilePath();
        }
    }

    public String quoteIdentifier(String text) {
        return PathUtils.quoteIdentifier(text);
    }
}
