package t3.utils.sqlexport.relational;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables of a mapping, each parent before its children, and the settings they are typed with.
 */
public class RelationalModel {

	private final List<SqlTable> tables = new ArrayList<>();
	private final Settings settings;

	public RelationalModel(TypeMapping typeMapping) {
		settings = new Settings(typeMapping);
	}

	public List<SqlTable> getTables() {
		return tables;
	}

	public Settings getSettings() {
		return settings;
	}

	/** Types each column of the tables with the type mapping. */
	public void applyTypes() {
		for (SqlTable table : tables) {
			for (SqlColumn column : table.getColumns()) {
				column.setSqlType(settings.getTypeMapping().getSqlType(column.getType(),
						table.getKeyColumns().contains(column)));
			}
		}
	}

	public static class Settings {

		private TypeMapping typeMapping;

		Settings(TypeMapping typeMapping) {
			this.typeMapping = typeMapping;
		}

		public TypeMapping getTypeMapping() {
			return typeMapping;
		}

		public void setTypeMapping(TypeMapping typeMapping) {
			this.typeMapping = typeMapping;
		}
	}
}
