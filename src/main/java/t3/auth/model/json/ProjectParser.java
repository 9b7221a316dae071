/*
 * Turns the projects JSON body into ConnectionGroup objects, one for each array element. Each
 * group holds one ConnectionOptions for each listed connection, with only its id and name set.
 */
package t3.auth.model.json;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import t3.auth.ConnectionGroup;
import t3.utils.connman.ConnectionOptions;

/**
 * Reads the user's projects, [{"id", "name", "connections": [{"id", "name"}]}], as groups of
 * managed connections. A connection's id is a UUID.
 */
public class ProjectParser {

	/**
	 * The raw List return type holds ConnectionGroup items, and AccessManagerSession.onLogin casts
	 * it back. A missing field, a body that is not an array or a malformed UUID ends the parse
	 * with a runtime exception, and no partial list is returned.
	 */
	public static List parseProjects(String body) {
		List<ConnectionGroup> groups = new ArrayList<>();
		for (JsonElement element : JsonParser.parseString(body).getAsJsonArray()) {
			JsonObject project = element.getAsJsonObject();
			List<ConnectionOptions> connections = new ArrayList<>();
			for (JsonElement item : project.getAsJsonArray("connections")) {
				JsonObject connection = item.getAsJsonObject();
				ConnectionOptions options = new ConnectionOptions();
				options.setId(UUID.fromString(connection.get("id").getAsString()));
				options.setName(connection.get("name").getAsString());
				connections.add(options);
			}
			groups.add(new ConnectionGroup(project.get("id").getAsString(), project.get("name").getAsString(), connections));
		}
		return groups;
	}
}
