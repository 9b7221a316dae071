/*
 * Pairs an exported object with a UUID and a flag marking a default type, and converts that triple
 * to and from a plain map under the keys "object", "identifier" and "defaultType".
 */
package app.utils.sqlexport;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import t3.sqlnosql.tosql.ExportObject;

/**
 * Wrapper for exported object which stores additional metadata about the object
 * itself.
 */
public class TaggedExportObject {

    private UUID identifier;
    private boolean defaultType;

    private ExportObject exportObject;

    public TaggedExportObject(ExportObject exportObject, UUID identifier, boolean defaultType) {
        this.exportObject = exportObject;
        this.identifier = identifier;
        this.defaultType = defaultType;
    }

    public ExportObject getExportObject() {
        return exportObject;
    }

    public UUID getIdentifier() {
        return identifier;
    }

    public boolean isDefaultType() {
        return defaultType;
    }

    public Map toMap() {
        Map rv = new HashMap<>();
        rv.put("object", exportObject.toMap());
        // The UUID is stored as text, which fromMap parses back with UUID.fromString.
        rv.put("identifier", identifier.toString());
        rv.put("defaultType", defaultType);
        return rv;
    }

    public static TaggedExportObject fromMap(Map map) {
        // Reverses toMap. A missing identifier or defaultType entry makes it throw, and the
        // identifier must be valid UUID text.
        ExportObject exportObject = ExportObject.fromMap(((Map) map.get("object")));
        UUID identifier = UUID.fromString(((String) map.get("identifier")));
        boolean defaultType = (Boolean) map.get("defaultType");
        return new TaggedExportObject(exportObject, identifier, defaultType);
    }

}
