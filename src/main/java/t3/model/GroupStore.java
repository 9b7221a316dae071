package t3.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.pmw.tinylog.Logger;

import com.google.gson.Gson;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.TreeElement;

/**
 * The team groups and the connections they share, kept in the MongoDB database of a connection string (collections
 * "groups": _id, name; "connections": _id = the connection's UUID, group, content). Without a connection string
 * there are no groups.
 */
public class GroupStore {

	private static final Gson GSON = new Gson();

	private final String uri;
	private MongoClient client;

	/**
	 * @param uri a connection string naming the database, e.g. mongodb://host:27017/team; empty for none
	 */
	public GroupStore(String uri) {
		this.uri = uri;
	}

	private synchronized MongoCollection<Document> collection(String name) {
		ConnectionString connectionString = new ConnectionString(uri);
		if (client == null) {
			client = MongoClients.create(MongoClientSettings.builder().applyConnectionString(connectionString)
					.applyToClusterSettings(cluster -> cluster.serverSelectionTimeout(3, TimeUnit.SECONDS)).build());
		}
		return client.getDatabase(connectionString.getDatabase() != null ? connectionString.getDatabase() : "nimbusdesk").getCollection(name);
	}

	public Group createGroup(String name) {
		ObjectId id = new ObjectId();
		collection("groups").insertOne(new Document("_id", id).append("name", name));
		return new Group(id, name);
	}

	/**
	 * Every group with its connections; none when the database cannot be reached.
	 */
	public Map<Group, Collection<ResourceNode>> getGroupResources() {
		Map<Group, Collection<ResourceNode>> result = new LinkedHashMap<>();
		if (uri.isEmpty()) {
			return result;
		}
		try {
			for (Document group : collection("groups").find()) {
				result.put(new Group(group.getObjectId("_id"), group.getString("name")), new ArrayList<>());
			}
			for (Document stored : collection("connections").find()) {
				Collection<ResourceNode> nodes = result.get(new Group(stored.getObjectId("group"), null));
				if (nodes != null) {
					ConnectionOptions options = GSON.fromJson(stored.get("content", Document.class).toJson(), ConnectionOptions.class);
					options.setGroupId(stored.getObjectId("group").toHexString());
					nodes.add(options.getNode());
				}
			}
		} catch (MongoException e) {
			Logger.error(e, "Could not read the groups");
			result.clear();
		}
		return result;
	}

	/**
	 * Saves the elements into the group, replacing those of the same id; false when the database refuses.
	 */
	public boolean saveResources(Group group, Collection<TreeElement> elements) {
		try {
			for (TreeElement element : elements) {
				Document stored = new Document("_id", element.getUuid().toString()).append("group", group.getObjectId())
						.append("content", Document.parse(GSON.toJson(element)));
				collection("connections").replaceOne(Filters.eq("_id", stored.get("_id")), stored, new ReplaceOptions().upsert(true));
			}
			return true;
		} catch (MongoException e) {
			Logger.error(e, "Could not save to the group " + group.getName());
			return false;
		}
	}

	public void updateResources(Group group, List<ResourceNode> nodes) {
		saveResources(group, nodes.stream().map(node -> (TreeElement) node.getContent()).toList());
	}

	public void removeResources(Group group, List<ResourceNode> nodes) {
		if (!nodes.isEmpty()) {
			try {
				collection("connections").deleteMany(Filters.and(Filters.eq("group", group.getObjectId()),
						Filters.in("_id", nodes.stream().map(ResourceNode::getId).toList())));
			} catch (MongoException e) {
				Logger.error(e, "Could not remove from the group " + group.getName());
			}
		}
	}
}
