package stubs.mongo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.ConnectionString;
import com.mongodb.ExplainVerbosity;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoSecurityException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

/** The MongoDB stand-in answers the added commands from the data it holds, through the real driver. */
class MongoStubTest {

	private MongoStub stub;
	private MongoClient client;

	@BeforeEach
	void start() {
		stub = MongoStub.start(0);
		client = MongoClients.create(stub.getConnectionString());
	}

	@AfterEach
	void stop() {
		client.close();
		stub.stop();
	}

	@Test
	void serverStatusCountersRiseWithTraffic() {
		MongoDatabase admin = client.getDatabase("admin");
		Document before = admin.runCommand(new Document("serverStatus", 1));
		client.getDatabase("db").getCollection("c").insertOne(new Document("a", 1));
		client.getDatabase("db").getCollection("c").find().first();
		Document after = admin.runCommand(new Document("serverStatus", 1));
		assertEquals(1, counter(after, "opcounters.insert") - counter(before, "opcounters.insert"));
		assertEquals(1, counter(after, "opcounters.query") - counter(before, "opcounters.query"));
		assertTrue(counter(after, "network.numRequests") > counter(before, "network.numRequests"));
		assertTrue(counter(after, "network.bytesIn") > counter(before, "network.bytesIn"));
		assertTrue(counter(after, "network.bytesOut") > counter(before, "network.bytesOut"));
		assertTrue(counter(after, "connections.current") >= 1);
	}

	@Test
	void explainTurnsFromCollscanToIxscanWhenAnIndexIsCreated() {
		MongoCollection<Document> c = client.getDatabase("db").getCollection("c");
		for (int i = 0; i < 10; i++) {
			c.insertOne(new Document("a", i % 5).append("b", i));
		}
		Document plan = c.find(new Document("a", 3)).sort(new Document("b", -1)).limit(1).explain(ExplainVerbosity.EXECUTION_STATS);
		Document stats = plan.get("executionStats", Document.class);
		assertEquals(1, stats.getInteger("nReturned"));
		assertEquals(10, stats.getInteger("totalDocsExamined"));
		assertEquals("COLLSCAN", leaf(stats.get("executionStages", Document.class)).getString("stage"));
		c.createIndex(new Document("a", 1));
		stats = c.find(new Document("a", 3)).explain(ExplainVerbosity.EXECUTION_STATS).get("executionStats", Document.class);
		assertEquals(2, stats.getInteger("totalDocsExamined"));
		assertEquals(2, stats.getInteger("totalKeysExamined"));
		Document ixscan = leaf(stats.get("executionStages", Document.class));
		assertEquals("IXSCAN", ixscan.getString("stage"));
		assertEquals("a_1", ixscan.getString("indexName"));
		assertEquals(stub.getPort(), plan.get("serverInfo", Document.class).getInteger("port"));
	}

	private static Document leaf(Document stage) {
		return stage.containsKey("inputStage") ? leaf(stage.get("inputStage", Document.class)) : stage;
	}

	@Test
	void sizesAndViewsComeFromTheData() {
		MongoDatabase db = client.getDatabase("db");
		db.getCollection("c").insertOne(new Document("a", "x".repeat(1000)));
		db.createView("v", "c", List.of(new Document("$match", new Document("a", 1))));
		Document stats = db.runCommand(new Document("collStats", "c"));
		assertTrue(stats.get("storageSize", Number.class).longValue() > 1000);
		assertEquals(1, stats.getInteger("nindexes"));
		assertTrue(stats.get("indexSizes", Document.class).getLong("_id_") > 0);
		Document database = client.getDatabase("admin").runCommand(new Document("listDatabases", 1))
				.getList("databases", Document.class).stream().filter(d -> d.getString("name").equals("db")).findFirst().get();
		assertTrue(database.getLong("sizeOnDisk") > 1000);
		Document view = db.listCollections().filter(new Document("type", "view")).first();
		assertEquals("v", view.getString("name"));
		assertEquals("c", view.get("options", Document.class).getString("viewOn"));
		db.getCollection("c").insertOne(new Document("a", 1));
		assertEquals(1, db.getCollection("v").countDocuments());
	}

	@Test
	void loginSucceedsWithThePasswordAndFailsWithAnother() {
		client.getDatabase("admin").runCommand(new Document("createUser", "ann").append("pwd", "secret").append("roles", List.of("root")));
		stub.requireAuth();
		String uri = "mongodb://ann:%s@127.0.0.1:" + stub.getPort() + "/?authSource=admin&authMechanism=%s";
		for (String mechanism : List.of("SCRAM-SHA-256", "SCRAM-SHA-1")) {
			try (MongoClient good = MongoClients.create(String.format(uri, "secret", mechanism))) {
				assertEquals(1, good.getDatabase("admin").runCommand(new Document("usersInfo", 1)).getList("users", Document.class).size());
			}
			try (MongoClient bad = MongoClients.create(String.format(uri, "wrong", mechanism))) {
				assertThrows(MongoSecurityException.class, () -> bad.getDatabase("db").runCommand(new Document("ping", 1)));
			}
		}
		try (MongoClient anonymous = MongoClients.create(stub.getConnectionString())) {
			MongoCommandException refused = assertThrows(MongoCommandException.class,
					() -> anonymous.getDatabase("db").getCollection("c").find().first());
			assertEquals(13, refused.getErrorCode());
		}
	}

	@Test
	void servesTlsWithTheKeyStoresCertificate(@TempDir Path dir) throws Exception {
		Path keyStore = dir.resolve("stub.p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "stub", "-keyalg", "EC", "-storetype", "PKCS12", "-keystore", keyStore.toString(),
				"-storepass", "secret", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(Files.newInputStream(keyStore), "secret".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		MongoStub tls = MongoStub.startTls(0, keyStore, "secret".toCharArray());
		try (MongoClient secure = MongoClients.create(MongoClientSettings.builder()
				.applyConnectionString(new ConnectionString(tls.getConnectionString() + "/?tls=true"))
				.applyToSslSettings(ssl -> ssl.context(context)).build())) {
			assertEquals(1.0, secure.getDatabase("admin").runCommand(new Document("ping", 1)).get("ok"));
		} finally {
			tls.stop();
		}
	}

	private static long counter(Document status, String path) {
		Object value = status;
		for (String key : path.split("\\.")) {
			value = ((Document) value).get(key);
		}
		return ((Number) value).longValue();
	}
}
