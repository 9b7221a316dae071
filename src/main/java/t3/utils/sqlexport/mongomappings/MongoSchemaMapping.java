/*
 * Turns a collection into relational tables. sample folds up to 100 documents into a schema with
 * merge. The constructor, through refresh, builds from that schema a RelationalModel whose first
 * table is the collection table, followed by one child table per array, parent before child. It
 * then types the columns. mapDocument walks a document against those tables and makes one row for
 * the document and one for each array element, counting every row in the session. toMap and
 * fromMap keep only the table name, the schema and the drop mode.
 */
package t3.utils.sqlexport.mongomappings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.Decimal128;

import com.mongodb.client.MongoCollection;

import t3.sqlnosql.SqlFormat;
import t3.utils.document.DocumentModel;
import t3.utils.document.DocumentNode;
import t3.utils.document.DocumentObject;
import t3.utils.document.FieldType;
import t3.utils.shell.DocumentBuilder;
import t3.utils.sqlexport.relational.MappedRecord;
import t3.utils.sqlexport.relational.RelationalModel;
import t3.utils.sqlexport.relational.SqlColumn;
import t3.utils.sqlexport.relational.SqlTable;
import t3.utils.sqlexport.relational.TypeMapping;

/**
 * Maps a collection to tables: one for its documents (keyed by _id), embedded documents as columns named by their
 * path ("address_city"), and a child table for each array ("orders_items"), keyed by its parent's key and the
 * element's index, with a foreign key to the parent. The fields come from a sample of the collection, kept as a
 * schema: a map of field name to type name, to a map (embedded document) or to a one-element list (array).
 */
public class MongoSchemaMapping {

	/**
	 * At most this many documents from the start of find() form the schema. Fields that first
	 * appear later get no column.
	 */
	private static final int SAMPLE_SIZE = 100;

	private final String tableName;
	private final Map<String, Object> schema;
	private final RelationalModel relationalModel;
	/**
	 * Stays DROP unless applyMappingOptions gives another mode.
	 */
	private DropMode dropMode = DropMode.DROP;
	private SqlRecordSession session;

	public MongoSchemaMapping(String tableName, Map<String, Object> schema, TypeMapping typeMapping) {
		this.tableName = tableName;
		this.schema = schema;
		this.relationalModel = new RelationalModel(typeMapping);
		refresh();
	}

	/** The mapping of a collection, from the schema of its first documents. */
	public static MongoSchemaMapping sample(MongoCollection<Document> collection, TypeMapping typeMapping) {
		Map<String, Object> schema = new LinkedHashMap<>();
		for (Document document : collection.find().limit(SAMPLE_SIZE)) {
			merge(schema, new DocumentNode(document));
		}
		return new MongoSchemaMapping(collection.getNamespace().getCollectionName(), schema, typeMapping);
	}

	/**
	 * Returns the type of a value merged with the type known so far. The result is a map of field
	 * types for an embedded document, a one-element list holding the element type for an array,
	 * and a FieldType name for anything else.
	 */
	private static Object merge(Object known, DocumentModel value) {
		Object seen;
		if (value instanceof DocumentObject object) {
			// An existing map is reused and filled in place, so fields keep the order in which
			// they were first seen.
			Map<String, Object> fields = known instanceof Map ? (Map<String, Object>) known : new LinkedHashMap<>();
			for (DocumentModel field : object.getFields()) {
				fields.put(field.getName(), merge(fields.get(field.getName()), field));
			}
			seen = fields;
		} else if (value.getType() == FieldType.ARRAY) {
			// Every element of every sampled array merges into one element type. For example, [1,
			// 2.5] gives NUMBER_INT, then DOUBLE. An array with no elements contributes NULL.
			Object element = known instanceof List list ? list.get(0) : null;
			for (DocumentModel e : (List<DocumentModel>) value.getValue()) {
				element = merge(element, e);
			}
			seen = new ArrayList<>(List.of(element == null ? FieldType.NULL.name() : element));
		} else {
			seen = value.getType().name();
		}
		// An unknown or NULL known type gives way to the new one. Two maps, or two lists, take the
		// merged result. Two different type names go on to the checks below.
		if (known == null || known.equals(FieldType.NULL.name()) || known.getClass() == seen.getClass() && !(known instanceof String)) {
			return seen;
		}
		if (known.equals(seen) || seen.equals(FieldType.NULL.name())) {
			return known;
		}
		// Numbers widen along this order. NUMBER_INT with DOUBLE gives index 2, DOUBLE. NUMBER_INT
		// with NUMBER_LONG gives NUMBER_LONG. Any other mix, such as a map against a type name,
		// becomes STRING.
		List<String> numbers = List.of(FieldType.NUMBER_INT.name(), FieldType.NUMBER_LONG.name(), FieldType.DOUBLE.name());
		if (numbers.contains(known) && numbers.contains(seen)) {
			return numbers.get(Math.max(numbers.indexOf(known), numbers.indexOf(seen)));
		}
		return FieldType.STRING.name();
	}

