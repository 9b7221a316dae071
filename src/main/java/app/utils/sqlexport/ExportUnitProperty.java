package app.utils.sqlexport;

/**
 * The properties of an export unit whose changes are announced.
 */
public enum ExportUnitProperty {
	SourceDatabase, SourceCollection, TargetDatabase, TargetFilePath, MongoSchemaMapping, IncludeInJob, PyloField
}
