/*
 * Logs in to a MongoStub server that requires OIDC, through the credential of MongoOidcCallback.
 * It counts the authorization URLs LoggedUrlBrowser opens to tell browser logins from refreshes
 * and cache hits. The first client must open the browser once and keep working after its 4-second
 * token expires without opening it again. After the cache entry is removed, two clients in a row
 * must together add just one opening.
 */
package t3.common.oidc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.ConnectionString;

import stubs.idp.IdpStub;
import stubs.mongo.MongoStub;
import t3.auth.LoggedUrlBrowser;
import t3.utils.connman.ConnectionOptions;
import t3.utils.settings.ShortcutChangeNotifier;

class MongoOidcLoginTest {

	@Test
	void logsInThroughTheBrowserReusesTheCacheAndRefreshesWhenTheServerAsks(@TempDir Path home) throws Exception {
		System.setProperty(ShortcutChangeNotifier.FILE_PROPERTY, home.resolve("settings.properties").toString());
		LoggedUrlBrowser.install();
		IdpStub idp = IdpStub.start(0);
		MongoStub mongo = MongoStub.start(0);
		try {
			idp.setTokenSeconds(4);
			mongo.enableOidc(idp.getIssuer(), "nimbus-mongo", "alice");
			mongo.requireAuth();
			ConnectionOptions options = new ConnectionOptions();
			// Counts are relative to this value because OPENED is static and may already have been
			// raised by other tests.
			int opened = LoggedUrlBrowser.OPENED.get();
			try (MongoClient client = open(mongo, options)) {
				client.getDatabase("shop").getCollection("orders").insertOne(new Document("item", "pen"));
				assertEquals(opened + 1, LoggedUrlBrowser.OPENED.get());
				// Sleeps past the 4-second lifetime, so the next command needs a new token.
				Thread.sleep(5000);
				assertEquals(1, client.getDatabase("shop").getCollection("orders").countDocuments());
				assertEquals(opened + 1, LoggedUrlBrowser.OPENED.get(), "the expired token is refreshed without the browser");
			}
			idp.setTokenSeconds(300);
			// Removing the entry forces one more browser login, and with 300-second tokens the
			// second client must reuse the first one's token.
			TokenCache.getInstance().remove(options);
			for (int i = 0; i < 2; i++) {
				try (MongoClient client = open(mongo, options)) {
					client.getDatabase("shop").runCommand(new Document("ping", 1));
				}
			}
			assertEquals(opened + 2, LoggedUrlBrowser.OPENED.get(), "a valid cached token is reused");
		} finally {
			mongo.stop();
			idp.stop();
		}
	}

	private static MongoClient open(MongoStub mongo, ConnectionOptions options) {
		return MongoClients.create(MongoClientSettings.builder()
				.applyConnectionString(new ConnectionString(mongo.getConnectionString()))
				.credential(MongoOidcCallback.credential(null, options, true)).build());
	}
}