	public RelationalModel getRelationalModel() {
		return relationalModel;
	}

	/** Builds the tables again from the schema, typed with the model's type mapping. */
	public void refresh() {
		List<SqlTable> tables = relationalModel.getTables();
		// The model's list is cleared and refilled in place. The collection table is always added
		// first, and mapDocument relies on that by starting at index 0.
		tables.clear();
		SqlTable root = new SqlTable(tableName, null, List.of());
		Object idType = schema.getOrDefault("_id", FieldType.OBJECT_ID.name());
		// An _id missing from the schema is typed OBJECT_ID. An _id whose schema entry is a map or
		// a list gets a STRING column.
		SqlColumn id = new SqlColumn("_id", List.of("_id"), idType instanceof String s ? FieldType.valueOf(s) : FieldType.STRING);
		root.getKeyColumns().add(id);
		root.getColumns().add(id);
		tables.add(root);
		Map<String, Object> fields = new LinkedHashMap<>(schema);
		// _id is removed from the copy so that it is not added a second time as an ordinary
		// column.
		fields.remove("_id");
		addColumns(root, fields, List.of());
		relationalModel.applyTypes();
	}

	private void addColumns(SqlTable table, Object type, List<String> path) {
		// The column name is the path joined with underscores, for example [address, city] gives
		// address_city. An empty path, as for an array of plain values, gives "value".
		String name = path.isEmpty() ? "value" : String.join("_", path);
		if (type instanceof Map<?, ?> fields) {
			fields.forEach((field, fieldType) -> addColumns(table, fieldType, append(path, (String) field)));
		} else if (type instanceof List<?> element) {
			SqlTable child = new SqlTable(table.getName() + "_" + name, table, path);
			for (SqlColumn key : table.getKeyColumns()) {
				// Only the collection table's keys get its name as a prefix. For example, _id of
				// orders becomes orders__id. A child's keys already carry that prefix, so they are
				// copied under their own names.
				String fk = table.getParent() == null ? table.getName() + "_" + key.getName() : key.getName();
				child.getKeyColumns().add(new SqlColumn(fk, null, key.getType()));
			}
			// Each array level appends its own index. For example, orders_items_tags is keyed by
			// orders__id, items_idx and tags_idx.
			child.getKeyColumns().add(new SqlColumn(name + "_idx", null, FieldType.NUMBER_INT));
			child.getColumns().addAll(child.getKeyColumns());
			relationalModel.getTables().add(child);
			// The element type is read with an empty path, so the child's column paths start at
			// the array element.
			addColumns(child, element.get(0), List.of());
		} else {
			// Leaf names are the FieldType names written by merge, so valueOf maps them back. A
			// name that matches no constant throws IllegalArgumentException.
			table.getColumns().add(new SqlColumn(name, path, FieldType.valueOf((String) type)));
		}
	}

	private static List<String> append(List<String> path, String name) {
		List<String> rv = new ArrayList<>(path);
		rv.add(name);
		return rv;
	}

	public void attachSession(SqlRecordSession session) {
		this.session = session;
	}

	public DropMode getDropMode() {
		return dropMode;
	}

	/** The rows of a document, counted in the session. */
	public MappedRecord mapDocument(SqlRecordSession session, DocumentNode document) {
		MappedRecord rv = new MappedRecord();
		addRows(rv, session, relationalModel.getTables().get(0), document, List.of());
		return rv;
	}

