/*
 * Stand-in for a MongoDB server, for tests and tries only (stubs/mongo-server). The served package
 * mongo-java-server (memory backend) speaks the wire protocol and stores the data; StubBackend adds the
 * commands the project sends and that package lacks.
 */
package stubs.mongo;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import de.bwaldvogel.mongo.MongoServer;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

/**
 * A MongoDB stand-in on 127.0.0.1.
 * <ul>
 * <li>Plain: {@code MongoStub stub = MongoStub.start(0);} (0 = a free port), then connect with
 * {@code stub.getConnectionString()} ("mongodb://127.0.0.1:PORT"); {@code stub.stop()} at the end.</li>
 * <li>Users: the {@code createUser} command ({@code {createUser: "ann", pwd: "secret", roles: ["root"]}}) on
 * the user's database ({@code admin} or any other), sent through the driver or mongosh, or
 * {@link #createUser(String, String, String, String...)}. They log in with SCRAM-SHA-256 or SCRAM-SHA-1
 * ({@code mongodb://ann:secret@127.0.0.1:PORT/?authSource=admin}).</li>
 * <li>Authentication required, as {@code mongod --auth}: {@link #requireAuth()} after the users are created;
 * then unauthenticated clients may only run the handshake and login commands (and, while no user exists,
 * {@code createUser}, as MongoDB's localhost exception).</li>
 * <li>TLS: {@link #startTls(int, Path, char[])} with a PKCS12 key store holding a key and its certificate, such
 * as {@code keytool -genkeypair -alias stub -keyalg EC -storetype PKCS12 -keystore stub.p12 -storepass secret
 * -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1,dns:localhost}; clients trust that certificate
 * ({@code keytool -exportcert -rfc} gives the PEM for mongosh's {@code --tlsCAFile}) and connect with
 * {@code ?tls=true}. A client that shows a certificate of its own logs in with MONGODB-X509 as its subject (a user
 * of {@code $external} with the role root in admin); the certificate is not checked.</li>
 * <li>Command line: {@code PORT [--auth USER:PASSWORD] [--tls KEYSTORE.p12 PASSWORD] [--oidc ISSUER CLIENT_ID
 * USER[,USER]]}; {@code --auth} creates that user with the role root in admin and requires authentication;
 * {@code --oidc} is {@link #enableOidc}.</li>
 * </ul>
 */
public final class MongoStub {

	private final MongoServer server;
	private final StubBackend backend;

	private MongoStub(PrivateKey key, X509Certificate[] chain, int port) {
		backend = new StubBackend();
		server = new MongoServer(backend);
		if (key != null) {
			// as enableSsl, but asking the client for its certificate (MONGODB-X509); any certificate is taken
			try {
				Field context = MongoServer.class.getDeclaredField("sslContext");
				context.setAccessible(true);
				context.set(server, SslContextBuilder.forServer(key, chain).clientAuth(ClientAuth.OPTIONAL)
						.trustManager(InsecureTrustManagerFactory.INSTANCE).build());
			} catch (Exception e) {
				throw new IllegalStateException("Failed to enable SSL", e);
			}
		}
		server.bind("127.0.0.1", port);
		backend.setAddress(server.getLocalAddress());
	}

	/** Starts a plain stand-in on 127.0.0.1 at {@code port}, or at a free port when it is 0. */
	public static MongoStub start(int port) {
		return new MongoStub(null, null, port);
	}

	/** Starts a stand-in that serves TLS only, with {@code key} and its certificate chain. */
	public static MongoStub startTls(int port, PrivateKey key, X509Certificate... chain) {
		return new MongoStub(key, chain, port);
	}

	/** Starts a stand-in that serves TLS only, with the first key entry of a PKCS12 key store. */
	public static MongoStub startTls(int port, Path keyStore, char[] password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keyStore)) {
			store.load(in, password);
		}
		for (String alias : Collections.list(store.aliases())) {
			if (store.isKeyEntry(alias)) {
				Certificate[] chain = store.getCertificateChain(alias);
				return startTls(port, (PrivateKey) store.getKey(alias, password),
						Arrays.copyOf(chain, chain.length, X509Certificate[].class));
			}
		}
		throw new IllegalArgumentException("no key entry in " + keyStore);
	}

	public int getPort() {
		return server.getLocalAddress().getPort();
	}

	public String getConnectionString() {
		return "mongodb://127.0.0.1:" + getPort();
	}

	/** Creates a user in {@code database}, as the {@code createUser} command does. */
	public void createUser(String database, String user, String password, String... roles) {
		backend.getUsers().create(database, user, password, Arrays.asList(roles));
	}

	/**
	 * Accepts MONGODB-OIDC logins ({@code authMechanism=MONGODB-OIDC}): the client learns the issuer and client id,
	 * and logs in with an access token that the issuer signed for one of {@code users} (its subject).
	 */
	public void enableOidc(String issuer, String clientId, String... users) {
		backend.getUsers().setOidc(new Oidc(issuer, clientId, java.util.Set.of(users)));
	}

	/** From now on, clients must log in before they run other commands. */
	public void requireAuth() {
		backend.getUsers().setRequired(true);
	}

	public void stop() {
		server.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		String auth = null;
		String[] oidc = null;
		MongoStub stub = null;
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("--auth")) {
				auth = args[++i];
			} else if (args[i].equals("--oidc")) {
				oidc = new String[] { args[++i], args[++i], args[++i] };
			} else if (args[i].equals("--tls")) {
				stub = startTls(port, Path.of(args[++i]), args[++i].toCharArray());
			}
		}
		if (stub == null) {
			stub = start(port);
		}
		if (oidc != null) {
			stub.enableOidc(oidc[0], oidc[1], oidc[2].split(","));
		}
		if (auth != null) {
			int colon = auth.indexOf(':');
			stub.createUser("admin", auth.substring(0, colon), auth.substring(colon + 1), "root");
			stub.requireAuth();
		}
		InetSocketAddress address = stub.server.getLocalAddress();
		System.out.println("MongoDB stand-in listening on " + address.getHostString() + ":" + address.getPort());
		Thread.currentThread().join();
	}
}
