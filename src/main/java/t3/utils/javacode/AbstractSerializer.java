package t3.utils.javacode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import t3.utils.SerializeContext;
import t3.utils.serial.text.encode.SerializerRegistry;
import t3.utils.serial.text.encode.ValueSerializer;
import t3.utils.y.g.a.AbstractFormatter;

/**
 * Writes values as Java source through the serializers registered for their types, and collects the imports and
 * the names the written code needs.
 */
public abstract class AbstractSerializer implements SerializerRegistry {

	private final Map<Class<?>, ValueSerializer> serializers = new LinkedHashMap<>();
	private final Set<String> imports = new TreeSet<>();
	private final Set<String> simpleNames = new TreeSet<>();
	private AbstractFormatter formatter;

	public void setFormatter(AbstractFormatter formatter) {
		this.formatter = formatter;
	}

	/**
	 * A null type stands for the null value.
	 */
	public void register(Class<?> type, ValueSerializer serializer) {
		serializers.put(type, serializer);
	}

	/**
	 * The serializer of the value's own class, else of the first registered supertype or interface.
	 */
	@Override
	public ValueSerializer lookup(Object value) {
		if (value == null)
			return serializers.get(null);
		ValueSerializer serializer = serializers.get(value.getClass());
		if (serializer != null)
			return serializer;
		for (Map.Entry<Class<?>, ValueSerializer> entry : serializers.entrySet()) {
			if (entry.getKey() != null && entry.getKey().isInstance(value))
				return entry.getValue();
		}
		throw new IllegalArgumentException("No serializer for " + value.getClass().getName());
	}

	public String serialize(Object value) {
		StringBuilder text = new StringBuilder();
		lookup(value).writeJava(value, text, new SerializeContext());
		return text.toString();
	}

	public void addImport(String className) {
		imports.add(className);
	}

	public Set<String> getImports() {
		return imports;
	}

	/**
	 * Notes a name the written code refers to, such as an exception it has to handle.
	 */
	public void addSimpleName(String name) {
		simpleNames.add(name);
	}

	public Set<String> getSimpleNames() {
		return simpleNames;
	}

	public void newline(StringBuilder text) {
		formatter.appendText(text, formatter.lineSeparator() + formatter.indentString());
	}

	public void indent() {
		formatter.indent();
	}

	public void outdent() {
		formatter.outdent();
	}
}
