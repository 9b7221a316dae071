/*
 * Answers completion's questions about a connection's schema by querying the server through the
 * Java driver: database names, collection names tagged as plain or time series, and field paths
 * sampled from documents. The client and the current database come from suppliers, so each lookup
 * uses whatever they return at that moment. Collection and field lookups by binding resolve only
 * the binding "db". Field sampling stays off until setSchemaRequested(true). The server version is
 * read once and cached. Driver failures are logged and give an empty or partial list rather than
 * an exception.
 */
package t3.utils.completion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoClient;
import com.mongodb.client.model.Aggregates;

import t3.utils.CompletionDef;
import t3.utils.connman.filter.ConnectionFilter;
import t3.utils.connman.filter.VersionFilter;

/**
 * The databases, collections and sampled field names of a connection, read through the Java
 * driver. The shell's binding db stands for the shell's current database.
 */
public class SchemaProvider {
  /**
   * The sample is a single $limit stage, so field paths come from at most the first 100 documents
   * the server returns.
   */
  private static final int SAMPLE_SIZE = 100;

  private final Supplier<MongoClient> client;
  private final Supplier<String> currentDatabase;
  /**
   * While false, getCollectionFieldsByDatabase returns an empty list without touching the server.
   */
  private boolean schemaRequested;
  /**
   * Filled on the first getVersionFilter call and returned as is afterwards, whatever binding
   * later calls pass.
   */
  private ConnectionFilter versionFilter;

  /** The client is asked for when a name is first looked up, off the UI thread. */
  public SchemaProvider(Supplier<MongoClient> client, Supplier<String> currentDatabase) {
    this.client = client;
    this.currentDatabase = currentDatabase;
  }

  public List<CompletionDef> getDatabases() {
    List<CompletionDef> result = new ArrayList<>();
    // If the listing fails partway, the names read before the failure are still returned.
    try {
      for (String name : client.get().listDatabaseNames()) {
        result.add(new CompletionDef(name, "database"));
      }
    } catch (RuntimeException e) {
      Logger.warn(e, "Can't list the databases for completion");
    }
    return result;
  }

  public List<CompletionDef> getCollectionsByBinding(String binding) {
    String database = databaseOf(binding);
    return database == null ? Collections.emptyList() : getCollectionsByDatabase(database);
  }

  public List<CompletionDef> getCollectionsByDatabase(String database) {
    List<CompletionDef> result = new ArrayList<>();
    try {
      for (Document info : client.get().getDatabase(database).listCollections()) {
        // A collection whose info has type "timeseries" gets its own completion type; any other
        // type, or none, counts as a plain collection.
        String type = "timeseries".equals(info.getString("type")) ? "collection-timeseries-name" : "collection-name";
        result.add(new CompletionDef(info.getString("name"), type));
      }
    } catch (RuntimeException e) {
      Logger.warn(e, "Can't list the collections of " + database + " for completion");
    }
    return result;
  }

  /** A binding that stands for a collection has no fields known here. */
  public List<CompletionDef> getFieldsByBinding(String binding) {
    return Collections.emptyList();
  }

  public List<CompletionDef> getCollectionFieldsByBinding(String binding, String collection) {
    String database = databaseOf(binding);
    return database == null ? Collections.emptyList() : getCollectionFieldsByDatabase(database, collection);
  }

  /** The dotted paths of the fields of a sample of the collection's documents. */
  public List<CompletionDef> getCollectionFieldsByDatabase(String database, String collection) {
    if (!schemaRequested) {
      return Collections.emptyList();
    }
    // A set, so a path met in many sampled documents appears once, in the order it was first seen.
    Set<String> paths = new LinkedHashSet<>();
    try {
      for (Document doc : client.get().getDatabase(database).getCollection(collection)
          .aggregate(List.of(Aggregates.limit(SAMPLE_SIZE)))) {
        collectPaths("", doc, paths);
      }
    } catch (RuntimeException e) {
      Logger.warn(e, "Can't sample " + database + "." + collection + " for completion");
    }
    List<CompletionDef> result = new ArrayList<>();
    paths.forEach(path -> result.add(new CompletionDef(path, "field")));
    return result;
  }

  /**
   * Walks nested documents depth first. For {a: 1, b: {c: 2}} it adds "a", "b", "b.c". Only values
   * that are Documents are descended, so elements inside a List add no paths.
   */
  private static void collectPaths(String parent, Document doc, Set<String> paths) {
    for (Map.Entry<String, Object> e : doc.entrySet()) {
      String path = parent + e.getKey();
      paths.add(path);
      if (e.getValue() instanceof Document) {
        collectPaths(path + ".", (Document) e.getValue(), paths);
      }
    }
  }

  public void setSchemaRequested(boolean schemaRequested) {
    this.schemaRequested = schemaRequested;
  }

  /** The server version of the connection, for the database the binding stands for. */
  public ConnectionFilter getVersionFilter(String binding) {
    if (versionFilter == null) {
      String version = null;
      try {
        String database = databaseOf(binding);
        // Without a database for the binding, buildInfo runs against "admin".
        version = client.get().getDatabase(database != null ? database : "admin")
            .runCommand(new Document("buildInfo", 1)).getString("version");
      } catch (RuntimeException e) {
        Logger.warn(e, "Can't read the server version for completion");
      }
      // On failure version stays null and that filter is cached, so the read is not tried again.
      versionFilter = new VersionFilter(null, version);
    }
    return versionFilter;
  }

  private String databaseOf(String binding) {
    // Any binding other than "db" gives null, which makes the by-binding lookups return an empty
    // list.
    return "db".equals(binding) ? currentDatabase.get() : null;
  }

  /** Field definitions by the dotted path of their parent ("" for the top level), named by their last part. */
  public static Map<String, List<CompletionDef>> toFieldMap(List<CompletionDef> fields) {
    Map<String, List<CompletionDef>> map = new LinkedHashMap<>();
    if (fields == null) {
      return new HashMap<>();
    }
    for (CompletionDef field : fields) {
      String path = field.getName();
      int dot = path.lastIndexOf('.');
      String parent = dot < 0 ? "" : path.substring(0, dot);
      map.computeIfAbsent(parent, k -> new ArrayList<>())
          .add(new CompletionDef(path.substring(dot + 1), field.getType()));
    }
    return map;
  }
}