	private void addRows(MappedRecord record, SqlRecordSession session, SqlTable table, DocumentModel element, List<Object> keys) {
		List<Object> values = new ArrayList<>(keys);
		// The first keys.size() columns are the inherited key columns, whose values already sit in
		// keys. Only the remaining columns are read from the element.
		for (SqlColumn column : table.getColumns().subList(keys.size(), table.getColumns().size())) {
			values.add(toSqlValue(column, find(element, column.getPath())));
		}
		record.getRows().add(new MappedRecord.Row(table, values));
		session.countRow(table);
		// The leading values are this row's key. Each child row receives them with its element
		// index appended.
		List<Object> rowKeys = values.subList(0, table.getKeyColumns().size());
		for (SqlTable child : relationalModel.getTables()) {
			// Each row is added before the rows of its children, so every parent row precedes its
			// child rows.
			DocumentModel array = child.getParent() == table ? find(element, child.getArrayPath()) : null;
			// A missing array field, or a field that holds no array, yields no child rows.
			if (array != null && array.getType() == FieldType.ARRAY) {
				List<DocumentModel> elements = (List<DocumentModel>) array.getValue();
				for (int i = 0; i < elements.size(); i++) {
					List<Object> childKeys = new ArrayList<>(rowKeys);
					childKeys.add(i);
					addRows(record, session, child, elements.get(i), childKeys);
				}
			}
		}
	}

	private static DocumentModel find(DocumentModel element, List<String> path) {
		for (String name : path) {
			// Once a step gives null, the later steps keep null.
			element = element == null ? null : element.getField(name);
		}
		return element;
	}

	private static Object toSqlValue(SqlColumn column, DocumentModel model) {
		Object value = model == null ? null : model.getValue();
		if (value == null) {
			return null;
		}
		// An embedded document is written as JSON, whatever the column's type. This covers a field
		// that merged to STRING after being a map in some documents.
		if (model instanceof DocumentObject object) {
			return DocumentBuilder.toDocument(object).toJson();
		}
		return switch (column.getType()) {
		// Numbers are converted to the column's width. For example, an Integer in a DOUBLE column
		// becomes a Double. A value that is not a number in a numeric column gives null.
		case NUMBER_INT, NUMBER_LONG, DOUBLE -> value instanceof Number n
				? column.getType() == FieldType.DOUBLE ? (Object) n.doubleValue()
						: column.getType() == FieldType.NUMBER_LONG ? (Object) n.longValue() : n
				: null;
		// These casts expect the value to have the column's BSON type; any other class throws
		// ClassCastException.
		case NUMBER_DECIMAL -> ((Decimal128) value).bigDecimalValue();
		case BINARY -> ((Binary) value).getData();
		case BOOLEAN, DATE -> value;
		// Every other type, including STRING and OBJECT_ID, is written as the value's toString().
		default -> value.toString();
		};
	}

	/** Reads the job's options: "dropMode". */
	public void applyMappingOptions(Map options) {
		if (options.get("dropMode") != null) {
			// valueOf needs an exact constant name such as "DROP_CASCADE", and any other text
			// throws IllegalArgumentException. A missing key leaves the current mode as it is.
			dropMode = DropMode.valueOf((String) options.get("dropMode"));
		}
	}

	public Map toMap() {
		Map rv = new LinkedHashMap<>();
		rv.put("tableName", tableName);
		rv.put("schema", schema);
		rv.put("dropMode", dropMode.name());
		return rv;
	}

	/** The type mapping is set by the caller from its job's dialect. */
	public static MongoSchemaMapping fromMap(Map map) {
		// Builds with a PostgreSQL mapping. To take the job's own mapping, a caller sets it in the
		// model's settings and then calls refresh, since applyTypes runs only there.
		MongoSchemaMapping rv = new MongoSchemaMapping((String) map.get("tableName"), (Map) map.get("schema"),
				new TypeMapping(SqlFormat.POSTGRESQL));
		rv.applyMappingOptions(map);
		return rv;
	}
}
