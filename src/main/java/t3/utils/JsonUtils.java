package t3.utils;

import com.google.gson.Gson;

/**
 * JSON to objects.
 */
public class JsonUtils {

	private static final Gson GSON = new Gson();

	public static Object fromJson(String json, Class type) {
		return GSON.fromJson(json, type);
	}
}
