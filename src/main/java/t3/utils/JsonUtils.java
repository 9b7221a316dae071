/*
 * Parses JSON text into an instance of a given class with one shared Gson.
 */
package t3.utils;

import com.google.gson.Gson;

/**
 * JSON to objects.
 */
public class JsonUtils {

	private static final Gson GSON = new Gson();

	public static <T> T fromJson(String json, Class<T> type) {
		return GSON.fromJson(json, type);
	}
}
