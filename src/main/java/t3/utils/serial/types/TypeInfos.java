/*
 * Wraps a class in a new TypeInfo on each call.
 */
package t3.utils.serial.types;

public class TypeInfos {

	public static TypeInfo of(Class<?> type) {
		return new TypeInfo(type);
	}
}
