/*
 * Holds the settings of one SQL export and moves them to and from a JSON file. toMap and fromMap
 * convert between the fields and a plain map, delegating each unit to ExportUnit. save wraps that
 * map in a TaggedExportObject with the job's id and writes indented JSON; load reverses this and
 * restores the id from the file. The target password never enters the map, so a loaded job has an
 * empty password until setTarget is called again.
 */
package app.utils.sqlexport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.json.JsonWriterSettings;

import t3.sqlnosql.SqlFormat;
import t3.sqlnosql.tosql.ExportObject;
import t3.utils.ArgumentFormatter;
import t3.utils.settings.ShortcutChangeNotifier;
import t3.utils.sqlexport.mongomappings.DropMode;

/**
 * An SQL export job: the source connection, its units (one a collection), the target (script files, or the
 * databases of one SQL server reached by a JDBC URL such as "jdbc:postgresql://127.0.0.1:5432/"), the dialect,
 * the drop mode and whether the tables are created. Saved as a file of JSON (a TaggedExportObject).
 */
public class ExportJob {

	/**
	 * A new random id for each constructed job; load replaces it with the identifier read from the
	 * file, so a job keeps its id across a save and a load.
	 */
	private UUID id = UUID.randomUUID();
	private UUID sourceConnectionId;
	/**
	 * The live list: getUnits returns it, and callers such as the dialog's job factory add units
	 * to it directly.
	 */
	private final List<ExportUnit> units = new ArrayList<>();
	private boolean targetDatabase;
	private String targetUrl = "";
	private String targetUser = "";
	private String targetPassword = "";
	private SqlFormat sqlFormat = SqlFormat.POSTGRESQL;
	private DropMode dropMode = DropMode.DROP;
	private boolean createTables = true;

	public ExportJob(UUID sourceConnectionId) {
		this.sourceConnectionId = sourceConnectionId;
	}

	public UUID getSourceConnectionId() {
		return sourceConnectionId;
	}

	/** The SQL server is not a saved MongoDB connection: none. */
	public UUID getTargetConnectionId() {
		return null;
	}

	public List<ExportUnit> getUnits() {
		return units;
	}

	public boolean isTargetDatabase() {
		return targetDatabase;
	}

	public void setTargetDatabase(boolean targetDatabase) {
		this.targetDatabase = targetDatabase;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void setTarget(String url, String user, String password) {
		targetUrl = url;
		targetUser = user;
		targetPassword = password;
	}

	public String getTargetUser() {
		return targetUser;
	}

	public String getTargetPassword() {
		return targetPassword;
	}

	public SqlFormat getSqlFormat() {
		return sqlFormat;
	}

	public void setSqlFormat(SqlFormat sqlFormat) {
		this.sqlFormat = sqlFormat;
	}

	public DropMode getDropMode() {
		return dropMode;
	}

	public void setDropMode(DropMode dropMode) {
		this.dropMode = dropMode;
	}

	public boolean isCreateTables() {
		return createTables;
	}

	public void setCreateTables(boolean createTables) {
		this.createTables = createTables;
	}

	public Map getMappingOptions() {
		// Only the drop mode is passed on as a mapping option, by enum name, e.g. {"dropMode":
		// "DROP"} for the default.
		return Map.of("dropMode", dropMode.name());
	}

	public static String toDisplayFileName(String name) {
		// Removes one trailing ".sql" only: "orders.sql" gives "orders", and "orders" comes back
		// unchanged.
		return StringUtils.removeEnd(name, ".sql");
	}

	/** DB.COLLECTION.sql in the folder of setting "sqlexport.folder" (default: sql-export in the home folder). */
	public static String defaultTargetFilePath(String db, String coll) {
		// Falls back to the sql-export folder under user.home when the setting is absent.
		String folder = ShortcutChangeNotifier.getInstance().get("sqlexport.folder",
				Path.of(System.getProperty("user.home"), "sql-export").toString());
		// Database and collection are joined with a dot and passed to ArgumentFormatter.sanitize
		// with "_" before ".sql" is added; db "shop" and collection "orders" give the sanitized
		// form of "shop.orders" plus ".sql" in that folder.
		return Path.of(folder, ArgumentFormatter.sanitize(db + "." + coll, "_") + ".sql").toString();
	}

	public Map toMap() {
		Map rv = new LinkedHashMap<>();
		// A null source id is stored as null so that fromMap restores it as null.
		rv.put("sourceConnectionId", sourceConnectionId == null ? null : sourceConnectionId.toString());
		rv.put("targetDatabase", targetDatabase);
		rv.put("targetUrl", targetUrl);
		// targetPassword is not written, so the saved file holds no password.
		rv.put("targetUser", targetUser);
		rv.put("sqlFormat", sqlFormat.name());
		rv.put("dropMode", dropMode.name());
		rv.put("createTables", createTables);
		List<Map> unitMaps = new ArrayList<>();
		units.forEach(u -> unitMaps.add(u.toMap()));
		rv.put("units", unitMaps);
		return rv;
	}

	public static ExportJob fromMap(Map map) {
		// Every key that toMap writes must be present: the Boolean casts unbox, so a missing
		// targetDatabase or createTables throws NullPointerException, and valueOf throws on an
		// unknown dialect or drop mode name.
		String source = (String) map.get("sourceConnectionId");
		ExportJob rv = new ExportJob(source == null ? null : UUID.fromString(source));
		rv.targetDatabase = (Boolean) map.get("targetDatabase");
		// The password is set to empty because toMap never stores it.
		rv.setTarget((String) map.get("targetUrl"), (String) map.get("targetUser"), "");
		rv.sqlFormat = SqlFormat.valueOf((String) map.get("sqlFormat"));
		rv.dropMode = DropMode.valueOf((String) map.get("dropMode"));
		rv.createTables = (Boolean) map.get("createTables");
		for (Object unit : (List) map.get("units")) {
			// Each unit is built with this job passed in, tying it to the job being loaded.
			rv.units.add(ExportUnit.fromMap(rv, (Map) unit));
		}
		return rv;
	}

	/** Writes the job (no password) as JSON. */
	public void save(File file) throws IOException {
		// The map is wrapped with the job's id so that load can restore it, then turned into a
		// BSON Document to produce indented JSON written as UTF-8.
		Map tagged = new TaggedExportObject(new ExportObject(toMap()), id, false).toMap();
		Files.writeString(file.toPath(), new Document(tagged).toJson(JsonWriterSettings.builder().indent(true).build()),
				StandardCharsets.UTF_8);
	}

	public static ExportJob load(File file) throws IOException {
		// The id is set after fromMap, which would otherwise leave the fresh random one from the
		// constructor.
		TaggedExportObject tagged = TaggedExportObject.fromMap(Document.parse(Files.readString(file.toPath(), StandardCharsets.UTF_8)));
		ExportJob rv = fromMap(tagged.getExportObject().toMap());
		rv.id = tagged.getIdentifier();
		return rv;
	}
}
